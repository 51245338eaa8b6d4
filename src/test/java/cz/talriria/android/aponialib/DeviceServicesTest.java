/*
 * Robolectric tests that drive the app's device-facing wrappers and check what reaches the engine,
 * read back through StartedApp.printed(). They cover GPS listeners with a custom LocationManager
 * shadow, Android and Acapela text to speech, audio playback through AudioTrack, sound formats and
 * mixers, speech recognition results, and the notification service's commands. Most tests begin
 * with StartedApp.start() and call StartedApp.idle() to let posted work run before checking. The
 * tests fire system callbacks by hand through Robolectric shadows.
 */
package cz.talriria.android.aponialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import cz.talriria.android.aponialib.audio.AbstractMixerControl;
import cz.talriria.android.aponialib.audio.ApplicationMixerControl;
import cz.talriria.android.aponialib.audio.FormatException;
import cz.talriria.android.aponialib.audio.SoundFormat;
import cz.talriria.android.aponialib.audio.Speech;
import cz.talriria.android.aponialib.test.TestActivity;
import cz.talriria.bor3.AndroidAcaTTS;
import cz.talriria.bor3.BorApplication;
import cz.talriria.bor3.StartedApp;

import com.acapelagroup.android.tts.acattsandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	/**
	 * GpsStatus and NMEA listeners as Android keeps them for an app that targets API 22; Robolectric refuses the first
	 * past API 30, and SDK 35 drops the second.
	 */
	@Implements(LocationManager.class)
	public static class LocationManagerForOldTargets extends ShadowLocationManager {
		/**
		 * Plain lists that the test reads to find a registered listener and call it directly;
		 * ArrayList.add always returns true here.
		 */
		final List<GpsStatus.Listener> mGpsStatusListeners = new ArrayList<GpsStatus.Listener>();
		final List<GpsStatus.NmeaListener> mNmeaListeners = new ArrayList<GpsStatus.NmeaListener>();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return mGpsStatusListeners.add(listener);
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			mGpsStatusListeners.remove(listener);
		}

		@Implementation
		protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
			return mNmeaListeners.add(listener);
		}

		@Implementation
		protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
			mNmeaListeners.remove(listener);
		}
	}

	@Test
	@Config(shadows = LocationManagerForOldTargets.class)
	public void gpsListenersLocationsSatellitesAndNmeaReachTheEngine() throws Exception {
		StartedApp started = StartedApp.start();
		LocationManager lm = (LocationManager) started.app.getSystemService(LocationManager.class);
		LocationManagerForOldTargets shadow = Shadow.extract(lm);
		// With GPS off, starting the listener should open the location settings. Clearing the
		// activities started so far makes the next one read be that settings activity.
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(started.app).clearNextStartedActivities();
		AndroidGpsProxy gps = new AndroidGpsProxy();

		// Started twice, yet only one settings activity and one status listener result, so a
		// second start adds nothing.
		gps.startLocationListener();
		gps.startLocationListener();
		StartedApp.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(started.app).getNextStartedActivity().getAction());
		assertNull(shadowOf(started.app).getNextStartedActivity());
		assertEquals(1, shadow.mGpsStatusListeners.size());

		// A fix at 40.5, -3.5 shows up in the engine's line with six decimals.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.5);
		fix.setLongitude(-3.5);
		fix.setAccuracy(4);
		fix.setSpeed(20);
		shadow.simulateLocation(fix);
		StartedApp.idle();
		assertTrue(StartedApp.printed().contains("gps location lat=40.500000 lon=-3.500000"));
		assertTrue(StartedApp.printed().contains("valid=9\n"));

		// The status listener is called directly, off the looper, so its lines are already printed
		// at the next check without an idle.
		shadow.mGpsStatusListeners.get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertTrue(StartedApp.printed().endsWith("gps used satellites 0\nengine: gps status 4\n"));
		// NMEA is registered only once enabled, and idle runs any posted registration before the
		// listener list is read.
		gps.enableNmeaSentenceListener();
		StartedApp.idle();
		shadow.mNmeaListeners.get(0).onNmeaReceived(1000, "$GPGGA,123519,4030.000,N,00330.000,W,1,08,0.9,545.4,M,46.9,M,,*47");
		assertTrue(StartedApp.printed().endsWith("gps nmea 1000 $GPGGA,123519,4030.000,N,00330.000,W,1,08,0.9,545.4,M,46.9,M,,*47\n"));
		gps.disableNmeaSentenceListener();
		StartedApp.idle();
		assertTrue(shadow.mNmeaListeners.isEmpty());

		// Stopping removes both the status listener and the location updates listener.
		gps.stopLocationListener();
		StartedApp.idle();
		assertTrue(shadow.mGpsStatusListeners.isEmpty());
		assertTrue(shadow.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void androidTextToSpeech() throws Exception {
		StartedApp started = StartedApp.start();
		AndroidTTS tts = started.app.getTTS();
		// Before InitTTS, Speak returns false, yet the engine still gets the utterance-done line.
		assertFalse(tts.Speak("too early"));
		assertTrue(StartedApp.printed().endsWith("tts last utterance done\n"));

		// Registering es_ES with the shadow makes it count as available; onInit is then fired by
		// hand with SUCCESS.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
		tts.InitTTS(started.app, "es");
		ShadowTextToSpeech shadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(StartedApp.printed().endsWith("tts initialized\n"));
		// Both the bare language and the language_country form are accepted, while an unknown code
		// fails.
		assertTrue(tts.SetLanguage("es_ES"));
		assertFalse(tts.SetLanguage("xx"));
		assertTrue(tts.IsLanguageAvailable("es"));
		assertTrue(tts.IsLanguageAvailable("es_ES"));

		// The mixer control is fetched before the stream type is set, as in
		// soundStreamFollowsTheEngine. The chosen stream then appears in the speak parameters.
		started.app.getMixerControl();
		started.app.setSoundStreamType(android.media.AudioManager.STREAM_ALARM);
		assertTrue(tts.Speak("Turn left"));
		assertEquals("Turn left", shadow.getLastSpokenText());
		assertEquals(android.media.AudioManager.STREAM_ALARM, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		// Finishing utterance "0" produces the same done line that the early Speak produced.
		shadow.getUtteranceProgressListener().onDone("0");
		assertTrue(StartedApp.printed().endsWith("tts last utterance done\n"));

		tts.ShowTTSSettings();
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(started.app).getNextStartedActivity().getAction());
		tts.Stop();
		assertTrue(shadow.isStopped());
		// Refresh shuts the engine down and reports it as uninitialized; Destroy is the last call.
		tts.Refresh();
		assertTrue(shadow.isShutdown());
		assertTrue(StartedApp.printed().contains("tts uninitialized\n"));
		tts.Destroy();
	}

	@Test
	public void acapelaVoices() throws Exception {
		StartedApp started = StartedApp.start();
		// Voices are found as directories under acattsandroid in external storage, and two are
		// created here.
		File voices = new File(Environment.getExternalStorageDirectory(), "acattsandroid");
		assertTrue(new File(voices, "es_ES_Maria").mkdirs() && new File(voices, "en_GB_Graham").mkdirs());
		AndroidAcaTTS tts = ((BorApplication) started.app).getAcaTTS();

		// For "en" the English voice is chosen, and the reported language matches the start of its
		// name.
		tts.InitTTS(started.app, "en");
		assertEquals("en_GB_Graham", tts.GetVoice());
		assertEquals("en_GB", tts.GetLanguage());
		// A voice with no directory cannot be chosen.
		assertFalse(tts.SetVoice("fr_FR_Julie"));
		tts.GetVoiceList();
		assertTrue(StartedApp.printed().contains("acapela voices en_GB_Graham es_ES_Maria"));

		// IsSpeaking stays true until WaitForEnd returns. The done line is waited for with
		// awaitPrinted rather than read at once.
		assertTrue(tts.Speak("Turn right in two hundred metres"));
		assertTrue(tts.IsSpeaking());
		tts.WaitForEnd();
		assertFalse(tts.IsSpeaking());
		StartedApp.awaitPrinted("acapela last utterance done");

		// the finished event comes while WaitForEnd is between its check and its wait
		tts.Speak("Keep left");
		Thread waiting;
		// Holding tts's monitor keeps the new thread from entering WaitForEnd's synchronized part,
		// and BLOCKED shows it has reached that point. Stop and the finished event then arrive
		// before it can check. Once the block ends, it must see the finish and return within the 2
		// s join.
		synchronized (tts) {
			waiting = new Thread(tts::WaitForEnd);
			waiting.start();
			while (waiting.getState() != Thread.State.BLOCKED) {
				Thread.sleep(1);
			}
			tts.Stop();
			tts.ttsevents(acattsandroid.EVENT_TEXT_FINISHED, 0, 0, 0, 0);
		}
		waiting.join(2000);
		assertFalse(waiting.isAlive());
		tts.Stop();
		tts.Destroy();
	}

	@Test
	public void voiceTestPlaysTheEnginesPromptThenItsStream() throws Exception {
		StartedApp.start();
		// Copy-on-write lists, because the listener may run on the player's thread while the test
		// thread polls them.
		final List<AudioTrack> tracks = new CopyOnWriteArrayList<AudioTrack>();
		final List<Integer> written = new CopyOnWriteArrayList<Integer>();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				tracks.add(track);
				written.add(data.length);
			}
		});
		// Clicking the test screen's voice guidance button starts playback. The loop then waits up
		// to 1000 × 5 ms for the first track to play.
		Robolectric.buildActivity(TestActivity.class).setup().get().findViewById(R.id.voiceGuidanceTestButton).performClick();
		for (int i = 0; i < 1000 && (tracks.isEmpty() || tracks.get(0).getPlayState() != AudioTrack.PLAYSTATE_PLAYING); ++i) {
			Thread.sleep(5);
		}
		// The prompt arrives as one write of 13230 bytes.
		assertEquals(Arrays.asList(13230), written);
		// the audio hardware reports that the track has played up to its marker (AudioTrack's native event 3)
		ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
				ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<AudioTrack>(tracks.get(0))),
				ReflectionHelpers.ClassParameter.from(int.class, 3), ReflectionHelpers.ClassParameter.from(int.class, 0),
				ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(Object.class, null));
		// Each round moves the shadow clock 20 ms and sleeps 5 ms, so time-based steps after the
		// marker can run until Speech.finished is printed.
		for (int i = 0; i < 1000 && !StartedApp.printed().contains("Speech.finished"); ++i) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		assertTrue(StartedApp.printed().contains("Speech.finished"));

		written.clear();
		// The stream is written in 2048-byte pieces: six full ones and 942 left over. That is 6 ×
		// 2048 + 942 = 13230, the same total as the prompt.
		new Speech().playOpus(4096);
		StartedApp.awaitPrinted("Speech.opusFinished");
		assertEquals(Arrays.asList(2048, 2048, 2048, 2048, 2048, 2048, 942), written);

		// a stream that the engine starts during a prompt takes over from the prompt's track
		tracks.clear();
		// A prompt started through notifySoundAdded is playing when playOpus begins. Its track
		// reaching STATE_UNINITIALIZED shows that it was released.
		Speech speech = new Speech();
		speech.notifySoundAdded();
		for (int i = 0; i < 1000 && (tracks.isEmpty() || tracks.get(0).getPlayState() != AudioTrack.PLAYSTATE_PLAYING); ++i) {
			Thread.sleep(5);
		}
		speech.playOpus(4096);
		for (int i = 0; i < 1000 && tracks.get(0).getState() != AudioTrack.STATE_UNINITIALIZED; ++i) {
			Thread.sleep(5);
		}
		assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
	}

	@Test
	public void soundFormatsAndMixers() throws Exception {
		// Each row must be refused: a zero sample rate, a 5.1 channel mask and float samples.
		// Reaching the AssertionError means one of them was accepted.
		for (int[] wrong : new int[][] { { 0, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT },
				{ 22050, AudioFormat.CHANNEL_OUT_5POINT1, AudioFormat.ENCODING_PCM_16BIT },
				{ 22050, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_FLOAT } }) {
			try {
				new SoundFormat(wrong[0], wrong[1], wrong[2]);
				throw new AssertionError(Arrays.toString(wrong));
			} catch (FormatException expected) {
			}
		}
		// Stereo 16-bit gives 2 channels × 2 bytes = 4 bytes per frame.
		assertEquals(4, new SoundFormat(22050, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT).getFrameSize());

		StartedApp started = new StartedApp();
		android.media.AudioManager audio = (android.media.AudioManager) started.app.getSystemService(android.media.AudioManager.class);
		cz.talriria.android.aponialib.audio.MixerControl system = started.app.getMixerControl();
		// Half volume on the system mixer sets the stream to the rounded half of its maximum; for
		// example, a maximum of 15 gives round(7.5) = 8.
		system.setVolume(0.5f);
		int stream = AbstractMixerControl.STREAM_TYPE;
		assertEquals(Math.round(audio.getStreamMaxVolume(stream) * 0.5f), audio.getStreamVolume(stream));
		// The application mixer keeps its own volume: 0.25 reads back unchanged, while 1.5 is
		// refused.
		ApplicationMixerControl application = new ApplicationMixerControl();
		application.setVolume(0.25f);
		assertEquals(0.25f, application.getVolume(), 0);
		try {
			application.setVolume(1.5f);
			throw new AssertionError("out of range");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void speechRecognitionResultGoesToTheEngine() throws Exception {
		StartedApp started = StartedApp.start();
		// Recognize starts the platform recognizer for a result from the activity, and the reply
		// is fed back through the shadow.
		started.app.getSpeechRecognizer().Recognize("es-ES", "Where to?");
		Intent recognize = shadowOf(started.activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());

		ArrayList<String> results = new ArrayList<String>(Arrays.asList("Madrid", "Madrigal"));
		shadowOf(started.activity).receiveResult(recognize, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
		// The engine gets the result code and the first match: RESULT_OK is -1, and the second
		// candidate is dropped. A cancel gives 0, which is RESULT_CANCELED, and an empty string.
		assertTrue(StartedApp.printed().endsWith("SpeechRecognizer.natOnStringDone -1 Madrid\n"));
		started.app.getSpeechRecognizer().Recognize("es-ES", "Where to?");
		shadowOf(started.activity).receiveResult(recognize, Activity.RESULT_CANCELED, null);
		assertTrue(StartedApp.printed().endsWith("SpeechRecognizer.natOnStringDone 0 \n"));
		// An unknown request code is not handled, so onActivityResult returns false.
		assertFalse(started.app.getSpeechRecognizer().onActivityResult(7, Activity.RESULT_OK, null));
	}

	@Test
	public void notificationServiceCommands() throws Exception {
		StartedApp started = StartedApp.start();
		// Starting the app has already sent the service a quit command, read here as the first
		// started service.
		Intent terminate = shadowOf(started.app).getNextStartedService();
		assertEquals(NotificationService.ACTION_QUIT, terminate.getIntExtra("state", 0));

		// The method is private, so it is reached by reflection.
		Method command = MainApplication.class.getDeclaredMethod("setNotificationServiceState", int.class, String.class);
		command.setAccessible(true);
		command.invoke(started.app, NotificationService.ACTION_NEW_NOTIFICATION, "Route to Madrid");
		StartedApp.idle();
		// The service is built from the intent just sent and given its first command. A new
		// notification holds a wake lock and puts the text in the foreground notification, whose
		// tap opens BorActivity.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
				shadowOf(started.app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Route to Madrid", shadowOf(shown).getContentText());
		assertEquals("cz.talriria.bor3.BorActivity",
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// State 999 is not a known command. After the loop the wake lock is released and the text
		// is updated, and the unknown state goes through without error.
		for (int state : new int[] { NotificationService.ACTION_CPU_RELEASE, NotificationService.ACTION_WIFI_ACQUIRE,
				NotificationService.ACTION_ACTUALIZE_NOTIFICATION, 999 }) {
			service.withIntent(NotificationService.getServiceIntent(started.app, state, "10 km left")).startCommand(0, 2);
		}
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("10 km left", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
		// Clearing takes the service out of the foreground, and quit makes it stop itself.
		service.withIntent(NotificationService.getServiceIntent(started.app, NotificationService.ACTION_CLEAR_NOTIFICATION, null)).startCommand(0, 3);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		service.withIntent(NotificationService.getServiceIntent(started.app, NotificationService.ACTION_QUIT, null)).startCommand(0, 4);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
