/*
 * Covers code scanning with the static Config.SCANNING_CODES switch on. Barcodes sent as a scanner
 * broadcast and NFC text records sent as intents are expected to reach the engine, which shows up
 * as natOnScanCode lines in StartedApp.printed(). scanningOn sets up the device and must run
 * before the app is launched. Because the switch is static, the @After method turns it off again
 * so other tests start without scanning.
 */
package cz.talriria.android.aponialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import cz.talriria.android.aponialib.util.Config;
import cz.talriria.bor3.StartedApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

	@After
	public void scanningOff() {
		Config.SCANNING_CODES = false;
	}

	@Test
	public void nfcTextRecordsAndBarcodesReachTheEngineWhenScanningIsOn() throws Exception {
		StartedApp app = new StartedApp();
		NfcAdapter adapter = scanningOn(app, true);
		app.launch();
		// After launch, the activity is expected to hold NFC foreground dispatch.
		assertEquals(app.activity, shadowOf(adapter).getEnabledActivity());

		// The scanner payload is the code as GB2312 bytes under the SCAN_DATA extra. The engine
		// should receive it as the same text.
		app.app.sendBroadcast(new Intent("android.intent.action.GET_SCANDATA")
				.putExtra("android.intent.extra.SCAN_DATA", "8412345678905".getBytes("GB2312")));
		StartedApp.idle();
		assertTrue(StartedApp.printed().endsWith("natOnScanCode 8412345678905\n"));

		// Android fills in the dispatch intent and hands it to the single-top activity it names
		NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "PALLET-7"));
		// The pending intent registered for dispatch must name the running activity. The delivered
		// intent is then passed to onNewIntent by hand.
		shadowOf(adapter).getIntent().send(app.app, 0, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { tag }));
		Intent delivered = shadowOf(app.app).getNextStartedActivity();
		assertEquals(app.activity.getComponentName(), delivered.getComponent());
		app.activity.onNewIntent(delivered);
		assertTrue(StartedApp.printed().endsWith("natOnScanCode PALLET-7\n"));

		// Pausing is expected to release foreground dispatch for the same activity.
		app.controller.pause();
		assertEquals(app.activity, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void aTagThatStartsTheAppIsProcessedOnce() throws Exception {
		StartedApp app = new StartedApp();
		scanningOn(app, true);
		NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "PALLET-7"));
		// The tag arrives in the launch intent. A later pause and resume must not process it
		// again, so splitting the output on its line must give exactly two parts, which means one
		// occurrence.
		app.launch(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { tag })).createSurface();
		app.controller.pause().resume();
		assertEquals(2, StartedApp.printed().split("natOnScanCode PALLET-7\n", -1).length);
	}

	@Test
	public void nfcSwitchedOnAfterTheStartLeavesPauseAndResumeWorking() throws Exception {
		StartedApp app = new StartedApp();
		NfcAdapter adapter = scanningOn(app, false);
		app.launch();
		// NFC is turned on only after launch. Pause and resume must still succeed, and the scanner
		// broadcast must still reach the engine afterwards.
		shadowOf(adapter).setEnabled(true);
		app.controller.pause().resume();
		app.app.sendBroadcast(new Intent("android.intent.action.GET_SCANDATA")
				.putExtra("android.intent.extra.SCAN_DATA", "8412345678905".getBytes("GB2312")));
		StartedApp.idle();
		assertTrue(StartedApp.printed().endsWith("natOnScanCode 8412345678905\n"));
	}

	/** A device with NFC, on or off, and the app's scanning switched on. */
	private static NfcAdapter scanningOn(StartedApp app, boolean nfcEnabled) {
		// mkdirs has to return true, so the data directory must not exist before the test.
		assertTrue(app.dataDirectory().mkdirs());
		shadowOf(app.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app.app);
		shadowOf(adapter).setEnabled(nfcEnabled);
		Config.SCANNING_CODES = true;
		return adapter;
	}
}
