package k.a.z.proxy;

import android.annotation.SuppressLint;

import c.r.b_2;
import c.r.c_2;
import c.r.g_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import o.a.a;

/**
 * Applies a {@link ProxyConfig} as the WebView proxy override.
 */
public class ProxyManager {
    public final ProxyConfig config;
    public boolean started;
    public Executor executor;
    public Runnable proxyChangeListener;

    public ProxyManager(ProxyConfig config) {
        this.config = config;
    }

    public ProxyConfig getConfig() { return config; }

    public boolean isProxyOverrideSupported() {
        return g_2.a("PROXY_OVERRIDE");
    }

    public boolean isReverseBypassSupported() {
        return g_2.a("PROXY_OVERRIDE_REVERSE_BYPASS");
    }

    @SuppressLint("RequiresFeature")
    public boolean startProxy() {
        // Does nothing and returns false when already started, when the platform lacks proxy
        // override, or when no proxy URL is set; a second call never registers a second override.
        if (!this.started && isProxyOverrideSupported() && config.hasProxyUrl()) {
            a.a("start proxy");

            b_2.a builder = new b_2.a()
                    .d(config.getProxyUrl())
                    .g()
                    .b();

            if (isReverseBypassSupported() && config.isReverseBypassEnabled()) {
                builder.j(true);
            }
            Set<String> rules = config.getBypassRules();
            if (rules != null) {
                for (String rule : rules) {
                    builder.a(rule);
                }
            }

            // The executor and listener are kept so stopProxy can pass the same pair when clearing
            // the override.
            executor = Executors.newCachedThreadPool();
            proxyChangeListener = () -> a.a("webview proxy changed!");
            c_2.b().c(builder.e(), executor, proxyChangeListener);

            // Set only after the override call returns, so a throw there leaves the manager
            // stopped.
            this.started = true;

            return true;
        }
        return false;
    }

    public boolean stopProxy() {
        // Returns false without touching anything when the proxy was never started.
        if (this.started && isProxyOverrideSupported()) {
            a.a("stop proxy");

            c_2.b().a(executor, proxyChangeListener);
            executor = null;
            proxyChangeListener = null;

            this.started = false;

            return true;
        }
        return false;
    }
}
