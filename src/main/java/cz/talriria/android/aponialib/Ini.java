/*
 * Reads Boolean settings by section and key through a native method; DeviceInfo treats a null
 * result as the switch being on.
 */
package cz.talriria.android.aponialib;

public class Ini {

	public static final String SECTION_DEBUG = "DEBUG";
	public static final String KEY_HW_SERIAL_NUMBER_ENABLED = "HwSerialNumberEnabled";
	public static final String KEY_IMEI_ENABLED = "ImeiEnabled";

	public static Boolean getBoolean(String section, String key) {
		return getBooleanNat(section, key);
	}

	private static final native Boolean getBooleanNat(String section, String key);
}
