/*
 * Maps a volume fraction from 0 to 1 onto the system AudioManager's volume index for STREAM_TYPE,
 * caching that stream's maximum index. Reads and writes go straight through the system service, so
 * getVolume also reflects changes made elsewhere. Changing the stream type refreshes the cached
 * maximum.
 */
package cz.talriria.android.aponialib.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import cz.talriria.android.aponialib.MainApplication;

public class SystemMixerControl extends AbstractMixerControl {
    
    private final AudioManager audioManager;
    private int maxVolumeIndex;
    
    private Context getContext() {
    	return MainApplication.getInstance();
    }
    
    /**
     * The AudioManager comes from the application context, and construction fails with
     * ServiceNotFoundException if it is unavailable. The maximum index is cached before
     * baseInitOfMixer runs.
     */
    public SystemMixerControl(Context context) throws ServiceNotFoundException {
    	Object systemService = getContext().getSystemService(Context.AUDIO_SERVICE);
        if (systemService != null && systemService instanceof AudioManager) {
            this.audioManager = (AudioManager) systemService;
            updateMaxVolume();
            baseInitOfMixer();
        }//end if
        else {
            throw new ServiceNotFoundException();
        }//end else
    }//end constructor

    public void updateMaxVolume() {
    	this.maxVolumeIndex = this.audioManager.getStreamMaxVolume(STREAM_TYPE);
    }//end updateMaxVolume
    
    @SuppressWarnings("deprecation")
	@Override
    public void updateVolume(AudioTrack audioTrack) {
		audioTrack.setStereoVolume(maxVolume, maxVolume);
	}//end updateVolume

	@Override
    public void setVolume(float value) {
        if (value < minVolume || value > maxVolume) {
            throw new IllegalArgumentException("Volume out of range <" + minVolume + ", " + maxVolume + ">.");
        }//end if

        float oldVolume = getVolume();

        // Skips the system call when the current level already equals the requested fraction.
        if (oldVolume != value) {
        	// For example, with a maximum index of 15, a value of 0.5 gives round(7.5) = 8, and
        	// reading it back yields 8 / 15 ≈ 0.533 rather than 0.5. Flag 0 requests no UI or
        	// sound on the change.
        	int volumeIndex = Math.round(maxVolumeIndex * value);
            this.audioManager.setStreamVolume(STREAM_TYPE, volumeIndex, 0);
        }//end if
    }//end setVolume

	@Override
    public float getVolume() {
        int volumeIndex = this.audioManager.getStreamVolume(STREAM_TYPE);
        return ((float) volumeIndex / maxVolumeIndex);
    }//end getVolume

	@Override
	public void setStreamType(int streamType) {
		super.setStreamType(streamType);
		// Each stream has its own maximum index, so the cache must follow the new stream type.
		updateMaxVolume();
	}//end setStreamType

	public AudioManager getAudioManager() {
		return audioManager;
	}//end getAudioManager()
}//end class SystemMixerControl
