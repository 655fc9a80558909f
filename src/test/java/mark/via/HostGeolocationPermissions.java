package mark.via;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in: under Robolectric there is no WebView provider, so the store of location grants
 * can't be had from it. The host WebView keeps no grants; the framework's own store class, whose
 * methods hold nothing, stands for it.
 */
@Implements(GeolocationPermissions.class)
public class HostGeolocationPermissions {

    /**
     * Static, so every getInstance call in one test run shares a single object.
     */
    private static GeolocationPermissions instance;

    @Implementation
    protected static GeolocationPermissions getInstance() {
        if (instance == null) {
            // Reflection reaches the framework's constructor, which the SDK does not expose.
            instance = ReflectionHelpers.callConstructor(GeolocationPermissions.class);
        }
        return instance;
    }
}
