/* Stand-in for Google Play licensing (the License Verification Library is not served by any registry).
 * The callback a licence check reports to. */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
