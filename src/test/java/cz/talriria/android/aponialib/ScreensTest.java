/*
 * Exercises the app's auxiliary screens under Robolectric: the crash report flow from an uncaught
 * exception to a saved dump, the log viewer, the debug info screen and the test screen. The crash
 * test installs a default handler that logs and records the throwable instead of ending the
 * process, then restores the previous one. Several tests poll, running idle and sleeping 10 ms at
 * a time, because the report screen fills in its text and enables its buttons some time after it
 * starts.
 */
package cz.talriria.android.aponialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import cz.talriria.android.aponialib.test.TestActivity;
import cz.talriria.bor3.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void anUncaughtExceptionIsReportedWithTheLogSavedMailedShownAppendedAndDeleted() throws Exception {
		final StartedApp started = StartedApp.start();
		final List<Throwable> ended = new ArrayList<Throwable>();
		// The previous default handler is kept and put back after join, so later tests do not
		// inherit the recording one.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		// Android's own handler, which logs the exception and ends the process
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				android.util.Log.e("AndroidRuntime", "FATAL EXCEPTION: " + thread.getName(), throwable);
				ended.add(throwable);
			}
		});
		Thread engine = new Thread(new Runnable() {
			@Override
			public void run() {
				// The app's handler is registered from inside the failing thread. The test expects
				// it to start CrashReportActivity with this process's pid and then pass the
				// exception on to the default handler.
				started.app.registerThreadUncaughtExceptions();
				throw new IllegalStateException("engine thread failed");
			}
		});
		engine.start();
		engine.join();
		Thread.setDefaultUncaughtExceptionHandler(system);

		Intent reported = shadowOf(started.app).getNextStartedActivity();
		assertEquals(CrashReportActivity.class.getName(), reported.getComponent().getClassName());
		assertEquals(android.os.Process.myPid(), reported.getIntExtra("pid", 0));
		assertEquals("engine thread failed", ended.get(0).getMessage());

		// the report runs once the crashed process has ended
		Process crashed = new ProcessBuilder("true").start();
		crashed.waitFor();
		Activity report = Robolectric.buildActivity(CrashReportActivity.class, reported.putExtra("pid", (int) crashed.pid()))
				.setup().get();
		Button mail = (Button) report.findViewById(R.id.sendMailButton);
		// The mail button is enabled only once the dump is ready. The loop gives up after about 5
		// s, and the assertion below then fails.
		for (int i = 0; i < 500 && !mail.isEnabled(); ++i) {
			StartedApp.idle();
			Thread.sleep(10);
		}
		assertTrue(mail.isEnabled());
		// The dump is a bor-crash- file in the data directory. It holds the software version, the
		// logcat output and the stack trace.
		File[] saved = started.dataDirectory().listFiles((dir, name) -> name.startsWith("bor-crash-"));
		String text = read(saved[0]);
		assertTrue(text.contains("Software version is:\n" + started.app.getFileVersion()));
		assertTrue(text.contains("--------- beginning of main\n"));
		assertTrue(text.contains("java.lang.IllegalStateException: engine thread failed"));

		((TextView) report.findViewById(R.id.crash_describe_edit_text)).setText("Crashed while rerouting");
		// Appending writes the description under its heading at the end of the same dump, followed
		// by a blank line.
		report.findViewById(R.id.appendButton).performClick();
		assertTrue(read(saved[0]).endsWith("User description:\nCrashed while rerouting\n\n"));

		// Mail goes through a chooser that wraps a message/rfc822 send intent. Its attachment is a
		// content URI that can be read back through the resolver.
		mail.performClick();
		Intent chooser = shadowOf(report).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue(new String(report.getContentResolver().openInputStream(stream).readAllBytes()).contains("engine thread failed"));

		report.findViewById(R.id.logButton).performClick();
		Intent view = shadowOf(report).getNextStartedActivity();
		Activity log = Robolectric.buildActivity(ShowLogActivity.class, view).setup().get();
		assertTrue(((TextView) log.findViewById(R.id.logTextView)).getText().toString().contains("engine thread failed"));

		// Deleting removes the dump, after which the delete button is disabled.
		report.findViewById(R.id.deleteButton).performClick();
		assertFalse(saved[0].exists());
		assertFalse(report.findViewById(R.id.deleteButton).isEnabled());
	}

	@Test
	public void aDumpThatCannotBeWrittenShowsItsErrorAndKeepsTheButtonsOff() throws Exception {
		StartedApp started = new StartedApp();
		// A directory with the dump's file name makes writing fail. The details show the read
		// error and the mail button stays off.
		assertTrue(new File(started.app.getFilesDir(), "logcat.log").mkdirs());
		Activity report = Robolectric.buildActivity(CrashReportActivity.class).setup().get();
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; ++i) {
			StartedApp.idle();
			Thread.sleep(10);
		}
		assertTrue(((TextView) report.findViewById(R.id.DetailsTextView)).getText().toString()
				.startsWith(started.app.getString(R.string.file_open_read_error)));
		assertFalse(report.findViewById(R.id.sendMailButton).isEnabled());
	}

	@Test
	public void withoutADataDirectoryThereIsNothingToDelete() throws Exception {
		// No data directory is made here. The loop waits up to about 5 s for the delete button,
		// and pressing it only reports that there is nothing to delete.
		new StartedApp();
		Activity report = Robolectric.buildActivity(CrashReportActivity.class).setup().get();
		for (int i = 0; i < 500 && !report.findViewById(R.id.deleteButton).isEnabled(); ++i) {
			StartedApp.idle();
			Thread.sleep(10);
		}
		report.findViewById(R.id.deleteButton).performClick();
		assertEquals("No file to delete", ((TextView) report.findViewById(R.id.DetailsTextView)).getText().toString());
	}

	@Test
	public void aDeviceWithoutGpsStillGetsItsReportScreen() throws Exception {
		StartedApp started = new StartedApp();
		// With the GPS provider removed, the environment description is still built and reports
		// the provider as inactive with an empty info line.
		shadowOf(started.app.getSystemService(LocationManager.class)).removeProvider(LocationManager.GPS_PROVIDER);
		CrashReportActivity report = Robolectric.buildActivity(CrashReportActivity.class).setup().get();
		assertTrue(report.getEnvironmentDescription().contains("GPS provider active: false\n GPS info:\n"));
	}

	@Test
	public void aMissingLogFileShowsItsErrorInTheErrorColour() throws Exception {
		// A path that cannot exist gives the read error followed by the path, shown in the
		// errorText colour.
		Activity log = Robolectric.buildActivity(ShowLogActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/nonexistent/bor.log")))).setup().get();
		TextView text = (TextView) log.findViewById(R.id.logTextView);
		assertEquals(log.getString(R.string.file_open_read_error) + " /nonexistent/bor.log", text.getText().toString());
		assertEquals(log.getResources().getColor(R.color.errorText), text.getCurrentTextColor());
	}

	@Test
	public void debugInfoShowsTheDeviceAndItsCardsAndWritesThemDown() throws Exception {
		StartedApp.start();
		Activity debug = Robolectric.buildActivity(DebugInfoActivity.class).setup().get();
		String text = ((TextView) debug.findViewById(R.id.text)).getText().toString();

		// The text begins with the IMEI (null here), the build serial and telephony support. The
		// same text must be written to device_info.txt in external storage.
		assertTrue(text, text.startsWith("IMEI: null\nserial: " + android.os.Build.SERIAL + "\ntelephony: yes\n"));
		assertTrue(text, text.contains("\nmmc: ") && text.contains("\n.flash: no\n.flashId: null\n"));
		assertEquals(text, read(new File(Environment.getExternalStorageDirectory(), "device_info.txt")));
	}

	@Test
	public void testScreenOpensTheAppAndExits() throws Exception {
		StartedApp.start();
		final Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		// The screen opens showing the volume range as 0.0 to 1.0.
		assertEquals("min volume:0.0\nmax volume:1.0", ((TextView) test.findViewById(R.id.logField)).getText().toString());

		test.findViewById(R.id.bor30Button).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());

		// the noise test fades its volume up and down for about 13 s, while the screen goes on
		final List<AudioTrack> noise = new CopyOnWriteArrayList<AudioTrack>();
		// Every track that writes audio data is recorded, so the loop can wait up to about 20 s
		// for the first one to stop.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> noise.add(track));
		long pressed = System.nanoTime();
		test.findViewById(R.id.testButton).performClick();
		// The click has to return within 2 s, long before the noise ends.
		assertTrue(System.nanoTime() - pressed < 2000000000L);
		for (int i = 0; i < 2000 && (noise.isEmpty() || noise.get(0).getPlayState() != AudioTrack.PLAYSTATE_STOPPED); ++i) {
			Thread.sleep(10);
		}
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, noise.get(0).getPlayState());
		// Exit is expected to end the process with code 0 and finish the activity.
		assertEquals(0, StartedApp.exitCodeOf(new Runnable() {
			@Override
			public void run() {
				test.findViewById(R.id.exitButton).performClick();
			}
		}));
		assertTrue(test.isFinishing());
	}

	/**
	 * Decodes with the platform default charset.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
