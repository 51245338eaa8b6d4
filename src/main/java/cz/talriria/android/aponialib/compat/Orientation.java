/*
 * Helpers for screen orientation codes that use the same values as Android's ActivityInfo screen
 * orientation constants. Before API level 9, which lacks the reverse orientations, they fall back
 * to plain landscape or portrait.
 */
package cz.talriria.android.aponialib.compat;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public final class Orientation {
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
	public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
	public static final int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9;
	public static final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8;
	
	public static final boolean isReverseSupported() {
		return Build.VERSION.SDK_INT >= 9;
	}
	
	/**
	 * Below API 9, reverse landscape maps to landscape and reverse portrait to portrait. All other
	 * values pass through unchanged.
	 */
	public static final int getSupportedOrientation(int orientation) {
		int result = orientation;
		
		if (!isReverseSupported()) {
			switch (orientation) {
				case SCREEN_ORIENTATION_REVERSE_LANDSCAPE: 
					result = SCREEN_ORIENTATION_LANDSCAPE; 			
					break;
					
				case SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					result = SCREEN_ORIENTATION_PORTRAIT;
					break;
			}//end switch
		}//end if
		
		return result;
	}//end getSupportedOrientation
	
	public static final int getCurrentOrientation(Context context) {
		// Any configuration other than portrait or landscape, such as undefined, yields 0, the
		// landscape code.
		int result = 0;
		int configuration = context.getResources().getConfiguration().orientation;
		
		switch (configuration) {
			case Configuration.ORIENTATION_PORTRAIT: 	result = SCREEN_ORIENTATION_PORTRAIT; break;
			case Configuration.ORIENTATION_LANDSCAPE:	result = SCREEN_ORIENTATION_LANDSCAPE; break;
		}
		
		return result;
	}//end getCurrentOrientation
	
	/**
	 * Steps through the cycle landscape, portrait, reverse landscape, reverse portrait and back to
	 * landscape; for example, portrait (1) gives reverse landscape (8). Any code outside these
	 * four throws IllegalArgumentException.
	 */
	public static final int rotateOrientation(int orientation) {
		int result;
		
		switch (orientation) {
			case SCREEN_ORIENTATION_LANDSCAPE: 
				result = SCREEN_ORIENTATION_PORTRAIT; 
				break;
			case SCREEN_ORIENTATION_PORTRAIT:
				result = SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case SCREEN_ORIENTATION_REVERSE_LANDSCAPE: 
				result = SCREEN_ORIENTATION_REVERSE_PORTRAIT; 
				break;
			case SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				result = SCREEN_ORIENTATION_LANDSCAPE;
				break;
			default: 
				throw new IllegalArgumentException("Not known orientation " + orientation + ".");
		}//end switch
		
		return result;
	}//end rotateOrientation
}//end class Orientation
