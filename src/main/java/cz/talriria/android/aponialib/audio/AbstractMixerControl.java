package cz.talriria.android.aponialib.audio;

import android.media.AudioTrack;

/**
 * The mute flag belongs to each instance, but the volume limits and STREAM_TYPE are static and
 * shared by every mixer; AudioFeeder reads STREAM_TYPE directly when it builds tracks.
 */
public abstract class AbstractMixerControl implements MixerControl {
	public static float maxVolume;
	public static float minVolume;
	public static final int MIN_VOLUME_INDEX = 0;
	public static int STREAM_TYPE = android.media.AudioManager.STREAM_MUSIC;
	protected boolean isMuted = false;

	/**
	 * Until this runs, both limits stay 0.
	 */
	public void baseInitOfMixer() {
		maxVolume=AudioTrack.getMaxVolume();
		minVolume=AudioTrack.getMinVolume();
		isMuted = false;
	}

	@Override
	public void setMuted( boolean isMuted ) {
		this.isMuted = isMuted;
	}

	@Override
	public boolean isMuted() {
		return isMuted;
	}

	@Override
	public void setStreamType( int streamType ) {
		STREAM_TYPE = streamType;
	}
	
	@Override
	public int getStreamType() {
		return STREAM_TYPE;
	}
}
