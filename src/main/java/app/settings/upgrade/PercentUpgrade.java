/*
 * Version 5 settings step that converts values stored on a 0..127 scale to 0..100 in the
 * navigator, orientation-lock and renderer-options settings. Each object is skipped when
 * getValue() equals the constant CustomizationUpgrade builds it from. Each changed object is
 * written back to ReaderSettings. It then sets the same two OptionFlags as DefaultFlagsUpgrade.
 */
package app.settings.upgrade;

import app.flags.ReaderSettings;
import app.flags.OptionFlags;
import app.homepage.style.ButtonLayout;
import app.homepage.style.ColorScheme;
import app.homepage.style.LogoDesignInfo;

public class PercentUpgrade implements UpgradeStep {

  public final ReaderSettings store;

  public PercentUpgrade(ReaderSettings store) {
    this.store = store;
  }

  @Override
  public void upgrade() {

    final LogoDesignInfo logoDesign = store.getNavigator();
    // The int cast truncates: opacity 127 becomes 100, and 80 becomes 62 (from 62.99).
    if (logoDesign.getValue() != 193766400) {
      // Scale transparency from 0..127 to percent
      logoDesign.setOpacity((int) (logoDesign.getOpacity() / (float) 127 * 100));
      store.setNavigator(logoDesign);
    }

    ColorScheme colorScheme = store.getOrientationLock();
    if (colorScheme.getValue() != 2490468) {
      int transparency = colorScheme.getTransparency();
      int saturation = colorScheme.getSaturation();
      int brightness = colorScheme.getBrightness();
      // All three values are scaled the same way; for example, a transparency of 30 becomes 23
      // (from 23.62).
      colorScheme.setTransparency((int) (transparency / (float) 127 * 100));
      colorScheme.setSaturation((int) (saturation / (float) 127 * 100));
      colorScheme.setBrightness((int) (brightness / (float) 127 * 100));
      store.setOrientationLock(colorScheme);
    }

    ButtonLayout buttonLayout = store.getRendererOptions();
    if (buttonLayout.getValue() != 1638446) {
      // Scale corner radius from 0..127 to percent
      int cornerRadius = buttonLayout.getPercent();
      // A percent of 127 becomes 100, and 64 becomes 50 (from 50.39).
      buttonLayout.setPercent((int) (cornerRadius / (float) 127 * 100));
      store.setRendererOptions(buttonLayout);
    }

    OptionFlags.getInstance().setSansSerif(true)
        .setMonospace(true);
  }

  @Override
  public int getVersion() {
    return 5;
  }
}
