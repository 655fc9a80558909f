/*
 * Version 9 settings step that rebuilds the layout flags from old boolean preferences. It starts
 * from ViewFlags.DEFAULT_FLAGS rather than the stored flags and overrides seven flags, one per
 * preference key. It then stores the object, replacing the previous layout flags as a whole.
 */
package app.settings.upgrade;

import app.flags.KeyValueStore;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;

public class ViewFlagsUpgrade implements UpgradeStep {

  public final KeyValueStore prefs;
  public final ReaderSettings store;

  public ViewFlagsUpgrade(KeyValueStore prefs, ReaderSettings store) {
    this.prefs = prefs;
    this.store = store;
  }

  @Override
  public void upgrade() {
    // Starting from defaults means any flag not listed below takes its default value, whatever was
    // stored before.
    ViewFlags flags = new ViewFlags(ViewFlags.DEFAULT_FLAGS);
    // The fallback here reads the visible flag, so a missing "hidestatus"
    // takes the default visible value.
    flags.setVisible(prefs.getBoolean("hidestatus", flags.isVisible()));
    flags.setFocusable(prefs.getBoolean("colormode", flags.isFocusable()));
    flags.setSticky(prefs.getBoolean("autovideobtn", flags.isSticky()));
    flags.setStrikeThrough(prefs.getBoolean("volume", flags.isStrikeThrough()));
    flags.setChecked(prefs.getBoolean("pulltorefresh", flags.isChecked()));
    flags.setHidden(prefs.getBoolean("backforwardgesture", flags.isHidden()));
    flags.setLocked(prefs.getBoolean("builtin", flags.isLocked()));
    // CompactUpgrade (version 11) and ReaderLockUpgrade (version 12) later read this object back
    // and change single flags in it.
    store.setLayoutFlags(flags);
  }

  @Override
  public int getVersion() {
    return 9;
  }
}
