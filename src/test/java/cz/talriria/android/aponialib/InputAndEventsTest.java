/*
 * Robolectric tests that feed touches, keys, lifecycle steps, system broadcasts and opened content
 * into the app and check the engine calls printed for them. Event messages are matched with
 * assertEvent on the last natSendEventMessage line. twoFingers builds touches that carry a second
 * pointer. Documents is a stub provider whose content URIs map to file paths.
 */
package cz.talriria.android.aponialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cz.talriria.bor3.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InputAndEventsTest {

	@Test
	public void touchesZoomAndKeysReachTheEngine() throws Exception {
		StartedApp started = StartedApp.start();
		MainView view = started.app.getView();

		// Action codes pass through as MotionEvent's own: 0 down, 2 move, 1 up, 5 pointer down.
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 30, 20, 0)));
		// Second pointer down, with its index 1 shifted above bit 8 of the action. The engine gets
		// the first finger minus the second: 30 - 130 = -100 and 20 - 60 = -40.
		assertTrue(view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 30, 20, 130, 60)));
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 30, 20, 0)));
		// Back, key code 4, is sent on down and on up, printed as 1 and 2.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		String engine = StartedApp.printed();
		assertTrue(engine.contains("natSendTouch 0 10.0 20.0\n"));
		assertTrue(engine.contains("natSendTouch 2 30.0 20.0\n"));
		assertTrue(engine.contains("natSendTouch 5 -100.0 -40.0\n"));
		assertTrue(engine.contains("natSendTouch 1 30.0 20.0\n"));
		assertTrue(engine.contains("natSendKey 1 4 0 0\n"));
		assertTrue(engine.contains("natSendKey 2 4 0 0\n"));
	}

	@Test
	public void theActivitySendsKeysAndTouchesMovedFarEnough() throws Exception {
		StartedApp started = StartedApp.start();
		// Menu goes out as event type 12 with its key code 82.
		started.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEvent("type=12", "keyCode=82");

		started.activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		String moved = StartedApp.printed();
		// A move of 5 px in x and y from the down point sends nothing, while 6 px in x alone sends
		// a move event with the raw x.
		started.activity.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 105, 95, 0));
		assertEquals(moved, StartedApp.printed());
		started.activity.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 106, 100, 0));
		assertEvent("type=14", "action=2", "rawX=106.0");
	}

	@Test
	public void lifecycleAndStateReachTheEngine() throws Exception {
		StartedApp started = StartedApp.start();
		Configuration config = new Configuration(started.app.getResources().getConfiguration());
		// A copy of the configuration set to landscape reaches the engine as orientation=2.
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		started.app.onConfigurationChanged(config);
		assertEvent("type=4", "orientation=2");
		started.app.onLowMemory();
		assertEvent("type=6");
		started.controller.windowFocusChanged(false);
		assertEvent("type=5", "focus=false");
		Bundle state = new Bundle();
		started.controller.saveInstanceState(state);
		assertEvent("type=7");
		// The saved state records orientation -1.
		assertEquals(-1, state.getInt("orientation"));
		started.controller.pause().stop();
		assertEvent("type=1");
		started.controller.destroy();
		assertEvent("type=3");
		// A fresh activity restoring the saved bundle sends event type 8.
		Robolectric.buildActivity(cz.talriria.bor3.BorActivity.class).create(state).start().restoreInstanceState(state);
		assertEvent("type=8");

		// Each natApplicationStateChanged line is replaced by its digit and every other line by
		// nothing. That leaves the states in order, here 1, 3, 4, 5, 6, 7, 1, 3.
		String states = StartedApp.printed().replaceAll("(?s)[^\\n]*natApplicationStateChanged (\\d)\\n|[^\\n]*\\n", "$1");
		assertTrue(states, states.startsWith("13456713"));
	}

	@Test
	public void systemBroadcastsReachTheEngine() throws Exception {
		StartedApp started = StartedApp.start();
		// The intent gives no scale, yet the event carries scale=100.
		started.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
		StartedApp.idle();
		assertEvent("type=26", "action=android.intent.action.BATTERY_CHANGED", "level=40", "scale=100", "plugged=1");
		// refreshBatteryInfo sends the sticky broadcast's level again.
		started.app.refreshBatteryInfo();
		assertEvent("type=26", "level=40");
		for (String action : new String[] { Intent.ACTION_BATTERY_LOW, Intent.ACTION_DEVICE_STORAGE_LOW,
				Intent.ACTION_DEVICE_STORAGE_OK, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT }) {
			started.app.sendBroadcast(new Intent(action));
			StartedApp.idle();
			assertEvent("type=26", "action=" + action);
		}

		// A Wi-Fi state change and lost connectivity both arrive as type 24.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		started.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi).putExtra(WifiManager.EXTRA_BSSID, "00:11:22:33:44:55"));
		StartedApp.idle();
		assertEvent("type=24", "connected=true", "bssid=00:11:22:33:44:55");
		started.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		StartedApp.idle();
		assertEvent("type=24", "noConnectivity=true");

		for (String action : new String[] { Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_EJECT }) {
			// Media events give type 25, with the path taken from the file URI.
			started.app.sendBroadcast(new Intent(action, Uri.parse("file:///mnt/extSdCard")));
			StartedApp.idle();
			assertEvent("type=25", "action=" + action, "path=/mnt/extSdCard");
		}

		((AudioManager) started.app.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Notifying a change on the system settings URI after a volume change makes the app call
		// natOnVolumeChange.
		started.app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		StartedApp.idle();
		assertTrue(StartedApp.printed().endsWith("natOnVolumeChange\n"));
	}

	/** A document provider that knows the files behind its content URIs. */
	public static class Documents extends EngineActionsTest.Contacts {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { "/sdcard/Download" + uri.getPath() });
			return cursor;
		}
	}

	@Test
	public void openedContentReachesTheEngine() throws Exception {
		StartedApp started = StartedApp.start();
		Robolectric.setupContentProvider(Documents.class, "com.example.documents");
		Robolectric.setupContentProvider(EngineActionsTest.Contacts.class, "com.android.contacts");
		// With data7 null and data10 empty, the engine's address reads country=Madrid, city=28013.
		EngineActionsTest.Contacts.hold(new Object[] { "Depot", "Calle Mayor 1", null, "Madrid", "28013", "", 2, "Work" });

		// trip.gpx maps to /sdcard/Download/trip.gpx and reaches the engine as a file URI.
		started.controller.newIntent(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse("content://com.example.documents/trip.gpx"), "application/gpx+xml"));
		assertTrue(StartedApp.printed().endsWith("natNewIntent file://sdcard/Download/trip.gpx\n"));
		// a provider with no file path behind its content URIs: the activity goes on
		Robolectric.setupContentProvider(EngineActionsTest.Contacts.class, "com.example.cloud");
		started.controller.newIntent(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse("content://com.example.cloud/trip.gpx"), "application/gpx+xml"));
		// A maps link is turned into a geo URI of its daddr.
		started.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=here&daddr=40.41,-3.70")));
		assertTrue(StartedApp.printed().endsWith("natNewIntent geo:40.41,-3.70\n"));
		started.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/7")));
		assertTrue(StartedApp.printed().endsWith(
				"natNewIntent geo:0,0?country=Madrid&city=28013&street=Calle Mayor 1&name=Depot&type=2&label=Work\n"));
		// A geo URI reaches the engine unchanged.
		started.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:40.41,-3.70?z=12")));
		assertTrue(StartedApp.printed().endsWith("natNewIntent geo:40.41,-3.70?z=12\n"));
	}

	/**
	 * Checks the last natSendEventMessage line, which must exist and end in a newline, or
	 * substring throws. Each part must sit between '{' or a space and ',' or '}', so level=40 does
	 * not match level=400.
	 */
	private static void assertEvent(String... parts) {
		String printed = StartedApp.printed();
		int start = printed.lastIndexOf("natSendEventMessage");
		String event = printed.substring(start, printed.indexOf('\n', start));
		for (String part : parts) {
			assertTrue(event, event.matches(".*[{ ]" + java.util.regex.Pattern.quote(part) + "[,}].*"));
		}
	}

	/**
	 * Two pointers with ids 0 and 1. obtain is given pointer count 2, precision 1, and zero for
	 * meta, button, device, edge, source and flags.
	 */
	private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
