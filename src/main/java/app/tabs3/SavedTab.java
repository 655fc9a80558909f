/*
 * Wraps a Bundle-based tab state from the parent class with the id of the TabEntry it belongs to.
 */
package app.tabs3;

import android.os.Bundle;


public class SavedTab extends app.tabs2.TabSnapshot {
    public final String tabId;

    /**
     * A null bundle throws NullPointerException at once, before the parent constructor sees it.
     */
    public static SavedTab ofBundle(String tabId, Bundle bundle) {
        if (bundle == null)
            throw new NullPointerException("bundle == null");
        return new SavedTab(tabId, bundle);
    }

    public static SavedTab create(String tabId, String url, String title) {
        // Uses the same "URL" and "TITLE" keys that TabRestorer.parseTab writes.
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putString("TITLE", title);
        return new SavedTab(tabId, bundle);
    }

    public SavedTab(String tabId, Bundle bundle) {
        super(bundle);
        this.tabId = tabId;
    }

    public String getTabId() {
        return tabId;
    }
}
