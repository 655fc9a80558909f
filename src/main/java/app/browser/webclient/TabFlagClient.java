/*
 * Keeps three per-tab flag bits (1, 2 and 4) in tabFlags, keyed by tab id, and fills them from
 * PageLoadListener.isFlagEnabled as a load starts and progresses. Bit 1 is queried below 50
 * percent progress and bit 2 from 50 to 99, each only while unset. On finish, all three bits take
 * the internal-URL result before bit 1 is asked again.
 */
package app.browser.webclient;

import android.graphics.Bitmap;

import app.pages.PackageUtils;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

import java.util.HashMap;
import java.util.Map;

public class TabFlagClient extends ChromeClientDelegate {
    public final Map<Integer, Integer> tabFlags = new HashMap<>();
    public final PageLoadNotifier.PageLoadListener listener;

    public TabFlagClient(PageLoadNotifier.PageLoadListener listener) {
        this.listener = listener;
    }

    public final boolean isFlagUnset(FastScrollWebView view, int flag) {
        if (view == null) return true;
        Integer flags = tabFlags.get(view.getTabId());
        // True unless every bit of flag is set; a tab without an entry, or a null view, counts as
        // unset.
        return flags == null || (flags & flag) != flag;
    }

    public final void setTabFlag(FastScrollWebView view, int flag, boolean value) {
        if (view == null) return;
        Integer flags = tabFlags.get(view.getTabId());
        int current = flags == null ? 0 : flags;
        int updated = value ? current | flag : current & (~flag);
        // A tab whose bits all clear is removed, so tabFlags holds only tabs with some bit set;
        // for example, flags 3 with bit 1 cleared becomes 2 and stays stored.
        if (updated == 0) {
            if (flags != null) tabFlags.remove(view.getTabId());
        } else {
            tabFlags.put(view.getTabId(), updated);
        }
    }

    @Override
    public void onPageStarted(FastScrollWebView view, String url) {
        if (isFlagUnset(view, 1)) {
            setTabFlag(view, 1, listener.isFlagEnabled(view, 1));
        }
        if (isFlagUnset(view, 2)) {
            setTabFlag(view, 2, listener.isFlagEnabled(view, 2));
        }
        if (isFlagUnset(view, 4)) {
            setTabFlag(view, 4, listener.isFlagEnabled(view, 4));
        }
    }

    @Override
    public void onPageFinished(FastScrollWebView view, String url, Bitmap favicon) {
        // 7 is 1 | 2 | 4, so all three bits are set or cleared at once.
        setTabFlag(view, 7, PackageUtils.isInternalUrl(view.getContext(), url));
        if (url == null || url.isEmpty()) return;
        if ((url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".user.js")) {
            listener.onUserScriptFound(url);
        }
        setTabFlag(view, 1, listener.isFlagEnabled(view, 1));
    }

    @Override
    public void onLoadProgressChanged(FastScrollWebView view, int newProgress) {
        if (newProgress < 50 && isFlagUnset(view, 1)) {
            setTabFlag(view, 1, listener.isFlagEnabled(view, 1));
        }
        if (newProgress >= 50 && newProgress < 100 && isFlagUnset(view, 2)) {
            setTabFlag(view, 2, listener.isFlagEnabled(view, 2));
        }
    }
}
