/*
 * Sets the fragment's public fileStore field to the given FilterEngine.
 */
package app.filters;

import app.filter.FilterEngine;

public final class CustomFiltersFragmentInjector {
   public static void setPrefs(CustomFiltersFragment fragment, FilterEngine fileStore) {
      fragment.fileStore = fileStore;
   }
}
