/* Stand-in for the Android support library v4 (Maven Central has no version with this class).
 * Shows the framework's DialogFragment through the wrapped fragment manager. */
package android.support.v4.app;

/**
 * Unlike the support library, this extends the framework's DialogFragment.
 */
public class DialogFragment extends android.app.DialogFragment {

	public void show(FragmentManager manager, String tag) {
		show(manager.mManager, tag);
	}
}
