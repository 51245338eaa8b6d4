/* Stand-in for the Android support library v4 (Maven Central has no version with this class).
 * Wraps the framework's fragment manager. */
package android.support.v4.app;

/**
 * Concrete here; the support library's FragmentManager is abstract.
 */
public class FragmentManager {

	final android.app.FragmentManager mManager;

	FragmentManager(android.app.FragmentManager manager) {
		mManager = manager;
	}
}
