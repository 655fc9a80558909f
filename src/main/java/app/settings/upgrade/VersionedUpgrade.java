/*
 * Base for steps whose version number is passed to the constructor; subclasses supply upgrade().
 */
package app.settings.upgrade;

public abstract class VersionedUpgrade implements UpgradeStep {

  public final int version;

  public VersionedUpgrade(int version) {
    this.version = version;
  }

  @Override
  public int getVersion() {
    return this.version;
  }
}
