package cz.talriria.android.aponialib.test;

import cz.talriria.android.aponialib.Log;
import cz.talriria.android.aponialib.audio.Speech;

/**
 * Runs the voice guidance player once over what the engine has queued.
 */
public class VoiceGuidanceTest implements Runnable {

	@Override
	public void run() {
		Log.i("VoiceGuidanceTest", "Voice guidance test started");
		// It then plays whatever the engine already holds.
		new Speech().notifySoundAdded();
	}
}
