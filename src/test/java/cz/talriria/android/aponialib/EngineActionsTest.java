/*
 * Robolectric tests of the MainApplication actions the engine asks for. Opening URLs, SMS,
 * sharing, settings, the camera and the crash report each start an activity, which the tests read
 * back from the shadow application. Other tests check backlight, orientation and fullscreen on the
 * window, the sound stream, device strings, logging into a file, toasts, mail attachments and the
 * contact list handed to the engine. Contacts is a stub content provider that InputAndEventsTest
 * also reuses.
 */
package cz.talriria.android.aponialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;

import cz.talriria.android.gui.Camera;
import cz.talriria.android.gui.SendMail;
import cz.talriria.bor3.StartedApp;
import cz.talriria.bor3.ui.Toaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class EngineActionsTest {

	@Test
	public void openUrlSmsShareSettingsOtherAppPhotoAndCrashReportStartTheirActivities() throws Exception {
		StartedApp started = StartedApp.start();
		MainApplication app = started.app;
		Application host = app;
		// Registers an app with a MAIN entry so that the package manager can resolve it.
		shadowOf(host.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.example.fleet", "Main"));
		shadowOf(host.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.example.fleet", "Main"),
				new android.content.IntentFilter(Intent.ACTION_MAIN));

		app.openUrl("https://example.com/route");
		assertEquals("https://example.com/route", shadowOf(host).getNextStartedActivity().getDataString());
		// createSms returns true once the sms: intent is started, with the text in sms_body.
		assertTrue(app.createSms("+34600111222", "On my way"));
		Intent sms = shadowOf(host).getNextStartedActivity();
		assertEquals("sms:+34600111222", sms.getDataString());
		assertEquals("On my way", sms.getStringExtra("sms_body"));
		app.sendMessage("Position", "I am at km 12");
		assertEquals("I am at km 12", shadowOf(host).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		app.showGpsSettings();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
		// The photo path goes out as a file URI in EXTRA_OUTPUT.
		new Camera(app).TakePhoto("/sdcard/photo.jpg");
		Intent photo = shadowOf(host).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File("/sdcard/photo.jpg")), photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		app.reportCrash();
		Intent crash = shadowOf(host).getNextStartedActivity();
		assertEquals(CrashReportActivity.class.getName(), crash.getComponent().getClassName());
		// The crash report activity is given this process's pid.
		assertEquals(android.os.Process.myPid(), crash.getIntExtra("pid", 0));
	}

	@Test
	public void smsWithoutAnAppAndAMissingOtherAppFail() throws Exception {
		StartedApp started = StartedApp.start();
		// With activity checking on, starting an activity that nothing resolves fails. So
		// createSms returns false, and a missing app is reported through MessageBoxActivity.
		shadowOf(started.app).checkActivities(true);

		assertFalse(started.app.createSms("+34600111222", "text"));
		started.app.showExternApp("com.example.missing");
		assertEquals(MessageBoxActivity.class.getName(),
				shadowOf(started.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void sendSmsGoesThroughTheSmsManager() throws Exception {
		assertTrue(new StartedApp().app.sendSms("+34600111222", "Arriving 14:05"));
		assertEquals("Arriving 14:05", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void backlightFullscreenAndOrientation() throws Exception {
		StartedApp started = StartedApp.start();
		// A backlight of 0.05 ends up as 0.10 on the window, while 0.6 is kept as is.
		started.app.setBacklight(0.05f);
		started.app.setApplicationFullscreen(true);
		StartedApp.idle();
		assertEquals(0.10f, started.activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertTrue((started.activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		started.app.setBacklight(0.6f);
		StartedApp.idle();
		assertEquals(0.6f, started.activity.getWindow().getAttributes().screenBrightness, 0.001f);
		// getBacklight and getBacklightMode read the system settings, not the window value.
		Settings.System.putInt(started.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
		Settings.System.putInt(started.app.getContentResolver(), "screen_brightness_mode", 1);
		assertEquals(120, started.app.getBacklight());
		assertEquals(1, started.app.getBacklightMode());

		MainView view = started.app.getView();
		// setOrientation returns 0 for 0 and 1 for -1, and the activity then requests 1; toggling
		// from there returns 8.
		assertEquals(0, view.setOrientation(0));
		assertEquals(1, view.setOrientation(-1));
		assertEquals(1, started.activity.getRequestedOrientation());
		assertEquals(8, view.toggleOrientation());
		assertTrue(view.getScreenWidth() > 0 && view.getScreenHeight() > 0 && view.getScreenPPI() > 0);
		// minimize starts the home screen.
		view.minimize();
		assertTrue(shadowOf(started.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void soundStreamFollowsTheEngine() throws Exception {
		StartedApp started = StartedApp.start();
		started.app.getMixerControl();
		// The stream type set by the engine also becomes the activity's volume control stream.
		started.app.setSoundStreamType(AudioManager.STREAM_NOTIFICATION);
		assertEquals(AudioManager.STREAM_NOTIFICATION, started.app.getSoundStreamType());
		assertEquals(AudioManager.STREAM_NOTIFICATION, started.activity.getVolumeControlStream());
		((AudioManager) started.app.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
		// getSystemVolume reads the volume of the chosen stream.
		assertEquals(4, started.app.getSystemVolume());
	}

	@Test
	public void deviceStringsAndAppFiles() throws Exception {
		StartedApp started = StartedApp.start();
		MainApplication app = started.app;
		assertEquals("", app.getPackageCode());
		assertFalse(app.isWifiConnected());
		// Device info joins manufacturer, model and release with semicolons.
		assertEquals(android.os.Build.MANUFACTURER + ";" + android.os.Build.MODEL + ";" + android.os.Build.VERSION.RELEASE, app.getDeviceInfoString());
		assertEquals(android.os.Build.SERIAL, app.getHwSerialNumber());

		// From here on, AsyncTasks run inline on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app.startLoggingIntoFile("bor.log");
		// more than the writer buffers, as the log worker's idle flush may not run again in a later test
		new Log("EngineActionsTest").i("written to the file " + new String(new char[20000]).replace('\0', '.'));
		File log = new File(started.dataDirectory(), "bor.log");
		// Waits up to 500 × 10 ms for the log worker to write the line.
		for (int i = 0; i < 500 && !read(log).contains("written to the file"); ++i) {
			Thread.sleep(10);
		}
		assertTrue(read(log).contains("written to the file"));
	}

	@Test
	public void toastAndMailWithAttachments() throws Exception {
		StartedApp started = StartedApp.start();
		// The toast is posted, so idle runs it before its text is read.
		Toaster.Toast("Route computed");
		StartedApp.idle();
		assertEquals("Route computed", ShadowToast.getTextOfLatestToast());

		File report = new File(started.dataDirectory(), "report.txt");
		Files.write(report.toPath(), "trip report".getBytes());
		SendMail mail = new SendMail(started.app);
		mail.to("fleet@example.com");
		mail.subject("Trip");
		// The attachment goes out as a content URI, and reading it back through the resolver gives
		// the file's text.
		mail.attachment(report.getPath());
		assertTrue(mail.send());

		Intent sent = shadowOf(started.app).getNextStartedActivity();
		ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("content", streams.get(0).getScheme());
		assertEquals("trip report", new Scanner(started.app.getContentResolver().openInputStream(streams.get(0))).nextLine());
	}

	/** The contacts' postal addresses, as the contacts provider gives them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so that hold and every provider instance share it; tests set the row before the
		 * app queries.
		 */
		static MatrixCursor sAddresses;

		/** The one postal address the provider holds. */
		static void hold(Object... address) {
			sAddresses = new MatrixCursor(new String[] { "display_name", "data4", "data7", "data8", "data9", "data10", "data2", "data3" });
			sAddresses.addRow(address);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The same cursor is returned for every query, so it is rewound to before the first
			// row for each reader.
			sAddresses.moveToPosition(-1);
			return sAddresses;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactListGoesToTheEngineAndIsCached() throws Exception {
		StartedApp started = StartedApp.start();
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// Values go in the column order set by hold: name, data4, data7 to data10, data2, data3.
		Contacts.hold(new Object[] { "Depot", "Calle Mayor 1", "Madrid", "Madrid", "28013", "Spain", 2, null });
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// With false, the provider is read and the address is sent as a geo URI with name, type
		// and label.
		assertTrue(started.app.getContactListNativeAsync(false));
		StartedApp.idle();
		String geo = "natSetContactListResult geo:0,0?country=Spain&city=Madrid&street=Calle Mayor 1&name=Depot&type=2&label=null";
		assertTrue(StartedApp.printed().contains(geo));

		Contacts.hold(new Object[] { "Port", "Muelle 3", "Valencia", "Valencia", "46024", "Spain", 2, null });
		// With true, the cached list is reused: the provider now holds Port, yet the engine gets
		// the Depot line again, followed by an empty line.
		assertTrue(started.app.getContactListNativeAsync(true));
		StartedApp.idle();
		assertTrue(StartedApp.printed().endsWith(geo + "\n\n"));
	}

	/**
	 * Reads the whole file with the platform charset.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
