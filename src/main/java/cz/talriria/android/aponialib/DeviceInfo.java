/*
 * Reads device identifiers: the hardware serial from the platform Build class, and the IMEI
 * through the telephony service of the Context given to the constructor. Each getter first checks
 * a DEBUG-section switch read from Ini. When that switch is off, or when any caught failure
 * occurs, the getter logs and returns null instead of throwing. getImei relies on
 * getTelephonyManager, whose three checked exceptions tell apart a missing service, an unexpected
 * service type and a device without a phone.
 */
package cz.talriria.android.aponialib;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

public class DeviceInfo {
	private static final String SERIAL_FIELD_NAME = "SERIAL";
	private static final String SERIAL_CLASS_AND_FIELD_NAME = Build.class.getCanonicalName() + '.' + SERIAL_FIELD_NAME;

	private static final Log sLog = new Log(DeviceInfo.class.getSimpleName());

	public String getHwSerial() {
		if (!isHwSerialEnabled()) {
			sLog.w("Hardware serial number has been disabled.");
			return null;
		}
		// Build.SERIAL exists only from API level 9, so older platforms get null without
		// attempting the lookup.
		if (Build.VERSION.SDK_INT < 9) {
			return null;
		}
		String serial = null;
		try {
			// The field is looked up by name at run time; for a static field the argument to get
			// is ignored, so passing Build.class acts like passing null.
			Field field = Build.class.getField(SERIAL_FIELD_NAME);
			serial = (String) field.get(Build.class);
		} catch (SecurityException ex) {
			sLog.e("permission denied for " + SERIAL_CLASS_AND_FIELD_NAME + '.');
		} catch (NoSuchFieldException e) {
			sLog.e(SERIAL_CLASS_AND_FIELD_NAME + " does not exists.");
		} catch (IllegalArgumentException e) {
			sLog.e("invalid instance for " + SERIAL_CLASS_AND_FIELD_NAME + '.');
		} catch (IllegalAccessException e) {
			sLog.e(SERIAL_CLASS_AND_FIELD_NAME + " is not accessible.");
		}
		// Still null when any of the caught exceptions occurred.
		return serial;
	}

	private String androidId = null;

	/**
	 * IMEI is available on devices with an integrated phone only;
	 * devices without one return null.
	 */
	public String getImei() {
		if (!isImeiEnabled()) {
			sLog.w("IMEI number has been disabled.");
			return null;
		}
		try {
			TelephonyManager mgr = getTelephonyManager();
			String imei = mgr.getDeviceId();
			sLog.i("DeviceId: " + imei + " Phone Type: " + mgr.getPhoneType());
			return imei;
		} catch (NoTelephonyService e) {
			sLog.e("TELEPHONY_SERVICE unreachable - cannot obtain IMEI");
			return null;
		} catch (IncomaptibleTelephonyService e) {
			sLog.e("TelephonyManager unreachable - cannot obtain IMEI");
			return null;
		} catch (InvalidPhoneType e) {
			sLog.e("Device does not have integrated phone, not trying to read IMEI");
			return null;
		}
	}

	protected boolean isHwSerialEnabled() {
		Boolean enabled = Ini.getBoolean(Ini.SECTION_DEBUG, Ini.KEY_HW_SERIAL_NUMBER_ENABLED);
		// A key missing from the configuration (null) counts as enabled; only an explicit false
		// turns the lookup off.
		return enabled == null || enabled.equals(true);
	}

	protected boolean isImeiEnabled() {
		Boolean enabled = Ini.getBoolean(Ini.SECTION_DEBUG, Ini.KEY_IMEI_ENABLED);
		return enabled == null || enabled.equals(true);
	}

	protected static class NoTelephonyService extends Exception{
	}

	protected static class IncomaptibleTelephonyService extends Exception{
	}

	protected static class InvalidPhoneType extends Exception {
	}

	/**
	 * Checks run in order: no service, then wrong service type, then no phone radio; a manager is
	 * returned only when all three pass.
	 */
	protected TelephonyManager getTelephonyManager() throws NoTelephonyService, IncomaptibleTelephonyService, InvalidPhoneType {
		Object o = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (o == null)
			throw new NoTelephonyService();
		if (!(o instanceof TelephonyManager))
			throw new IncomaptibleTelephonyService();
		TelephonyManager mgr = (TelephonyManager) o;
		if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			// The device id is kept in androidId before the exception reports that there is no
			// phone.
			androidId = mgr.getDeviceId();
			throw new InvalidPhoneType();
		}
		return mgr;
	}

	private final Context mContext;

	public DeviceInfo(Context context) {
		mContext = context;
	}
	
}
