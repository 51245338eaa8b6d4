/*
 * Pairs each license id kind with an integer code and maps codes back to constants.
 */
package cz.talriria.android.aponialib;

import java.util.HashMap;
import java.util.Map;

public enum LicenseIdType {
	DEVICE(0),
	CARD(1),
	;
	
	private static Map<Integer, LicenseIdType> mCodeToType;

	private LicenseIdType(int code) {
		mCode = code;
	}
	
	public int getCode() {
		return mCode;
	}
	
	/**
	 * Builds the code map from values() on first call; a code with no constant, for example 2,
	 * returns null.
	 */
	public static LicenseIdType valueOf(int code) {
		if (mCodeToType == null) {
			mCodeToType = new HashMap<Integer, LicenseIdType>();
			for (LicenseIdType type: LicenseIdType.values()) {
				mCodeToType.put(type.getCode(), type);
			}
		}
		return mCodeToType.get(code);
	}
	
	private int mCode;
	
}
