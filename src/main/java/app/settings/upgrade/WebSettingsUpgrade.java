/*
 * Version 3 settings step that rebuilds the reading flags from old boolean preferences. It starts
 * from an all-zero ReaderOptions and copies one preference into each option. When a key is
 * missing, the fallback comes from a second ReaderOptions built from a constant. The result
 * replaces the stored reading flags as a whole.
 */
package app.settings.upgrade;

import app.flags.KeyValueStore;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;

import timber.log.Timber;

public class WebSettingsUpgrade implements UpgradeStep {
  
  public final KeyValueStore prefs;
  public final ReaderSettings store;

  public WebSettingsUpgrade(KeyValueStore prefs, ReaderSettings store) {
    this.prefs = prefs;
    this.store = store;
  }

  @Override
  public void upgrade() {
    // Starting from 0 means any option not set below stays off; the only option forced on
    // regardless of preferences is compact mode.
    ReaderOptions options = new ReaderOptions(0);
    // Read only for fallbacks and never stored.
    ReaderOptions defaultOptions = new ReaderOptions(96495261);
    options.setPrimary(prefs.getBoolean("adblockplus", defaultOptions.isPrimary()));
    options.setStrikeText(prefs.getBoolean("locationaccess", defaultOptions.isStrikeText()));
    options.setMultiColumn(prefs.getBoolean("passwords", defaultOptions.isMultiColumn()));
    options.setUnderlineText(prefs.getBoolean("java", defaultOptions.isUnderlineText()));
    // The stored key means the opposite of the option, so true gives hyphenated false. With the
    // key missing, the fallback is the negated default, and negating it again restores the
    // default: a default of true gives a fallback of false, which becomes true.
    options.setHyphenated(!prefs.getBoolean("blockimages", defaultOptions.isHyphenated() != true));
    options.setItalicText(prefs.getBoolean("imageswitch", defaultOptions.isItalicText()));
    options.setBoldText(prefs.getBoolean("incognitoMode", defaultOptions.isBoldText()));
    options.setVerticalText(prefs.getBoolean("donottrack", defaultOptions.isVerticalText()));
    options.setUseSerif(prefs.getBoolean("datasaving", defaultOptions.isUseSerif()));
    options.setKerning(prefs.getBoolean("smartback", defaultOptions.isKerning()));
    // Same inverted pattern: a stored true turns text-justified off, and a missing key keeps the
    // default.
    options.setTextJustified(!prefs.getBoolean("ignoresecondarysslerror", defaultOptions.isTextJustified() != true));
    options.setLetterSpaced(prefs.getBoolean("requestdesktopsite", defaultOptions.isLetterSpaced()));
    options.setShowLineNumbers(prefs.getBoolean("webpagedebug", defaultOptions.isShowLineNumbers()));
    options.setCompactMode(true);
    // Inverted on read, and the default is negated to match.
    options.setRecentlyUsed(!prefs.getBoolean("3rdcookies", defaultOptions.isRecentlyUsed() != true));
    options.setAnimatedTransition(prefs.getBoolean("blockpopup", defaultOptions.isAnimatedTransition()));
    // WebFlagUpgrade (version 8) and ReaderOptionsUpgrade (version 10) later read these flags back
    // and change individual bits.
    store.setReadingFlags(options);
    Timber.d("upgrade web settings flag done, result: %s", Long.toBinaryString(options.getFlags()));
  }

  @Override
  public int getVersion() {
    return 3;
  }
}
