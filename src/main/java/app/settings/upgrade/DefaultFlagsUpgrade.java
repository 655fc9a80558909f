package app.settings.upgrade;

import app.flags.ThemeChecker;

/**
 * Has no data to move; it only forces a theme refresh and reload.
 */
public class DefaultFlagsUpgrade implements UpgradeStep {

  @Override
  public void upgrade() {
    ThemeChecker.getInstance().setRefreshPending(true)
        .setReloadPending(true);
  }

  @Override
  public int getVersion() {
    return 4;
  }
}
