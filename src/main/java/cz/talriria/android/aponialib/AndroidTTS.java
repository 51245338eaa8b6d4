/*
 * Wraps the Android TextToSpeech engine for native code, reporting engine readiness, teardown and
 * completion of the latest utterance through static native callbacks. InitTTS creates the engine
 * asynchronously; onInit then applies the requested locale, records the current language and
 * default engine, sets mIsInitialized and notifies native code. Speak numbers each utterance and
 * flushes the queue, and onUtteranceCompleted matches the reported id against the latest one
 * before notifying or running a pending reload. onResume compares the system default engine with
 * the recorded one and, together with a flag set when the settings screen was opened, schedules
 * Refresh, which shuts down and recreates the engine and resets the utterance counters. Locale
 * codes are turned from ISO3 into two-letter form with lookup tables built in the constructor.
 */
package cz.talriria.android.aponialib;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AndroidTTS implements  TextToSpeech.OnInitListener,
TextToSpeech.OnUtteranceCompletedListener {

	/**
	 * natOnInitialized follows a successful onInit, natOnUninitialized follows teardown in
	 * Refresh, and natOnLastUttDone follows completion of the latest utterance or a Speak call
	 * made before initialization.
	 */
	static native void natOnInitialized();
	static native void natOnUninitialized();
    static native void natOnLastUttDone();
	

	private TextToSpeech mTextToSpeech;
	private String mDefaultLanguage = "";
	private Locale mLanguage;	
	private String mEngine;
	/**
	 * Reused by every Speak call; its utterance id and stream entries are overwritten each time.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Next utterance id; mlastUtt holds the id of the latest Speak and mlastUttDone is set when
	 * that id completes, with -1 meaning none. Example: after three Speak calls uttCount is 3 and
	 * mlastUtt is 2.
	 */
	private int uttCount = 0;
	private int mlastUtt = -1;
	private int mlastUttDone = -1;	
	private float mPitch;
	private float mSpeechRate;
	private int mStreamType = AudioManager.STREAM_MUSIC;
	private boolean mIsLastDone = true;
	private boolean mIsInitialized = false;	
	// Intent to TTSSystemSettings activity
	private boolean mTTSSystemSettingsIntent = false;
	// Request to reload TTS engine - after settings intent, after detection, resume, ...
	private boolean mTTSReloadRequest = false;
	
    /**
     * Map ISO3 codes to two-letter codes, for example "ces" to "cs" and "CZE" to "CZ".
     */
    private Map<String, String> countryMap;
    private Map<String, String> languageMap;
	
	private Log sLog = new Log(AndroidTTS.class.getSimpleName());
	
	public AndroidTTS() {
        // Build ISO code lookup tables
        initISOCodeMapping();
	}
	
	private Context getContext() {
		return MainApplication.getInstance();
	}
	
	public void InitTTS(Context appcontext, String language) {
		synchronized (this) {
			// The constructor returns before the engine is ready; onInit on this object is called
			// later, and onInit and Refresh use the same lock around mTextToSpeech.
			mTextToSpeech = new TextToSpeech(appcontext, this);		
		}			
		// Kept so onInit can apply it once the engine is ready.
		mLanguage = new Locale(language);	
		sLog.i("Created TextToSpeech.");
	}
	
    public void onInit(int status) {
		sLog.i("TextToSpeech onInit...");    
		if (status != TextToSpeech.SUCCESS) {
			sLog.e("Initilization Failed.");
		} else {

			int setLang = 0;

			synchronized (this) {
				// An empty language code, as Refresh leaves it, skips setLanguage so the engine
				// keeps its own language; an unsupported language is only logged.
				if (mLanguage != null && mLanguage.getLanguage().length() != 0) {
					setLang = mTextToSpeech.setLanguage(mLanguage);
					if (setLang == TextToSpeech.LANG_MISSING_DATA
							|| setLang == TextToSpeech.LANG_NOT_SUPPORTED) {
						sLog.w(String.format("The given language %s is not supported.", mLanguage.getLanguage()));
					}
				}
			}

			// Utterance callback
			mTextToSpeech.setOnUtteranceCompletedListener(this); 
			
			// Used by GetDefaultLanguage as the fallback where the platform method is not reached.
			mDefaultLanguage = GetLanguage();

			sLog.d(String.format("TTS initialized with default language %s.", mDefaultLanguage));
     	   		
			// Recorded so onResume can tell when the system default engine has changed.
			mEngine = GetDefaultEngine();

			mIsInitialized = true;
			// Send notification to JNI
			natOnInitialized();
		}
	}


    /**
     * Build country mapper from ISO3 country/language code to ISO2 code.
     */
    private synchronized void initISOCodeMapping() {
        String[] countries = Locale.getISOCountries();
        countryMap = new HashMap<String, String>(countries.length);
        for (String country : countries) {
            // When two two-letter codes share one ISO3 code, the one put later replaces the
            // earlier entry.
            if (country.length() == 2 && !country.equals("ZZ")) {
                Locale locale = new Locale("", country);
                countryMap.put(locale.getISO3Country(), country);
            }
        }
        String[] languages = Locale.getISOLanguages();
        languageMap = new HashMap<String, String>(languages.length);
        for (String language : languages) {
            if (language.length() == 2 && !language.equals("zz")) {
                Locale locale = new Locale(language);
                languageMap.put(locale.getISO3Language(), language);
            }
        }
    }
	
	public void SetPitch(float newPitch) {
		mPitch = newPitch;	
		// Uses mTextToSpeech directly, so InitTTS must have been called first.
		mTextToSpeech.setPitch(mPitch);
	}

	public void SetSpeechRate(float newSpeechRate) {
		mSpeechRate = newSpeechRate;
		mTextToSpeech.setSpeechRate(mSpeechRate);
	}

	public boolean SetLanguage(String newLanguage) {
		if (mTextToSpeech == null) {
			sLog.w("TTS not initialized.");
			return false;
		}

		GetLanguage();
		Locale newLoc;
		// Empty or one-character input returns false. Five or more characters are read as "ll_CC":
		// "cs_CZ" gives Locale("cs", "CZ"); the separator character is not checked. Shorter input
		// such as "cs" is used whole as the language.
		if (newLanguage.length() > 1) {
			if (newLanguage.length() >= 5)
				newLoc = new Locale(newLanguage.substring(0,2), newLanguage.substring(3,5));
			else
				newLoc = new Locale(newLanguage);

			int result = mTextToSpeech.setLanguage(newLoc);

			// Before onInit the locale is only stored, so onInit applies it again once the engine
			// is ready; false is returned whatever setLanguage reported.
			if (!mIsInitialized) { 
				mLanguage = newLoc;
				return false;						
			} else { 				
				GetLanguage();
				// Any result other than missing data or not supported, including the country- and
				// variant-level availability codes, counts as success.
				if (result != TextToSpeech.LANG_MISSING_DATA
						&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
					mLanguage = newLoc;
					return true;
				} else {				
					sLog.w(String.format("The given language %s is not supported.", newLanguage));
					return false;
				}
			}	

		}	
		
		return false;

	}

	/**
	 * Converts the engine's locale through the ISO3 maps: "ces" with "CZE" gives "cs_CZ", an
	 * unmapped country gives just "cs", and an unmapped language gives "".
	 */
	public String GetLanguage() { 
		if (mTextToSpeech == null) {
			return "";
		}

		Locale locale = mTextToSpeech.getLanguage();

        if(locale==null){
            return "";
        }

        String languageCode = languageMap.get(locale.getISO3Language());
        String countryCode = countryMap.get(locale.getISO3Country());
        String language = null;

        if (languageCode == null) {
            language = "";
        } else if (countryCode == null || countryCode.length() <= 0) {
            language = languageCode;
        } else {
            language = languageCode + "_" + countryCode.toUpperCase();
        }

        return language;
	}

	public void Refresh() {
		// Cleared first so onUtteranceCompleted does not start another Refresh for the same
		// request.
		mTTSReloadRequest = false;
		synchronized (this) {
			// Destroy in any mode
			if(mTextToSpeech != null) {
			    mTextToSpeech.stop();  	
				mTextToSpeech.shutdown();
			}
			
	        natOnUninitialized();

        	// Create new, to reset it
	   		mTextToSpeech = new TextToSpeech(getContext(), this);  	   		
		}

		// An empty locale makes onInit skip setLanguage, and utterance ids restart at 0.
		mLanguage = new Locale("");
		uttCount = 0;
		mlastUtt = -1;
		mlastUttDone = -1;

		sLog.i("Recreated TextToSpeech.");
	}

	public String GetDefaultLanguage() {
		if (mTextToSpeech == null) {
			sLog.w("TTS not initialized.");
			return "";
		}
		// getDefaultLanguage is reached by reflection only from API 18; on older platforms or on
		// any exception the language captured in onInit is returned.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				Method m = TextToSpeech.class.getMethod("getDefaultLanguage");
				if (m != null) {
					Locale locale = (Locale) m.invoke(mTextToSpeech);
					if (locale != null) {
                        String languageCode = languageMap.get(locale.getISO3Language());
                        String countryCode = countryMap.get(locale.getISO3Country());
                        String language = languageCode != null ? languageCode : "";
                        if (languageCode != null && countryCode != null && countryCode.length() > 0) {
                            language = language + "_" + countryCode.toUpperCase();
                        }
						return language;
					}
				}
			} catch (Exception ex) {
				sLog.w(ex.toString());
			}
		}

		return mDefaultLanguage;
	}

	public String GetDefaultEngine() {
		if (mTextToSpeech == null) {
			sLog.w("TTS not initialized.");
			return "";
		}
		// getDefaultEngine is reached by reflection from API 8; older platforms or an exception
		// give "".
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
			try {
				Method m = TextToSpeech.class.getMethod("getDefaultEngine");
				if (m != null) {
					return (String) m.invoke(mTextToSpeech);
				}
			} catch (Exception ex) {
				sLog.w(ex.toString());
			}
		}

		return "";
	}

	public boolean IsLanguageAvailable(String newLanguage) {
		if (!(mTextToSpeech != null && mIsInitialized)) {
			sLog.w("TTS not initialized.");
			return false;
		}

		// Same parsing as SetLanguage, except that short strings, even empty ones, go straight to
		// Locale.
		Locale newLoc = newLanguage.length() >= 5 ? new Locale(newLanguage.substring(0,2), newLanguage.substring(3,5)) : new Locale(newLanguage);

		int result = mTextToSpeech.isLanguageAvailable(newLoc);

		if (result == TextToSpeech.LANG_MISSING_DATA
				|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
			return false;
		} else
			return true;		
	}


	public boolean SetEngine(String newEngine) {
		if (mTextToSpeech == null) {
			sLog.w("TTS not initialized.");
			return false;					
		}		

		// If the reflective call throws, result stays 0, which is not ERROR, so the engine is
		// reported as set.
		int result = 0;
		Method m;
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
			// Try to set it
			try {
				m = TextToSpeech.class.getMethod("setEngineByPackageName",
						String.class);
				if (m != null) {
					result = (Integer) m.invoke(mTextToSpeech, newEngine);
				}
			} catch (Exception ex) {
			}
			if (result == TextToSpeech.ERROR) {
				sLog.w("The engine " + newEngine + " not found.");
				return false;
			} else {
				sLog.i("Using " + newEngine + ".");
				mEngine = newEngine;
				return true;
			}
		} else {
			sLog.w("Android is too old, use system setings to change TTS engine.");
			return false;
		}
		
	}

	public void onUtteranceCompleted(String uttId) {
		sLog.d("Got completed message for uttId: "
						+ uttId);

		try {
			// Only the latest utterance counts; ids of earlier utterances dropped by QUEUE_FLUSH
			// are ignored, and non-numeric ids are logged.
			if (Integer.parseInt(uttId) == mlastUtt) {
				mlastUttDone = mlastUtt;	
				// A reload that onResume deferred while speaking runs here, in place of the native
				// notification.
				if (mTTSReloadRequest) {
					// Perform reload request - we will drop possible incoming uttr completed
					Refresh();
				} else { 
				    natOnLastUttDone();
                }
			}
		} catch (NumberFormatException ex) {
			sLog.e("Failed to parse utterance ID from " + uttId);
			ex.printStackTrace();
		}
		
	}

	public boolean Speak(String text) {		
		if (!(mTextToSpeech != null && mIsInitialized)) {
			sLog.w("TTS not initialized.");
			// Send notification
			natOnLastUttDone();
			return false;		
		}
		
		// The id before the increment becomes mlastUtt: with uttCount 4 the id is "4" and uttCount
		// becomes 5.
		mlastUtt = uttCount;
		mIsLastDone = false;

		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(uttCount++));
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(mStreamType));

		// QUEUE_FLUSH drops queued speech, so only this utterance's completion matters.
		int result = mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
		
		if (result != TextToSpeech.SUCCESS) {
			return false;
		}
		
	    return true;
	}
	
	public void ShowTTSSettings() {
		// Remembered so onResume on platforms below API 18 reloads after the user returns from the
		// settings screen.
		mTTSSystemSettingsIntent = true;
		Intent myIntent = new Intent();
		myIntent.setAction("com.android.settings.TTS_SETTINGS");
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(myIntent);
	}	
	
	
	public void onResume() {		
		
		if (!mIsInitialized)
			return;				
		
		// Reload engine if default engine changed
		if (mEngine.compareTo(GetDefaultEngine()) != 0) {
			sLog.i("Switch engine " + mEngine + " to " + GetDefaultEngine() + ".");
			mTTSReloadRequest = true;
			mTTSSystemSettingsIntent = false;
		}
		
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Older systems: reload after returning from the TTS settings
			mTTSReloadRequest |= mTTSSystemSettingsIntent;
			mTTSSystemSettingsIntent = false;			
		}
		
		// Reload engine unless still speaking, or when no utterance has completed yet
		if (mTTSReloadRequest && (!mTextToSpeech.isSpeaking() || mlastUttDone == -1))
			Refresh();	
	}
	
	/**
	 * Takes effect on the next Speak call through the stream parameter.
	 */
	public void setStreamType(int streamType) {
		mStreamType = streamType;
	}	
	
	public void Stop() {
		if (mTextToSpeech != null)
			mTextToSpeech.stop();
	}

	/**
	 * Unlike Refresh, neither notifies native code nor recreates the engine.
	 */
	public void Destroy() {
		if(mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
		}
	}

}
