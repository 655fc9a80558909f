/*
 * Static setter that gives a ClosedTabsFragment its TabStore.
 */
package app.browser;

import app.tabs3.TabStore;

public final class TabListBinder {
   public static void setTabRepository(ClosedTabsFragment fragment, TabStore tabRepository) {
      fragment.tabRepository = tabRepository;
   }
}
