// Stand-in for androidx.webkit (the code needs 1.12 APIs; the registry serves only 1.4.0).
// A feature counts as supported when the platform WebSettings itself offers it; the proxy
// override is this stand-in's own ProxyController.
package androidx.webkit;

import android.os.Build;

public class WebViewFeature {
    private WebViewFeature() {
    }

    /**
     * Two features only; androidx.webkit queries WebView.
     */
    public static boolean isFeatureSupported(String feature) {
        return "FORCE_DARK".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || "PROXY_OVERRIDE".equals(feature);
    }
}
