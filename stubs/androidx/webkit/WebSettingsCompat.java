// Stand-in for androidx.webkit (the code needs 1.12 APIs; the registry serves only 1.4.0).
// Dark mode goes to the platform WebSettings; the other values are kept per WebSettings.
package androidx.webkit;

import android.webkit.WebSettings;

import java.util.Map;
import java.util.WeakHashMap;

public class WebSettingsCompat {
    private static final Map<WebSettings, UserAgentMetadata> METADATA = new WeakHashMap<>();
    private static final Map<WebSettings, Integer> WEB_AUTHENTICATION = new WeakHashMap<>();

    private WebSettingsCompat() {
    }

    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        settings.setForceDark(forceDarkMode);
    }

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        settings.setAlgorithmicDarkeningAllowed(allow);
    }

    public static synchronized void setWebAuthenticationSupport(WebSettings settings, int support) {
        WEB_AUTHENTICATION.put(settings, support);
    }

    /**
     * Only stored, never sent by the WebView as in the library; unset settings give an empty
     * default, not the WebView's own hints.
     */
    public static synchronized UserAgentMetadata getUserAgentMetadata(WebSettings settings) {
        UserAgentMetadata metadata = METADATA.get(settings);
        return metadata != null ? metadata : new UserAgentMetadata.Builder().build();
    }

    public static synchronized void setUserAgentMetadata(WebSettings settings, UserAgentMetadata metadata) {
        METADATA.put(settings, metadata);
    }
}
