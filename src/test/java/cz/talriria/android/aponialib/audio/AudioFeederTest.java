package cz.talriria.android.aponialib.audio;

import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioFeederTest {

	@Test
	public void aSoundIsWrittenAsOneStaticTrackThroughTheMixer() throws Exception {
		HandlerThread thread = new HandlerThread("feeder");
		thread.start();
		final AudioFeeder feeder = new AudioFeeder(thread.getLooper());
		final CountDownLatch written = new CountDownLatch(1);
		feeder.addFeederChangeListener(new FeederChangeListener() {
			@Override
			public void onReadyToPlay() {
			}

			@Override
			public void onSoundWritten() {
				written.countDown();
			}

			@Override
			public void onPlayOpus() {
			}
		});
		final ApplicationMixerControl mixer = new ApplicationMixerControl();
		mixer.setMuted(true);
		final Sound sound = new Sound(new SoundFormat(22050, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT), ByteBuffer.wrap(new byte[4410]));

		feeder.post(new Runnable() {
			@Override
			public void run() {
				feeder.play(sound, mixer);
			}
		});

		assertTrue(written.await(5, TimeUnit.SECONDS));
		feeder.exit();
	}
}
