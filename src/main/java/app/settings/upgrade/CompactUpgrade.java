/*
 * Version 11 settings step: reads the layout flags, sets the compact flag to true when either
 * AppChannels check passes and to false otherwise, then writes the flags back.
 */
package app.settings.upgrade;

import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import app.util2.AppChannels;
import app.util2.AppChannels;

public class CompactUpgrade implements UpgradeStep {

  public final ReaderSettings store;

  public CompactUpgrade(ReaderSettings store) {
    this.store = store;
  }

  @Override
  public void upgrade() {
    ViewFlags flags = store.getLayoutFlags();
    flags.setCompact(AppChannels.isFeatureEnabled() || AppChannels.isAvailable());
    store.setLayoutFlags(flags);
  }

  @Override
  public int getVersion() {
    return 11;
  }
}
