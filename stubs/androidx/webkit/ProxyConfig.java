// Stand-in for androidx.webkit (the code needs 1.12 APIs; the registry serves only 1.4.0):
// the proxy rules a WebView proxy override is made of.
package androidx.webkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library class, this one has no getters, so the rules it holds cannot be read back.
 */
public final class ProxyConfig {
    private final List<String> proxyRules;
    private final List<String> bypassRules;
    private final boolean reverseBypass;

    private ProxyConfig(Builder b) {
        proxyRules = new ArrayList<>(b.proxyRules);
        bypassRules = new ArrayList<>(b.bypassRules);
        reverseBypass = b.reverseBypass;
    }

    public static final class Builder {
        private final List<String> proxyRules = new ArrayList<>();
        private final List<String> bypassRules = new ArrayList<>();
        private boolean reverseBypass;

        public Builder addProxyRule(String proxyUrl) {
            proxyRules.add(proxyUrl);
            return this;
        }

        public Builder addDirect() {
            proxyRules.add("direct://");
            return this;
        }

        public Builder addBypassRule(String rule) {
            bypassRules.add(rule);
            return this;
        }

        public Builder bypassSimpleHostnames() {
            bypassRules.add("<local>");
            return this;
        }

        public Builder setReverseBypassEnabled(boolean enabled) {
            reverseBypass = enabled;
            return this;
        }

        public ProxyConfig build() {
            return new ProxyConfig(this);
        }
    }
}
