/*
 * Version 8 settings step: sets touch mode 3 in the reading flags, writes them back and logs the
 * resulting bits in binary.
 */
package app.settings.upgrade;

import app.flags.ReaderOptions;
import app.flags.ReaderSettings;

import timber.log.Timber;

public class WebFlagUpgrade implements UpgradeStep {
  public final ReaderSettings store;

  public WebFlagUpgrade(ReaderSettings store) {
    this.store = store;
  }

  @Override
  public void upgrade() {
    final ReaderOptions options = store.getReadingFlags();
    options.setTouchMode(3);
    store.setReadingFlags(options);
    Timber.d("upgrade web settings flag done, result: %s", Long.toBinaryString(options.getFlags()));
  }

  @Override
  public int getVersion() {
    return 8;
  }
}
