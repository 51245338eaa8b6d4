package cz.talriria.android.aponialib.audio;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cz.talriria.android.aponialib.Log;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import junit.framework.Assert;

/**
 * Owns the AudioTrack on its looper thread. Track creation and release run there, and listeners
 * are called there.
 */
public class AudioFeeder extends Handler {

	private static final Log sLog = new Log(AudioFeeder.class.getSimpleName());

	public static final int MESSAGE_NEW_SOUND = 1;
	public static final int MESSAGE_QUIT = 2;
	public static final int MESSAGE_UPDATE_VOLUME = 3;
	public static final int MESSAGE_STOP_PLAY = 4;
	public static final int MESSAGE_PLAY_OPUS = 5;

	private AudioTrack audioTrack;

	/**
	 * Listeners are notified in registration order, and adding one twice keeps a single entry.
	 */
	private final LinkedHashSet<FeederChangeListener> changeListeners = new LinkedHashSet<FeederChangeListener>();

	private byte[] waveBlock = null;

	public AudioFeeder(Looper looper){
		super(looper);
	}

	/**
	 * If the playback head does not move within 50 ms, play counts as finished; otherwise it
	 * checks again 100 ms later. Each check blocks the feeder thread for 50 ms.
	 */
	private final Runnable checkPlayingFinished = new Runnable() {
		public void run() {
			Log.v("AndroidTalririaLib", "Check finished" );
			boolean rerun = true;
			try {
				//wait some time
				final int oldPosition = audioTrack.getPlaybackHeadPosition();
				Thread.sleep( 50, 0 );
				final int newPosition = audioTrack.getPlaybackHeadPosition();
				if ( oldPosition == newPosition ){ //no movement, consider as finished
					onPlayFinished();
					rerun = false;
				}
			}
			catch( final InterruptedException ex ){
				//do nothing and rerun after short delay
			}
			if(rerun){
				postDelayed(this, 100);
			}
		}
	};

	public void handleMessage(Message message) {
		switch (message.what) {
		case MESSAGE_NEW_SOUND:
			sLog.v("AudioFeeder: MESSAGE_NEW_SOUND");
			// While a track is active, the next ready notification comes only when the current
			// play finishes.
			if(null==audioTrack){
				onReadyToPlay();
			}
			break;
		case MESSAGE_QUIT:
			sLog.d("AudioFeeder: MESSAGE_QUIT");
			if(null!=audioTrack){
				releaseAudioTrack();
			}
			//clear message que. We want to quit immediately
			removeMessages(MESSAGE_NEW_SOUND);
			// Ends the feeder thread, which exit() waits for with join.
			getLooper().quit();
			break;
		case MESSAGE_STOP_PLAY:
			sLog.d("AudioFeeder: MESSAGE_STOP_PLAY");
			if ( null != audioTrack ){
				releaseAudioTrack();
			}
			break;
		case MESSAGE_PLAY_OPUS:
			// Proceeds only if the track that playOpus created has not been released since.
			if ( null != audioTrack ) playStream();
			break;
		default:
			sLog.w("AudioFeeder: unknown message code " + message.what);
			break;
		}
	}

	public boolean addFeederChangeListener(FeederChangeListener listener) {
		return changeListeners.add(listener);
	}

	public boolean removeFeederChangeListener(FeederChangeListener listener) {
		return changeListeners.remove(listener);
	}

	/**
	 * Initialize data block of given size
	 *
	 * @param sampleLength size of block in bytes
	 */
	public void prepareWaveBlock(int sampleLength) {
		// The block is reused by writeWaveBlock, and chunks larger than sampleLength are skipped.
		waveBlock = new byte[sampleLength];
	}

