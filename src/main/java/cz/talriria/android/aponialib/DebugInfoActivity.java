/*
 * Shows a debug screen that, inside onCreate on the main thread, first copies mount configuration
 * files to the root of external storage and then builds a text report. The report holds device
 * identifiers, telephony details when a TelephonyManager is available, the Android id and, for
 * each external storage path from DataManager, its flash availability and id. The text is shown in
 * the TextView and also written to device_info.txt on external storage.
 */
package cz.talriria.android.aponialib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cz.talriria.android.aponialib.data.DataManager;
import cz.talriria.android.aponialib.data.mmc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Set;

public class DebugInfoActivity extends Activity
{
	private static final Log sLog = new Log(DebugInfoActivity.class.getSimpleName());

	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_info);

		mTextView = (TextView) findViewById(R.id.text);

		// The copies run before the report is built; each failed copy is only logged and the next
		// file is still tried.
		copyMountFiles();
		printDebugInfo();
	}

	private void copyMountFiles() {
		copyFileToExternalStorage("/system/etc/vold.fstab", "vold.fstab");
		copyFileToExternalStorage("/system/etc/vold.conf", "vold.conf");
		copyFileToExternalStorage("/proc/mounts", "proc_mounts");
	}

	/**
	 * Copies path to external storage under the name file, overwriting any existing copy, in 2 KB
	 * chunks.
	 */
	private void copyFileToExternalStorage(final String path, final String file) {
		try {
			final byte[] buffer = new byte[2*1024];
			int count = 0;

			// A missing source throws here and goes to the outer catch before any output file is
			// created.
			final InputStream in = new FileInputStream(path);
			OutputStream out = null;

			try {
				out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + file);
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}

				out.flush();
			} catch (Exception ex) {
				// Write errors land here; the finally block still closes both streams, and a
				// failing close goes to the outer catch.
				sLog.e("copy of " + path + " failed");
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}
		} catch (IOException ex) {
			sLog.e("copy of file " + path + " failed");
		}
	}

	private void printDebugInfo()
	{
		MainApplication application = MainApplication.getInstance();
		StringBuilder sb = new StringBuilder();

		DeviceInfo deviceInfo = new DeviceInfo(this);
		sb.append("IMEI: " + deviceInfo.getImei()).append("\n");
		sb.append("serial: " + deviceInfo.getHwSerial()).append("\n");

		Object telephony = getSystemService(Context.TELEPHONY_SERVICE);
		// The instanceof check alone already excludes null.
		if (telephony != null && telephony instanceof TelephonyManager)
		{
			sb.append("telephony: yes").append("\n");

			TelephonyManager tm = (TelephonyManager) telephony;
			sb.append(".deviceId: " + tm.getDeviceId()).append("\n");
			sb.append(".manufacturer: " + Build.MANUFACTURER).append("\n");
			sb.append(".deviceName: " + Build.DEVICE).append("\n");
			sb.append(".product " + Build.PRODUCT).append("\n");
			sb.append(".hardware " + Build.HARDWARE).append("\n");
			sb.append(".brand " + Build.BRAND).append("\n");

			sb.append(".line1Number: " + tm.getLine1Number()).append("\n");
			sb.append(".phoneType: " + getPhoneType(tm)).append("\n");
			sb.append(".networkType: " + getNetworkType(tm)).append("\n");
			sb.append(".subscriberId: " + tm.getSubscriberId()).append("\n");
		}
		else
		{
			sb.append("telephony: no").append("\n");
		}

		final String androidId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		sb.append("android id: " + androidId).append("\n");

		DataManager dataManager = application.getDataManager();
		// The data manager is loaded before its external storage paths are read.
		dataManager.load();
		Set<mmc> mmcs = dataManager.getExternalStoragePaths();
		for (mmc card : mmcs)
		{
			sb.append("mmc: ").append(card.toString()).append("\n");
			// FlashCard is queried separately for each card path.
			sb.append(".flash: ").append(FlashCard.isAvailable(card.getPath()) ? "yes" : "no").append("\n");
			sb.append(".flashId: ").append(FlashCard.getId(card.getPath())).append("\n");
		}

		mTextView.setText(sb);

		File file = new File(Environment.getExternalStorageDirectory(), "device_info.txt");
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try
		{
			fos = new FileOutputStream(file);
			// Written as UTF-8 regardless of the platform default charset.
			osw = new OutputStreamWriter(fos, "utf8");
			osw.write(sb.toString());
		}
		catch (IOException ex)
		{
			sLog.e("Failed to write info into file '" + file.getAbsolutePath() + "'.");
		}
		finally
		{
			if (osw != null)
			{
				try
				{
					osw.close();
				}
				catch (IOException ex)
				{
				}
			}
			// fos is closed separately because osw is null when the writer could not be
			// constructed.
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	/**
	 * Maps the three known phone types to names; any other code is returned as its decimal digits.
	 */
	private String getPhoneType(final TelephonyManager tm)
	{
		int phoneType = tm.getPhoneType();

		String type;
		switch (phoneType)
		{
			case TelephonyManager.PHONE_TYPE_CDMA:
				type = "CDMA";
				break;

			case TelephonyManager.PHONE_TYPE_GSM:
				type = "GSM";
				break;

			case TelephonyManager.PHONE_TYPE_NONE:
				type = "NONE";
				break;

			default:
				type = String.valueOf(phoneType);
		}
		return type;
	}

	/**
	 * Maps the listed network types to names; any code not listed, such as a newer type, is
	 * returned as its decimal digits.
	 */
	private String getNetworkType(final TelephonyManager tm)
	{
		int netType = tm.getNetworkType();

		String s;
		switch (netType)
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				s = "1xRTT";
				break;

			case TelephonyManager.NETWORK_TYPE_CDMA:
				s = "CDMA";
				break;

			case TelephonyManager.NETWORK_TYPE_EDGE:
				s = "EDGE";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				s = "EVDO_0";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				s = "EVDO_A";
				break;

			case TelephonyManager.NETWORK_TYPE_GPRS:
				s = "GPRS";
				break;

			case TelephonyManager.NETWORK_TYPE_HSDPA:
				s = "HSDPA";
				break;

			case TelephonyManager.NETWORK_TYPE_HSPA:
				s = "HSPA";
				break;

			case TelephonyManager.NETWORK_TYPE_HSUPA:
				s = "HSUPA";
				break;

			case TelephonyManager.NETWORK_TYPE_UMTS:
				s = "UMTS";
				break;

			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				s = "UNKNOWN";
				break;

			default:
				s = String.valueOf(netType);
		}
		return s;
	}
}
