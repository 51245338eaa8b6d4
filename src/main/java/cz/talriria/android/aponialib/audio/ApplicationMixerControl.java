package cz.talriria.android.aponialib.audio;

import android.media.AudioTrack;

import cz.talriria.android.aponialib.Log;

/**
 * Applies one stored volume to both channels of a track, or silence while muted; muting keeps the
 * stored volume.
 */
public class ApplicationMixerControl extends AbstractMixerControl {

	private static final Log sLog = new Log(ApplicationMixerControl.class.getSimpleName());

	private float volume;

	public ApplicationMixerControl() {
		this.baseInitOfMixer();
		// Starts at full volume; maxVolume was set by baseInitOfMixer just before.
		volume = maxVolume;
	}

	@Override
	public void updateVolume(AudioTrack audioTrack) {
		float realVolume;
		if (isMuted) {
			realVolume = 0;
		} else {
			realVolume = volume;
		}
		final int result = audioTrack.setStereoVolume(realVolume, realVolume);
		if(AudioTrack.ERROR_INVALID_OPERATION == result){
			sLog.e("AudioFeeder: failed to set volume");
		}
	}

	@Override
	public void setVolume( float volume ) {
		// The bounds are inclusive. A new value reaches a track only at the next updateVolume
		// call.
		if (volume<minVolume||volume>maxVolume) {
			throw new IllegalArgumentException("Volume out of range <" + minVolume + ", "+maxVolume+">.");
		}
		this.volume = volume;
	}

	@Override
	public float getVolume() {
		return volume;
	}

}
