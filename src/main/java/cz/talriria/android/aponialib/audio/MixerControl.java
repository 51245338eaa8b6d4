package cz.talriria.android.aponialib.audio;

import android.media.AudioTrack;

/**
 * Volume, mute and stream-type settings for playback, applied to a given track by updateVolume.
 */
public interface MixerControl {

	void updateVolume(AudioTrack audioTrack);
	
	void setMuted(boolean isMuted);
	boolean isMuted();
	
	void setVolume(float volume);
	float getVolume();
	
	void setStreamType(int streamType);
	int getStreamType();

}
