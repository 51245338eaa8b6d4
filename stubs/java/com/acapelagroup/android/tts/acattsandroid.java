/* Stand-in for the Acapela TTS SDK (not served by any registry): a small speech engine with the
 * members AndroidAcaTTS calls. A voice is a folder inside one of the searched folders, named
 * <language>_<voice> (for example en_GB_Graham); /sdcard stands for the external storage, as on a device.
 * Speaking takes a moment for each word and then reports event 1 (finished) to the callback. */
package com.acapelagroup.android.tts;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class acattsandroid {

	public interface iTTSEventsCallback {
		void ttsevents(long type, long param1, long param2, long param3, long param4);
	}

	public static final long EVENT_TEXT_FINISHED = 1;
	public static final int ERROR_VOICE_NOT_FOUND = -1;
	private static final long MILLIS_PER_WORD = 20;

	private final iTTSEventsCallback mCallback;
	private final Map<String, File> mVoices = new HashMap<String, File>();
	private String mLanguage = "";
	private volatile boolean mSpeaking;
	private Thread mSpeaker;

	public acattsandroid(iTTSEventsCallback callback) {
		mCallback = callback;
	}

	public void setLicense(long userId, long password, String license) {
	}

	public String[] getVoicesList(String[] paths) {
		List<String> result = new ArrayList<String>();
		for (String path : paths) {
			File folder = new File(path);
			if (!folder.isDirectory() && path.startsWith("/sdcard/")) {
				folder = new File(Environment.getExternalStorageDirectory(), path.substring("/sdcard/".length()));
			}
			File[] voices = folder.listFiles();
			if (voices != null) {
				Arrays.sort(voices);
				for (File voice : voices) {
					if (voice.isDirectory()) {
						mVoices.put(voice.getName(), voice);
						result.add(voice.getName());
					}
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public int load(String voice) {
		if (!mVoices.containsKey(voice)) {
			return ERROR_VOICE_NOT_FOUND;
		}
		String[] parts = voice.split("_");
		mLanguage = parts.length > 2 ? parts[0] + "_" + parts[1] : parts[0];
		return 0;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public synchronized void queueText(final String text) {
		stop();
		mSpeaking = true;
		mSpeaker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(MILLIS_PER_WORD * text.split("\\s+").length);
				} catch (InterruptedException e) {
					return;
				}
				mSpeaking = false;
				mCallback.ttsevents(EVENT_TEXT_FINISHED, 0, 0, 0, 0);
			}
		});
		mSpeaker.start();
	}

	public boolean isSpeaking() {
		return mSpeaking;
	}

	public synchronized void stop() {
		if (mSpeaker != null) {
			mSpeaker.interrupt();
			mSpeaker = null;
		}
		mSpeaking = false;
	}

	public void shutdown() {
		stop();
		mVoices.clear();
	}

	public void setPitch(int pitch) {
	}

	public void setSpeechRate(int rate) {
	}
}
