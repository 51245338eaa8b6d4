/* Stand-in for Google Play licensing (the License Verification Library is not served by any registry).
 * A licence server's client that never grants: this product switches Play licensing off
 * (Config.GOOGLE_PLAY_LICENSING) and only declares the type. */
package com.google.android.vending.licensing;

public class LicenseChecker {
}
