/* Stand-in for the Android support library v4 (Maven Central has no version with this class).
 * Only the members the app calls; the work is done by the framework's fragment manager. */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}
}
