/*
 * Version 10 settings step: reads the reading flags, turns on high contrast and prefer-local, and
 * writes the flags back with all other bits as getReadingFlags returned them.
 */
package app.settings.upgrade;

import app.flags.ReaderOptions;
import app.flags.ReaderSettings;

public class ReaderOptionsUpgrade implements UpgradeStep {

  public final ReaderSettings store;

  public ReaderOptionsUpgrade(ReaderSettings store) {
    this.store = store;
  }

  @Override
  public void upgrade() {
    ReaderOptions options = store.getReadingFlags();
    options.setHighContrast(true);
    options.setPreferLocal(true);
    store.setReadingFlags(options);
  }

  @Override
  public int getVersion() {
    return 10;
  }
}