	/**
	 * Plays static sound.<br/>
	 * After preparing audio data calls onSoundWritten()<br/>
	 * After play finished calls onPlayFinished() and onReadyToPlay().
	 *
	 * @param sound
	 * @param mixer
	 */
	private void playStatic(Sound sound, MixerControl mixer) {
		sLog.v("AudioFeeder: playing sound in static mode.");
		final SoundFormat format = sound.getFormat();

		// In static mode the buffer size equals the whole sound, so all data is written once,
		// before play.
		audioTrack = new AudioTrack(AbstractMixerControl.STREAM_TYPE,
				format.getSampleRateInHz(),
				format.getChannelConfig(),
				format.getAudioFormat(),
				sound.getData().capacity(),
				AudioTrack.MODE_STATIC);
		final byte[] data = new byte[sound.getData().capacity()];
		// Reads capacity bytes relative to the position, so the buffer must be at position 0.
		sound.getData().get(data, 0, data.length);
		// A short write still reports written and ready, so callers keep going after the failure.
		if ( data.length != audioTrack.write(data, 0, data.length) ){
			sLog.e("AudioFeeder: failed to write sound data");
			releaseAudioTrack();
			onSoundWritten();// still considered as written, but notifies of problem
			onReadyToPlay();
		} else {
			mixer.updateVolume(audioTrack);
			// Drops a completion check left from a previous sound before this listener can post a
			// new one.
			removeCallbacks(checkPlayingFinished);
			audioTrack
					.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

						@Override
						public void onPeriodicNotification(AudioTrack track) {
						}

						@Override
						public void onMarkerReached(AudioTrack track) {
							// Delay equals the sound's duration. For example, 88200 bytes of
							// 16-bit stereo at 44100 Hz is 22050 frames, which gives 500 ms; the
							// division by frame size is integer.
							final boolean result = postDelayed(
									checkPlayingFinished,
									(int) Math.ceil( data.length / format.getFrameSize() * 1000.0 / format.getSampleRateInHz() ));
							if (!result) {
								sLog.e("AudioFeeder: failed to send finishing message into loop");
								releaseAudioTrack();
								onSoundWritten();// still considered as written, but notifies of problem
							}
						}
					});
			// Marker at frame 1 fires as soon as playback starts, so the delay is measured from
			// the start.
			audioTrack
					.setNotificationMarkerPosition(1);
			audioTrack.play();
			onSoundWritten();
		}
	}
	
	private void playStream() {
		for (final FeederChangeListener listener : changeListeners) {
			listener.onPlayOpus();
		}

	}

	public void writeWaveBlock(ByteBuffer buffer) {
		// Copies the whole capacity, so the buffer must be at position 0. Chunks larger than the
		// block are dropped.
		if (audioTrack != null && waveBlock != null && buffer.capacity() <= waveBlock.length) {
			buffer.get(waveBlock, 0, buffer.capacity());
			audioTrack.write(waveBlock, 0, buffer.capacity());
		}
	}

	/**
	 * Play sound from data buffer using specified mixer.
	 */
	public void play(Sound sound, MixerControl mixer) {
		// Must run on the feeder thread, because it creates the track directly.
		Assert.assertEquals(Thread.currentThread().getId(), getThreadId());
		playStatic(sound, mixer);
	}

	/**
	 * exits the audio feeder thread.
	 *
	 * @throws InterruptedException
	 */
	public void exit() throws InterruptedException {
		// Must not run on the feeder thread, which would otherwise join itself and never return.
		Assert.assertTrue(Thread.currentThread().getId() != getThreadId() );
		sendEmptyMessage(MESSAGE_QUIT);
		getLooper().getThread().join();
	}

	public void stopPlay() {
		sendEmptyMessage(MESSAGE_STOP_PLAY);
	}

	public void notifySoundAdded() {
		sendEmptyMessage(MESSAGE_NEW_SOUND);
	}

	public void playOpus(final SoundFormat format){
		// the track is only touched on the feeder thread, where a static sound may still hold one
		post(new Runnable() {
			public void run() {
				if ( null != audioTrack ){
					releaseAudioTrack();
				}
				//Create AudioTrack
				audioTrack = new AudioTrack(AbstractMixerControl.STREAM_TYPE,
							format.getSampleRateInHz(),
							format.getChannelConfig(),
							format.getAudioFormat(),
							format.getSampleRateInHz(),
							AudioTrack.MODE_STREAM);

				audioTrack.play();

				// Queued after play(), so onPlayOpus runs later on this thread with the track
				// already playing.
				sendEmptyMessage(MESSAGE_PLAY_OPUS);
			}
		});
	}

	public long getThreadId() {
		return getLooper().getThread().getId();
	}

	/**
	 * Informs listeners that we are ready to feed another sound into system.
	 * This method calls listeners synchronously.
	 */
	private void onReadyToPlay() {
		for (final FeederChangeListener listener : changeListeners) {
			listener.onReadyToPlay();
		}
	}

	/**
	 * Informs that sound data has been written into system. After this
	 * callback new feeding operation can be started safely.
	 */
	private void onSoundWritten() {
		for (final FeederChangeListener listener : changeListeners) {
			listener.onSoundWritten();
		}
	}

	public void releaseAudioTrack() {
		// Feeder thread only, with a non-null track; pending checks are removed first so none
		// fires on a released track.
		Assert.assertTrue(Thread.currentThread().getId() == getThreadId());
		this.removeCallbacks(checkPlayingFinished);
		// stop() on an uninitialized track throws IllegalStateException.
		if(audioTrack.getState()!=AudioTrack.STATE_UNINITIALIZED) audioTrack.stop();
		audioTrack.release();
		audioTrack = null;
	}

	private void onPlayFinished() {
		sLog.v("AudioFeeder: play finished");
		releaseAudioTrack();
		onReadyToPlay();
	}

}
