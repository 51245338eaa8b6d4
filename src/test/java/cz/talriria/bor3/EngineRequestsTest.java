/*
 * Exercises requests the engine makes of the app from its own thread: a message box, the rate
 * dialog and the fatal error message. Each request goes through StartedApp.fromEngine, so the
 * blocked call waits on a worker thread while the test thread pumps the main looper with
 * awaitDialog and idle, presses a button, and then reads the answer from the FutureTask. The store
 * tests set the installer package before launch, and the store found after launch decides whether
 * rating opens a market link or a web page.
 */
package cz.talriria.bor3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import cz.talriria.android.aponialib.MessageBoxActivity;
import cz.talriria.android.aponialib.util.NonbreakingSpan;
import cz.talriria.bor3.store.GooglePlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class EngineRequestsTest {

	@Test
	public void messageBoxBlocksTheEngineUntilAButtonIsPressed() throws Exception {
		final StartedApp started = StartedApp.start();
		// Runs off the test thread because messageBox blocks until it is answered; on the test
		// thread nothing would be left to pump the looper and show the dialog.
		FutureTask<Integer> box = StartedApp.fromEngine(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return started.app.messageBox(20, "Route", "Go <nobr>to Madrid</nobr>?", "Yes", "No", "Later");
			}
		});

		AlertDialog dialog = StartedApp.awaitDialog();
		CharSequence message = ((TextView) dialog.findViewById(android.R.id.message)).getText();
		assertEquals("Go to Madrid?", message.toString());
		// The nobr tags are dropped from the shown text, and their content is covered by exactly
		// one NonbreakingSpan.
		assertEquals(1, ((Spanned) message).getSpans(0, message.length(), NonbreakingSpan.class).length);
		assertTrue(!box.isDone());

		// the activity is recreated while the engine waits: the same box shows again
		started.controller.recreate();
		dialog = StartedApp.awaitDialog();
		assertEquals("Go to Madrid?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertTrue(!box.isDone());
		// Pressing the negative button is expected to make the blocked messageBox return 1; idle
		// first runs the click's queued work.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StartedApp.idle();
		assertEquals(1, (int) box.get());
	}

	@Test
	public void messageBoxWithoutAnActivityAnswersMinusOne() throws Exception {
		// Without a launched activity messageBox returns -1 at once, which is why it can be called
		// on the test thread here.
		assertEquals(-1, new StartedApp().app.messageBox(20, "t", "m", "OK", null, null));
	}

	@Test
	public void rateNowOpensTheInstallingStoresPage() throws Exception {
		StartedApp app = new StartedApp();
		app.app.getPackageManager().setInstallerPackageName(app.app.getPackageName(), "com.android.vending");
		final StartedApp started = app.launch().createSurface();
		assertTrue(started.app.getStore() instanceof GooglePlay);

		assertEquals(0, rateNow(started.app));
		Intent store = shadowOf(started.activity).getNextStartedActivity();
		assertEquals("market://details?id=es.elrenor.truck.bor1.es", store.getDataString());
	}

	@Test
	public void anUnknownInstallerGivesNoStore() throws Exception {
		StartedApp app = new StartedApp();
		app.app.getPackageManager().setInstallerPackageName(app.app.getPackageName(), "com.example.otherstore");
		assertNull(app.launch().app.getStore());
	}

	@Test
	public void withoutAMarketAppRateNowOpensTheWebPage() throws Exception {
		final StartedApp started = StartedApp.start();
		assertNull(started.app.getStore());
		// With activity checking on, starting an intent that nothing resolves fails, so only the
		// web intent registered below can open.
		shadowOf(started.app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=es.elrenor.truck.bor1.es"));
		shadowOf(started.app.getPackageManager()).addResolveInfoForIntent(web, browser());

		assertEquals(0, rateNow(started.app));
		assertEquals(web.getData(), shadowOf(started.activity).getNextStartedActivity().getData());
	}

	@Test
	public void errorMessageThenTheAppQuits() throws Exception {
		final StartedApp started = StartedApp.start();
		started.app.printErrorMessage("Map data damaged");
		// printErrorMessage starts MessageBoxActivity for a result; runForResult builds and shows
		// it.
		final MessageBoxActivity box = (MessageBoxActivity) StartedApp.runForResult(started.activity);

		AlertDialog dialog = StartedApp.awaitDialog();
		assertEquals("Map data damaged", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartedApp.idle();

		// Returning the box's result to BorActivity is expected to end the process with exit code
		// 1, which exitCodeOf catches instead of stopping the JVM.
		assertEquals(1, StartedApp.exitCodeOf(new Runnable() {
			@Override
			public void run() {
				StartedApp.finishForResult(started.activity, box);
			}
		}));
		assertTrue(started.activity.isFinishing());
	}

	/** The engine asks for the rate dialog, and the user presses "rate now". */
	private static int rateNow(final BorApplication app) throws Exception {
		FutureTask<Integer> rate = StartedApp.fromEngine(new Callable<Integer>() {
			@Override
			public Integer call() {
				return app.showRateDialog();
			}
		});
		StartedApp.awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartedApp.idle();
		return rate.get();
	}

	/**
	 * A minimal ResolveInfo, so that the package manager has an activity to resolve the web intent
	 * to.
	 */
	static android.content.pm.ResolveInfo browser() {
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.example.browser";
		info.activityInfo.name = "Browser";
		return info;
	}
}
