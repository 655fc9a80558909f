/*
 * Version 2 settings step that moves old homepage customization preferences into four style
 * objects. It stops if any of four newer preference keys already exists. Otherwise it derives the
 * navigator, orientation-lock, renderer-options and bitmap-cache objects from the old skin choice,
 * the highlight color and one boolean. Each object is built fresh from a constant and then written
 * to ReaderSettings, so earlier values of those four settings are replaced.
 */
package app.settings.upgrade;

import app.flags.KeyValueStore;
import app.flags.ReaderSettings;
import app.homepage.style.BitmapCache;
import app.homepage.style.ButtonLayout;
import app.homepage.style.ColorScheme;
import app.homepage.style.LogoDesignInfo;

import timber.log.Timber;

public class CustomizationUpgrade implements UpgradeStep {

  public final KeyValueStore prefs;
  public final ReaderSettings store;

  public CustomizationUpgrade(KeyValueStore prefs, ReaderSettings store) {
    this.prefs = prefs;
    this.store = store;
  }

  @Override
  public void upgrade() {
    Timber.d("upgrade for customization preferences");

    // Any one of these keys means newer data is present, and returning here keeps it from being
    // overwritten.
    if (prefs.contains("searchinfo")
        || prefs.contains("logoinfo2")
        || prefs.contains("favinfo") || prefs.contains("custominfo")) {
      Timber.d("there is the new data, stop upgrading");
      return;
    }

    // Migrate old settings to new structure
    int skin = prefs.getInt("homeskinchioce", 0);

    int theme = store.getHighlightColor();
    // PercentUpgrade compares getValue() against this same constant to decide whether to rescale
    // the navigator.
    final LogoDesignInfo logoDesign = new LogoDesignInfo(193766400);
    int saturation = (theme == 1) ?  80 : 0;
    int brightness = (theme == 1) ? 80 : 72;
    // Theme 1 gives opacity 127, font size 80 and icon size 80; any other theme gives 0, 0 and 72.
    // The local names do not match the setters they feed.
    int transparency = (theme == 1) ? 127 : 0;
    logoDesign.setOpacity(transparency);
    logoDesign.setFontSize(saturation);
    logoDesign.setIconSize(brightness);
    store.setNavigator(logoDesign);
    final ColorScheme colorScheme = new ColorScheme(2490468);
    // Skin 1 gives transparency 30 and every other skin 127; caption placement is true only for
    // skin 2.
    colorScheme.setTransparency((skin == 1) ? 30 : 127);
    colorScheme.setCaptionPlacement(skin == 2);
    store.setOrientationLock(colorScheme);

    final ButtonLayout buttonLayout = new ButtonLayout(1638446);
    // Skin 1 gives width 64, height 42 and percent 30; other skins give 46, 0 and 127. Label
    // visible and hidden are both true only for skin 2.
    int positionX = (skin == 1) ? 64 : 46;
    int spacingY = (skin == 1) ? 42 : 0;
    int cornerRadius = (skin == 1) ? 30 : 127;
    boolean squareCorners = skin == 2;
    boolean invertCorners = skin == 2;
    buttonLayout.setWidth(positionX);
    buttonLayout.setHeight(spacingY);
    buttonLayout.setPercent(cornerRadius);
    buttonLayout.setLabelVisible(squareCorners);
    buttonLayout.setHidden(invertCorners);
    store.setRendererOptions(buttonLayout);
    BitmapCache bitmapCache = new BitmapCache(0);
    // Background follows the old "hidesearchpart" flag, with false when the key is absent.
    bitmapCache.setBackground(prefs.getBoolean("hidesearchpart", false));
    store.setBitmapCache(bitmapCache);
    Timber.d("migrate done, %s, %s, %s, %s", logoDesign, colorScheme, buttonLayout, bitmapCache);
  }

  @Override
  public int getVersion() {
    return 2;
  }
}
