/*
 * Static wrappers that pass a path unchanged to native counterparts with the Nat suffix and return
 * their results: availability, card-number availability and an id string.
 */
package cz.talriria.android.aponialib;

public class FlashCard {
	public static boolean isAvailable(String path) {
		return isAvailableNat(path);
	}
	public static boolean isCardNumberAvailable(String path) {
		return isCardNumberAvailableNat(path);
	}
	public static String getId(String path) {
		return getIdNat(path);
	}
	
	private static final native boolean isAvailableNat(String path);
	private static final native boolean isCardNumberAvailableNat(String path);
	private static final native String getIdNat(String path);
}
