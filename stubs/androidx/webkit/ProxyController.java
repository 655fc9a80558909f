// Stand-in for androidx.webkit (the code needs 1.12 APIs; the registry serves only 1.4.0):
// holds the WebView proxy override and tells the listener when it changes.
package androidx.webkit;

import java.util.concurrent.Executor;

public class ProxyController {
    private static final ProxyController INSTANCE = new ProxyController();
    private ProxyConfig override;

    public static ProxyController getInstance() {
        return INSTANCE;
    }

    /**
     * Only kept here; androidx.webkit applies it.
     */
    public synchronized void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
        override = config;
        executor.execute(listener);
    }

    public synchronized void clearProxyOverride(Executor executor, Runnable listener) {
        override = null;
        executor.execute(listener);
    }
}
