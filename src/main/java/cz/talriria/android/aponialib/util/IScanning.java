/*
 * Contract for an activity-bound scanner that follows its lifecycle and handles the intents it
 * recognises as scans.
 */
package cz.talriria.android.aponialib.util;

import android.app.Activity;
import android.content.Intent;

public interface IScanning
{
    void onCreate(Activity parentActivity);
    void onResume();
    void onPause();
    boolean isScannedIntent(Intent intent);
    void process(Intent intent);
}
