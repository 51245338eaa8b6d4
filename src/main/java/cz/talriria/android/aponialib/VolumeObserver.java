/*
 * Watches all system settings and tells the application when the media or notification stream
 * volume differs from the last values seen.
 */
package cz.talriria.android.aponialib;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class VolumeObserver extends ContentObserver{

	private int m_volumeMedia;
	private int m_volumeNotification;
	private Context m_context;

	public VolumeObserver(Context _context, Handler handler) {
		super(handler);
		m_context = _context;
		_context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
		// Seeds the stored volumes, so the first settings change reports only a real difference.
		Differ();
	}

	/**
	 * Stores both current stream volumes and returns whether either one changed; e.g. media 5 to 7
	 * gives true, and an immediate second call gives false.
	 */
	public boolean Differ()
	{
		AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
		int new_volumeMedia = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int new_volumeNotification = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		boolean bDiffer = (m_volumeMedia!=new_volumeMedia)||(m_volumeNotification!=new_volumeNotification);
		m_volumeMedia = new_volumeMedia;
		m_volumeNotification = new_volumeNotification;
		return bDiffer;
	}
	@Override
	public boolean deliverSelfNotifications() {
	return super.deliverSelfNotifications();
	}
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (Differ())
		{
			MainApplication.getInstance().onVolumeChange();
		}
	}
}
