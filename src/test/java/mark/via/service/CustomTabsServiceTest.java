/*
 * Checks the Custom Tabs service from both sides. The package manager must resolve exactly one
 * service for the connection action in this package, namely CustomTabsConnectionService. A bound
 * instance must answer warmup and newSession with true. The callback given to newSession does
 * nothing; it only gives the session a client.
 */
package mark.via.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The manifest offers the Custom Tabs service; a client binds it, warms it up and opens a session. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabsServiceTest {

    @Test
    public void clientBindsWarmsUpAndOpensASession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so other apps that offer the action do not
        // count.
        Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        // A count of exactly one also rules out a second service declared for the same action.
        assertEquals(1, services.size());
        assertEquals(CustomTabsConnectionService.class.getName(), services.get(0).serviceInfo.name);

        CustomTabsConnectionService service = Robolectric.setupService(CustomTabsConnectionService.class);
        // onBind's IBinder is wrapped with the AIDL Stub's asInterface, as a client does after
        // binding; within one process this yields the local service object.
        ICustomTabsService binder = ICustomTabsService.Stub.asInterface(service.onBind(intent));
        // The 0 is the flags argument.
        assertTrue(binder.warmup(0));
        assertTrue(binder.newSession(new ICustomTabsCallback.Stub() {
            @Override
            public void onNavigationEvent(int navigationEvent, android.os.Bundle extras) {
            }

            @Override
            public void extraCallback(String callbackName, android.os.Bundle args) {
            }

            @Override
            public void onMessageChannelReady(android.os.Bundle extras) {
            }

            @Override
            public void onPostMessage(String message, android.os.Bundle extras) {
            }

            @Override
            public void onRelationshipValidationResult(int relation, android.net.Uri requestedOrigin, boolean result, android.os.Bundle extras) {
            }

            @Override
            public android.os.Bundle extraCallbackWithResult(String callbackName, android.os.Bundle args) {
                // Returns null, so no extra callback result is offered.
                return null;
            }
        }));
    }
}
