/*
 * Launches the platform speech recognizer activity and hands its best match to native code. The
 * constructor registers this object for activity results with the application's activity.
 * promptSpeechInput then starts the recognizer under request code REQ_SPEECH_INPUT, and
 * onActivityResult later routes the answer for that code to natOnStringDone.
 */
package cz.talriria.android.aponialib.audio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import cz.talriria.android.aponialib.ActivityResultListener;
import cz.talriria.android.aponialib.Log;
import cz.talriria.android.aponialib.MainApplication;

import java.util.ArrayList;

public class SpeechRecognizer implements ActivityResultListener {
	private static final Log sLog = new Log(SpeechRecognizer.class.getSimpleName());
	
    /**
     * Request code that ties the recognizer's result back to this listener; results with any other
     * code are logged and left unhandled.
     */
    private final int REQ_SPEECH_INPUT = 100;

    public void promptSpeechInput(String lang, String prompt) {
		sLog.d("Google recognition intent starting.");

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        try {
        	MainApplication.getInstance().getActivity().startActivityForResult(intent, REQ_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
        	sLog.e("Error: Activity not found.");
        }
    }
    
    public SpeechRecognizer() {
    	sLog.d("Created.");
    	
    	MainApplication application = MainApplication.getInstance();
    	application.getActivity().registerActivityResultListener(this);
    }
    
    public void Recognize(String lang, String prompt) {
    	promptSpeechInput(lang, prompt);
    }
    
    native void natOnStringDone(int result, String value);

	@Override
	public boolean onActivityResult(int code, int result, Intent data) {
		boolean handled = false;
		
		switch (code) {
			case REQ_SPEECH_INPUT: {
				
				// Only the first, most likely match is passed on. On cancel or missing data the
				// native side gets the result code with an empty string, so it can tell the cases
				// apart by the code.
				if (result == Activity.RESULT_OK && data != null) {
					ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					sLog.d(String.format("Google recognition done and returned %s", res.get(0)));
					natOnStringDone(result, res.get(0));
				}//end if
				else {
					natOnStringDone(result, "");
				}//end else
				
				handled = true;
	        	break;
        	}//end REQ_SPEECH_INPUT
			default:
				sLog.e("Activity request code : " + code + " result code: " + result);
				break;
		}//end switch
		
		// True only for this listener's request code, which leaves other results to other
		// listeners.
		return handled;
    }//end onActivityResult
}//end class SpeechRecognizer
