package cz.talriria.bor3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import cz.talriria.android.aponialib.MainView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The host's part of starting the app, as Android does it on a phone with an SD card.
 */
public final class StartedApp {

	/**
	 * The single Robolectric application, shared by every StartedApp within one test.
	 */
	public final BorApplication app = (BorApplication) RuntimeEnvironment.getApplication();
	public ActivityController<BorActivity> controller;
	public BorActivity activity;

	private static PrintStream sConsole;
	private static ByteArrayOutputStream sPrinted;
	private static OutputStream sLogcat;

	public StartedApp() throws Exception {
		// The real console is kept only once; otherwise a second instance would tee into the tee
		// already installed as System.out.
		if (sConsole == null) {
			sConsole = System.out;
			// LOGCAT_FILE must be set, because a null path fails here.
			sLogcat = new BufferedOutputStream(new FileOutputStream(System.getenv("LOGCAT_FILE")));
		}
		// A new buffer for each instance, so printed() holds only this app's output.
		sPrinted = new ByteArrayOutputStream();
		System.setOut(tee(sConsole, sPrinted));
		// the app's log goes to the console and to the log buffer that the logcat stand-in dumps
		ShadowLog.stream = tee(sConsole, sLogcat);
		// As Android does for an app that targets API 22, GpsStatus keeps working (Robolectric ignores the target here).
		try {
			// Clearing fails with IllegalStateException when nothing was set, as on the first
			// instance, and that exception is ignored.
			Compatibility.clearOverrides();
		} catch (IllegalStateException none) {
		}
		// The first set lists the changes to enable (none), the second the changes to disable.
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
				Collections.singleton(LocationManager.BLOCK_GPS_STATUS_USAGE)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every external files volume is marked mounted, so a second card counts as well as the
		// primary one.
		for (File card : app.getExternalFilesDirs("")) {
			ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		}
		// Every requested permission is granted, so no permission request can stop the start.
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
	}

	/** Writes to both streams, a piece at a time, so that lines from other threads do not mix. */
	private static PrintStream tee(final OutputStream first, final OutputStream second) {
		return new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// A single byte goes through the array write, so both streams always get the same
				// bytes in the same order.
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				first.write(b, off, len);
				second.write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				first.flush();
				second.flush();
			}
		}, true);
	}

	/** What was printed since the app was prepared: the engine stand-in's lines among it. */
	public static String printed() {
		// Flushed first, so that output still buffered in the PrintStream is included.
		System.out.flush();
		return sPrinted.toString();
	}

	/** Waits, running the UI thread, until something prints the text. */
	public static void awaitPrinted(String text) throws InterruptedException {
		// At most 1000 rounds with 5 ms sleeps, so roughly 5 s plus the time spent idling.
		for (int i = 0; i < 1000 && !printed().contains(text); ++i) {
			idle();
			Thread.sleep(5);
		}
		if (!printed().contains(text)) {
			throw new AssertionError("not printed: " + text);
		}
	}

	/** The data directory on the SD card, as the first run creates it. */
	public File dataDirectory() {
		// The default_dir resource, resolved under the app's external files directory.
		return new File(app.getExternalFilesDir(null), app.getString(es.elrenor.truck.bor1.es.R.string.default_dir));
	}

	/** Launches BorActivity; on the first run the storage choice runs and returns its result. */
	public StartedApp launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Launches BorActivity with the intent that opens the app. */
	public StartedApp launch(Intent intent) {
		controller = Robolectric.buildActivity(BorActivity.class, intent).setup();
		activity = controller.get();
		idle();
		// Only on a first run: there is no view yet and an activity for a result is pending.
		if (app.getView() == null && shadowOf(activity).peekNextStartedActivityForResult() != null) {
			finishForResult(activity, runForResult(activity));
		}
		return this;
	}

	/** Creates and sizes the map view's surface, as the window manager does. */
	public StartedApp createSurface() {
		MainView view = app.getView();
		view.surfaceCreated(view.getHolder());
		// The surface is given RGB_565 and the view's current size.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		idle();
		return this;
	}

	/** The first run through the storage choice, or the next run, up to the running engine. */
	public static StartedApp start() throws Exception {
		return new StartedApp().launch().createSurface();
	}

	/** Runs the activity that the caller started for a result. */
	public static Activity runForResult(Activity caller) {
		// Peeking leaves the pending start in place, so that finishForResult can take it
		// afterwards.
		ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
		Activity started = Robolectric.buildActivity(asClass(next.intent), next.intent).setup().get();
		idle();
		return started;
	}

	/** Hands the result of a finished activity back to the activity that asked for it. */
	public static void finishForResult(Activity caller, Activity started) {
		// Getting, unlike peeking, takes the pending start off the list.
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		idle();
	}

	/** Runs code that ends the process, and returns its exit code instead of ending the JVM. */
	@SuppressWarnings("removal")
	public static int exitCodeOf(Runnable code) {
		// Newer JVMs refuse setSecurityManager unless they are started with
		// -Djava.security.manager=allow.
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitException(status);
			}
		});
		try {
			code.run();
			// -1 means the code returned without ending the process.
			return -1;
		} catch (ExitException e) {
			return e.status;
		} finally {
			// The previous manager is restored even when the code throws something else.
			System.setSecurityManager(previous);
		}
	}

	/**
	 * checkExit may throw only a SecurityException, so the status travels inside one.
	 */
	private static final class ExitException extends SecurityException {
		final int status;

		ExitException(int status) {
			this.status = status;
		}
	}

	/** Makes a call as the engine does, from its own thread. */
	public static <T> FutureTask<T> fromEngine(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		// The call's exception comes back from get wrapped in an ExecutionException.
		new Thread(task, "engine").start();
		return task;
	}

	/** Waits, running the UI thread, until a dialog shows. */
	public static AlertDialog awaitDialog() throws InterruptedException {
		for (int i = 0; i < 1000; ++i) {
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog can be one that was already dismissed, so it has to be showing as
			// well.
			if (dialog != null && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no dialog");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> asClass(Intent intent) {
		try {
			// The intent must name a component; one without gives a NullPointerException here.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
