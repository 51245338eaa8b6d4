/*
 * Keeps listeners through weak references and hands each activity result to them in registration
 * order until one of them returns true. A listener that is only reachable from here can be garbage
 * collected, and its cleared entry is then skipped during dispatch.
 */
package cz.talriria.android.aponialib;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ActivityResultSubject {
    private Collection<WeakReference<ActivityResultListener>> mActivityResultListeners = new ArrayList<>();

    /**
     * Duplicates are not checked, so registering the same listener twice adds two entries, and one
     * unregister call removes only the first.
     */
    public void registerListener(final ActivityResultListener listener) {
        mActivityResultListeners.add(new WeakReference<>(listener));
    }

    public boolean unregisterListener(final ActivityResultListener listener) {
        for (Iterator<WeakReference<ActivityResultListener>> it = mActivityResultListeners.iterator(); it.hasNext(); ) {
            final WeakReference<ActivityResultListener> listenerWeakReference = it.next();
            // Cleared references found before the match are pruned along the way; those after the
            // match stay in the list.
            if (listenerWeakReference.get() == null) {
                it.remove();
                continue;
            }
            if (listenerWeakReference.get() == listener) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public boolean notifyActivityResult(final int requestCode, final int resultCode, final Intent data) {
        for (WeakReference<ActivityResultListener> listenerWeakReference : mActivityResultListeners) {
            if (listenerWeakReference.get() != null) {
                // The first listener that returns true ends dispatch, so later listeners never see
                // this result.
                if (listenerWeakReference.get().onActivityResult(requestCode, resultCode, data))
                    return true;
            }
        }
        return false;
    }
}
