/*
 * Version 12 settings step. It sets the clip flag in the layout flags when either of the first two
 * AppChannels checks passes and the third check does not, then writes the flags back. It also adds
 * bit 0x20 to the max-lines value whenever bit 0x8 is present.
 */
package app.settings.upgrade;

import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import app.util2.AppChannels;
import app.util2.AppChannels;

public class ReaderLockUpgrade implements UpgradeStep {

  public final ReaderSettings store;

  public ReaderLockUpgrade(ReaderSettings store) {
    this.store = store;
  }

  @Override
  public void upgrade() {
    ViewFlags flags = store.getLayoutFlags();
    flags.setClipEnabled((AppChannels.isFeatureEnabled() || AppChannels.isAvailable()) && !AppChannels.isHuawei());
    store.setLayoutFlags(flags);

    // If bit 0x8 is set, also set bit 0x20
    int maxLines = store.getMaxLines();
    // For example, 0x0C (12) becomes 0x2C (44) and 0x04 stays unchanged; running the step twice
    // gives the same result.
    if ((maxLines & 8) != 0) {
      store.setMaxLines(maxLines | 0x20);
    }
  }

  @Override
  public int getVersion() {
    return 12;
  }
}
