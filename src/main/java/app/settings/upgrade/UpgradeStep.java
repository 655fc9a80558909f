package app.settings.upgrade;

/**
 * This step will handle the data migration
 */
public interface UpgradeStep {

  /**
   * Runs the migration against the current stored settings.
   */
  void upgrade();

  int getVersion();
}
