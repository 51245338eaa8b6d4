/*
 * Test screen with four buttons: one runs VoiceGuidanceTest on a background thread, one opens
 * MainActivity, one finishes and exits the process, and one plays random noise while a second
 * thread fades its volume. onCreate wires the buttons and writes AudioTrack's volume range into
 * the log field. In the noise test, the writer thread keeps writing while the track is playing;
 * the fader thread stops the track, waits for the writer to finish and only then releases the
 * track.
 */
package cz.talriria.android.aponialib.test;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cz.talriria.android.aponialib.Log;
import cz.talriria.android.aponialib.MainActivity;
import cz.talriria.android.aponialib.R;

import java.util.Random;

public class TestActivity extends Activity {
	
	private Button voiceGuidanceTestButton;
	
	private Button bor30Button;
	
	private Button exitButton;
	
	private Button testButton;
	
	private EditText logField;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        
        voiceGuidanceTestButton = (Button) findViewById(R.id.voiceGuidanceTestButton);
        voiceGuidanceTestButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				runVoiceGuidanceTest();
			}
		});
        
        bor30Button = (Button) findViewById(R.id.bor30Button);
        bor30Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TestActivity.this, MainActivity.class);
				startActivity(i);
			}
		});
        
        exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// finish() only closes this activity; System.exit(0) then ends the whole process.
				System.exit(0);
			}
		});
        
        logField = (EditText) findViewById(R.id.logField);
        // These bounds are the range that setStereoVolume accepts in the noise test below.
        logField.append("min volume:");
        logField.append(String.valueOf(AudioTrack.getMinVolume()));
        logField.append("\nmax volume:");
        logField.append(String.valueOf(AudioTrack.getMaxVolume()));
        
        testButton = (Button) findViewById(R.id.testButton);
        testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// play some noise
				final AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 44000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 64 * 1024,
						AudioTrack.MODE_STREAM);
				at.play();
				
				// write thread
				final Thread player = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// One 1024-byte block of random bytes (512 16-bit samples) is made once
						// and written again and again.
						final int SIZE = 1024;
						byte[] bytes = new byte[SIZE];
						Random rand = new Random();
						rand.nextBytes(bytes);
						
						// The loop ends only once the fader thread calls stop(), which changes the
						// play state.
						while (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							at.write(bytes, 0, SIZE);
						}
					}
				});
				player.start();
				
				// adjust volume, off the UI thread
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The sound plays at the track's current volume for 3 s. It then rises
							// in steps of 0.01 every 50 ms, about 5 s in all, and falls back the
							// same way.
							Thread.sleep(3000);
						
						float volume = 0;
						for (; volume < 1.0; volume += 0.01) {
							at.setStereoVolume(volume, volume);
							Thread.sleep(50);
						}
						
						for (; volume > 0; volume -= 0.01) {
							at.setStereoVolume(volume, volume);
							Thread.sleep(50);
						}
						
						} catch (InterruptedException e) {
						}
						
						// This runs even if a sleep was interrupted, so the writer loop always
						// gets its exit condition.
						at.stop();
						
						try {
							// The track is released only after the writer has left its loop, so
							// write() is never called on a released track.
							player.join();
						} catch (InterruptedException e) {
						}
						at.release();
					}
				}).start();
			}
		});
        
    }


    private void runVoiceGuidanceTest() {
    	// The test runs off the UI thread, and this handler logs any exception that ends it.
    	Thread thread = new Thread(new VoiceGuidanceTest());
    	thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(final Thread thread, final Throwable ex) {
				Log.e("TestActivity", "Voice guidance test failed", ex);
			}
		});
    	thread.start();
	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.v("TestActivity", "onPause");
	}
}
