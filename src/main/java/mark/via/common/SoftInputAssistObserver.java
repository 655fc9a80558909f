/*
 * Ties a SoftKeyboardResizer to lifecycle events: its layout listener is registered on ON_RESUME,
 * unregistered on ON_PAUSE and released on ON_DESTROY. None of this happens until an instance is
 * added as an observer of a Lifecycle.
 */
package mark.via.common;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

import app.ui2.SoftKeyboardResizer;

import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class SoftInputAssistObserver extends SoftKeyboardResizer implements LifecycleEventObserver {

    /**
     * Constructor.
     *
     * @param activity the activity
     */
    public SoftInputAssistObserver(Activity activity) {
        super(activity);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Other events, such as ON_CREATE, ON_START or ON_STOP, match no case and are ignored.
        switch (event) {
            case ON_PAUSE:
                unregisterLayoutListener();
                break;
            case ON_RESUME:
                registerLayoutListener();
                break;
            case ON_DESTROY:
                release();
                break;
        }
    }
}
