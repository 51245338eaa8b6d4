/*
 * Calls android.os.StrictMode.enableDefaults through reflection, so it can run where that class is
 * absent. The class and method are looked up once in the static initializer. If either lookup
 * fails, mClass stays null and enableDefaults only logs that StrictMode is unsupported.
 */
package cz.talriria.android.aponialib.compat;

import cz.talriria.android.aponialib.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StrictMode {
	private static final Log log = new Log(StrictMode.class.getSimpleName());
	private static Class<?> mClass;
	private static Method mMethodEnableDefaults;
	
	static {
		try {
			mClass = Class.forName("android.os.StrictMode");
		}
		catch (ClassNotFoundException e) {
			mClass = null;
		}
		
		if (mClass != null) {
			try {
				mMethodEnableDefaults = mClass.getMethod("enableDefaults");
			}
			catch (SecurityException | NoSuchMethodException e) {
				// Clearing mClass as well sends enableDefaults to the unsupported branch instead
				// of invoking a null method.
				mMethodEnableDefaults = null;
				mClass = null;
			}
		}
	}//end static
	
	public static void enableDefaults() {
		if (mClass != null) {
			try {
				// The method is static, so the receiver is null. A failed invocation is logged as
				// a warning and returns before the success message.
				mMethodEnableDefaults.invoke(null);
			}
			catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
				log.w("Failed to invoke method.");
				return;
			}
			
			log.d("StrictMode enabled.");
		}//end if
		else {
			log.d("StrictMode is not supported.");
		}//end else
	}//end enableDefaults
}//end class StrictMode
