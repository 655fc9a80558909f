/*
 * Turns the settings of a ProxyConfig into a WebView proxy override through ProxyController and
 * clears it again. Calls to startProxy and stopProxy have to alternate, because the started flag
 * makes a second start or a second stop return false without doing anything. The executor and
 * listener created on start are the ones passed back on stop. Edits to the config take effect only
 * after a stop and a new start.
 */
package k.a.z.proxy;

import android.annotation.SuppressLint;

import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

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
        return WebViewFeature.isFeatureSupported("PROXY_OVERRIDE");
    }

    public boolean isReverseBypassSupported() {
        return WebViewFeature.isFeatureSupported("PROXY_OVERRIDE_REVERSE_BYPASS");
    }

    @SuppressLint("RequiresFeature")
    public boolean startProxy() {
        if (!this.started && isProxyOverrideSupported() && config.hasProxyUrl()) {
            Timber.d("start proxy");

            // Requests go through the configured proxy, hostnames without a dot bypass it, and
            // addDirect adds a direct connection after the proxy rule.
            androidx.webkit.ProxyConfig.Builder builder = new androidx.webkit.ProxyConfig.Builder()
                    .addProxyRule(config.getProxyUrl())
                    .bypassSimpleHostnames()
                    .addDirect();

            // Reverse bypass makes the bypass list name the hosts that do use the proxy. It is
            // turned on only when the WebView supports it and the config also asks for it.
            if (isReverseBypassSupported() && config.isReverseBypassEnabled()) {
                builder.setReverseBypassEnabled(true);
            }
            Set<String> rules = config.getBypassRules();
            if (rules != null) {
                for (String rule : rules) {
                    builder.addBypassRule(rule);
                }
            }

            executor = Executors.newCachedThreadPool();
            proxyChangeListener = () -> Timber.d("webview proxy changed!");
            ProxyController.getInstance().setProxyOverride(builder.build(), executor, proxyChangeListener);

            this.started = true;

            return true;
        }
        return false;
    }

    public boolean stopProxy() {
        if (this.started && isProxyOverrideSupported()) {
            Timber.d("stop proxy");

            ProxyController.getInstance().clearProxyOverride(executor, proxyChangeListener);
            executor = null;
            proxyChangeListener = null;

            this.started = false;

            return true;
        }
        return false;
    }
}
