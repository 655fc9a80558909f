/*
 * Drives the browser activity through its lifecycle and uses Robolectric's connectivity shadow to
 * check that the browser fragment's network callback is registered while the activity is started
 * and gone once it is paused and stopped.
 */
package app.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import app.browser.ActionHost;
import mark.via.Shell;
import mark.viz.gp.R;

/** The browser listens for network changes while it is shown, and stops when it is not. */
@RunWith(RobolectricTestRunner.class)
public class NetworkObserverTest {

    @Test
    public void browserListensWhileStarted() {
        // setup() runs create, start and resume, so the activity is already started when the
        // callback list is first checked.
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class).setup();
        Shell shell = controller.get();
        shell.findViewById(R.id.id00c0).performClick();
        // Runs the work the click posted to the main looper before the browser fragment is looked
        // up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) shell.getSystemService(Context.CONNECTIVITY_SERVICE));

        assertTrue(cm.getNetworkCallbacks().contains(host.networkObserver));
        // A lost network reaches the browser, which reads the connection state again.
        ((ConnectivityManager.NetworkCallback) host.networkObserver).onLost(null);

        // Reaching the stopped state is what must unregister the callback, so the same instance is
        // looked for again.
        controller.pause().stop();
        assertFalse(cm.getNetworkCallbacks().contains(host.networkObserver));
    }
}
