/*
 * Assigns a ProxyManager to a ProxySettingsFragment's proxyManager field through one static
 * helper.
 */
package app.ui.settings;

import k.a.z.proxy.ProxyManager;

public final class ValueBinder {
    public static void bind(ProxySettingsFragment fragment, ProxyManager proxyManager) {
        fragment.proxyManager = proxyManager;
    }
}
