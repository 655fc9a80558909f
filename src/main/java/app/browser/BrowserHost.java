/*
 * Declares the calls a browser screen exposes: access to and selection of TabController items,
 * item refresh and removal, filters, option lists, entries and buttons, opening a URL, sharing
 * text, posting work to the main thread, and the hosting activity and context. Only the contract
 * is declared here; implementations decide the behaviour.
 */
package app.browser;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.tabs2.TabController;
import app.tabs2.UrlSource;

import java.util.List;

public interface BrowserHost {

    int lookupIndex(int i);

    void refreshItem(UrlSource urlSource, int i, boolean reload);

    String currentTitle();

    boolean isLoaded(String str);

    void applyFilter(String[] strArr, String color);

    void selectTab(int i);

    List<TabController> getItems();

    TabController currentItem();

    void scrollToItem(int i);

    void removeItem(int i);

    void addEntry(String str, int i, View.OnClickListener listener);

    void showOptions(String str, List<String> list);

    void addButton(int i, int i2, View.OnClickListener listener);

    void openUrl(String url);

    void shareText(String text);

    void runOnMainThread(Runnable task);

    int getCount();

    FragmentActivity requireActivity();

    int selectedIndex();

    Context requireContext();
}
