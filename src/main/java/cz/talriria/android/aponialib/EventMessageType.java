/*
 * Lists the event kinds with the integer codes that EventMessage stores under "type". fromKeyEvent
 * maps a key action to its kind.
 */
package cz.talriria.android.aponialib;

import android.view.KeyEvent;

public enum EventMessageType {
	BOR_APP_PAUSE("pauseBorApp", 1),
	BOR_APP_RESUME("resumeBorApp", 2),
	BOR_APP_DESTROY("destroyBorApp", 3),
	CONFIG_UPDATE("configUpdate", 4),
	WINDOW_FOCUS_CHANGED("windowFocusChanged", 5),
	LOW_MEMORY("lowMemory", 6),
	SAVE_STATE("saveState", 7),
	RESTORE_STATE("restoreState", 8),
	SET_DISPLAY_METRICS("setDisplayMetrics", 9),
	VIEW_FOCUS_CHANGED("viewFocusChanged", 10),
	VIEW_SIZE_CHANGED("viewSizeChanged", 11),
	KEY_DOWN("keyDown", 12),
	KEY_UP("keyUp", 13),
	TOUCH_EVENT("touchEvent", 14),
	VIEW_KEY_DOWN("viewKeyDown", 15),
	VIEW_KEY_UP("viewKeyUp", 16),
	VIEW_TOUCH_EVENT("viewTouchEvent", 17),
	VIEW_TRACKBALL_EVENT("viewTrackballEvent", 18),
	LOCATION_CHANGED("locationChanged", 19),
	PROVIDER_DISABLED("providerDisabled", 20),
	PROVIDER_ENABLED("providerEnabled", 21),
	STATUS_CHANGED("statusChanged", 22),
	/**
	 * Codes run from 1 to 33, and 23 is not assigned to any constant, so they cannot be treated as
	 * ordinal positions.
	 */
	NETWORK_EVENT("networkEvent", 24),
	MEDIA_EVENT("mediaEvent", 25),
	SYSTEM_EVENT("systemEvent", 26),
	NMEA_RECEIVED("nmeaReceived", 27),
	GPS_STATUS("gpsStatus", 28),
	ORIENTATION_CHANGED("orientationChanged", 29),
	START_BOR_APP("startBorApp", 30),
	STOP_BOR_APP("stopBorApp", 31),
	PING("ping", 32),
	GEO_EVENT("geoEvent", 33),
	;
	
	private final int mCode;
	
	/**
	 * The name argument is not stored; the code is the only value each constant keeps.
	 */
	private EventMessageType(String name, int code) {
		mCode = code;
	}
	
	public int getCode() {
		return mCode;
	}
	
	/**
	 * Returns KEY_DOWN or KEY_UP by action, and null for any other action such as ACTION_MULTIPLE,
	 * so callers must handle null.
	 */
	public static EventMessageType fromKeyEvent(KeyEvent event) {
		EventMessageType result = null;
		switch(event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			result = EventMessageType.KEY_DOWN;
			break;
		case KeyEvent.ACTION_UP:
			result = EventMessageType.KEY_UP;
			break;
		}
		return result;
	}
}
