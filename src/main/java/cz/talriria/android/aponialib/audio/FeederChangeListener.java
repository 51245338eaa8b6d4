package cz.talriria.android.aponialib.audio;

/**
 * Callbacks that AudioFeeder runs on its own thread when the playback state changes.
 */
interface FeederChangeListener {
	public void onReadyToPlay();

	public void onSoundWritten();
	
	public void onPlayOpus();

}
