/*
 * Callbacks for tab attach and detach, trimmed ranges, preload ranges and selection.
 */
package app.tabs2;

public interface TabEventListener {
    void onTabAttached(TabController tab, int position);
    void onTabDetached(TabController tab, int pos);
    void onTabsTrimmed(int fromIndex, int toIndex);
    void onPreloadRange(int from, int to, int activePos);
    void onTabSelected(int tabId);
}
