/* Stand-in for the Android support library v4 (Maven Central has no version with this class). */
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

	public static File[] getExternalFilesDirs(Context context, String type) {
		return context.getExternalFilesDirs(type);
	}
}
