/*
 * Contract for receiving activity results; returning true claims the result and stops further
 * dispatch.
 */
package cz.talriria.android.aponialib;

import android.content.Intent;

import java.util.EventListener;

public interface ActivityResultListener extends EventListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
