/*
 * Version 7 settings step that converts the old position-based "searchweb" choice into an engine
 * id and stores it through setOpacity. The table of ids is chosen from the default locale,
 * checking the country first and then the language.
 */
package app.settings.upgrade;

import java.util.Locale;

import app.flags.KeyValueStore;
import app.flags.ReaderSettings;

public class SearchEngineUpgrade implements UpgradeStep {

  public final KeyValueStore prefs;
  public final ReaderSettings store;

  public SearchEngineUpgrade(KeyValueStore prefs, ReaderSettings store) {
    this.prefs = prefs;
    this.store = store;
  }

  @Override
  public void upgrade() {
    int searchIndex = prefs.getInt("searchweb", -1);
    if (searchIndex == -1) {
      // With the key absent, nothing is written and the current setting stays.
      return;
    }

    String country = Locale.getDefault().getCountry()
        .toUpperCase(Locale.ROOT);
    String lang = Locale.getDefault().getLanguage()
        .toUpperCase(Locale.ROOT);

    // Maps the old position-based choice to the new engine id, per region
    int[] searchList;
    // The country test comes first, so a locale with country CN and language RU uses the first
    // table.
    if ("CN".equalsIgnoreCase(country)) {
      searchList = new int[]{-999, -2, -1, -3, -4, -5, -6};
    } else if ("RU".equalsIgnoreCase(lang)) {
      searchList = new int[]{-999, -2, -1, -3, -7, -9, -10};
    } else {
      searchList = new int[]{-999, -2, -1, -3, -8, -9, -10};
    }

    // For example, index 4 gives -4 for CN, -7 for RU and -8 elsewhere, while index 0 gives -999
    // in every table; an index below 0 or at 7 or above writes nothing.
    if (searchIndex >= 0 && searchIndex < searchList.length) {
      int resultIndex = searchList[searchIndex];
      store.setOpacity(resultIndex);
    }
  }

  @Override
  public int getVersion() {
    return 7;
  }
}
