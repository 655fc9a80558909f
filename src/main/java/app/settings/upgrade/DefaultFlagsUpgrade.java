/*
 * Version 4 settings step that turns on the sans-serif and monospace flags in the shared
 * OptionFlags instance.
 */
package app.settings.upgrade;

import app.flags.OptionFlags;

public class DefaultFlagsUpgrade implements UpgradeStep {

  @Override
  public void upgrade() {
    OptionFlags.getInstance().setSansSerif(true)
        .setMonospace(true);
  }

  @Override
  public int getVersion() {
    return 4;
  }
}
