package app.flags;

import android.content.Context;
import android.graphics.Typeface;

import app.homepage.Bookmark.BackgroundDesignInfo;
import app.homepage.Bookmark.BitmapCache;
import app.homepage.Bookmark.ButtonLayout;
import app.homepage.Bookmark.ColorScheme;
import app.homepage.Bookmark.LogoDesignInfo;
import app.server.endpoints.ServerUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full reader configuration. Setters change the in-memory state; save() persists it, reload()
 * reads it back, and toJson and fromJson convert it to and from JSON.
 */
public interface ReaderSettings {
    int getCurrentPage();

    void setFontFamilyName(String name);

    /**
     * Reading time is tracked per book id.
     */
    void setReadingTime(String bookId, long time);

    boolean isFullscreen();

    int getPageCount();

    void setFullscreen(boolean fullscreen);

    ReaderOptions getReaderOptions();

    void setFontPath(String path);

    void setLineSpacingLevel(int level);

    String getFontFamilyName();

    int getFontSize();

    void setLanguage(String language);

    void setEncoding(String encoding);

    float getLineSpacing();

    void setMargin(int margin);

    String getFontPath();

    void setCurrentPage(int page);

    void setPageCount(int count);

    void setTwoPage(boolean twoPage);

    int getFontWeight();

    String getLanguage();

    String getFontDisplayName(Context context);

    void setFontSize(int size);

    boolean isTwoPage();

    int[] getMargins();

    void setNightMode(boolean nightMode);

    int getTextColor();

    void setFontWeight(int weight);

    void setLogoDesignInfo(LogoDesignInfo info);

    void setBackgroundDesignInfo(BackgroundDesignInfo info);

    String getEncoding();

    String getDictionaryName();

    void setDictionaryName(String name);

    int getBackgroundColor();

    void setViewFlags(ViewFlags flags);

    boolean isNightMode();

    void setTextColor(int color);

    String getTtsVoice();

    void setBackgroundColor(int color);

    void setTtsVoice(String voice);

    int getLineSpacingLevel();

    int getMarginLevel();

    ColorScheme getColorScheme();

    int getParagraphSpacing();

    void setTtsEngine(String engine);

    void setKeepScreenOn(boolean keepScreenOn);

    void setLastBookPath(String path);

    void setLastBookTitle(String title);

    void setMarginLevel(int level);

    void setVolumeKeyPaging(boolean enabled);

    boolean isKeepScreenOn();

    LogoDesignInfo getLogoDesignInfo();

    void setParagraphSpacing(int spacing);

    int getIndentSize();

    int[] getPaddings();

    void setIndentSize(int size);

    int getBrightness();

    int getThemeIndex();

    void save();

    ButtonLayout getButtonLayout();

    ToggleFlags getToggleFlags();

    int getOrientation();

    boolean isVolumeKeyPaging();

    /**
     * Applies night or day mode; notify controls whether the change is announced.
     */
    void updateDisplayMode(boolean nightMode, boolean notify);

    void setToggleFlags(ToggleFlags flags);

    BitmapCache getBitmapCache();

    void setLineSpacing(float spacing);

    void setBrightness(int brightness);

    String getTtsEngine();

    String getLastBookPath();

    ViewFlags getViewFlags();

    void resetToDefaults();

    void setButtonLayout(ButtonLayout layout);

    void setShowStatusBar(boolean show);

    void setMargins(int[] margins);

    int getScreenTimeout();

    int getPageAnimation();

    boolean isShowStatusBar();

    boolean isShowPageNumber();

    String getLastBookTitle();

    String getLibraryPath();

    String getDownloadPath();

    void setLibraryPath(String path);

    String getBackupPath();

    long getLastSyncTime();

    ServerUrls getServerUrls();

    void setThemeIndex(int index);

    void setDownloadPath(String path);

    String getSyncAccount();

    int getScrollMode();

    void setBackupPath(String path);

    void setSyncAccount(String account);

    int getHighlightColor();

    void setOrientation(int orientation);

    String getThemeName();

    String getBackgroundImagePath();

    String getDateFormat();

    void setReaderOptions(ReaderOptions options);

    void setScreenTimeout(int timeout);

    long getReadingTime(String bookId);

    String getTimeFormat();

    void setPageAnimation(int animation);

    void setShowPageNumber(boolean show);

    boolean isAutoBrightness();

    void setScrollMode(int mode);

    void setHighlightColor(int color);

    int getLinkColor();

    boolean isSyncEnabled();

    void setColorScheme(ColorScheme scheme);

    void setLinkColor(int color);

    String getTranslationLanguage();

    int getSelectionColor();

    String getSearchHistory();

    boolean isFirstLaunch();

    boolean isEmbeddedFontsEnabled();

    String getRecentFiles();

    int getNightTextColor();

    void setSelectionColor(int color);

    void setBitmapCache(BitmapCache cache);

    long getInstallTime();

    void setSwitchFlags(SwitchFlags flags);

    void setThemeName(String name);

    void setAutoBrightness(boolean enabled);

    int[] getColorPalette();

    int getNightBackgroundColor();

    int[] getRecentColors();

    void setNightTextColor(int color);

    /**
     * Last opened time is tracked per book id.
     */
    void setLastOpenedTime(String bookId, long time);

    void setBackgroundImagePath(String path);

    int getAutoScrollSpeed();

    void setDateFormat(String format);

    int getVolumeKeyAction();

    int getTapZoneLayout();

    void setNightBackgroundColor(int color);

    void setAutoScrollSpeed(int speed);

    boolean isHyphenationEnabled();

    void setSyncEnabled(boolean enabled);

    void setTimeFormat(String format);

    String getBookmarksJson();

    int getLeftTapAction();

    int getRightTapAction();

    void setVolumeKeyAction(int action);

    String getHighlightsJson();

    boolean isTtsEnabled();

    int getCenterTapAction();

    void setTapZoneLayout(int layout);

    boolean isOriginalStyles();

    int getDoubleTapAction();

    int getLongPressAction();

    String getCustomCss();

    void reload();

    void setTranslationLanguage(String language);

    /**
     * Returns the dark mode to use, given the system's dark setting.
     */
    boolean resolveDarkMode(boolean systemDark);

    void setSearchHistory(String history);

    void setLeftTapAction(int action);

    void setRightTapAction(int action);

    int getSwipeAction();

    int getTextAlignment();

    void setCenterTapAction(int action);

    void setDoubleTapAction(int action);

    void setRecentFiles(String files);

    void setFirstLaunch(boolean firstLaunch);

    int getLetterSpacing();

    String getHyphenationLanguage();

    void setBookmarksJson(String json);

    void setPaddings(int[] paddings);

    void setLongPressAction(int action);

    void setSwipeAction(int action);

    String getSortField();

    int getWordSpacing();

    void setTextAlignment(int alignment);

    void setHighlightsJson(String json);

    int getColumnCount();

    void setLetterSpacing(int spacing);

    int getHeaderHeight();

    String getFilterText();

    String getViewMode();

    String getStyleName();

    void setWordSpacing(int spacing);

    int getFooterHeight();

    String getProfileName();

    /**
     * The full flag selects how much of the configuration is written.
     */
    JSONObject toJson(boolean full) throws JSONException;

    int getStatusBarMode();

    Typeface getTypeface();

    int getSortOrder();

    BackgroundDesignInfo getBackgroundDesignInfo();

    void setColumnCount(int count);

    boolean isShowBattery();

    long getLastOpenedTime(String bookId);

    void setHeaderHeight(int height);

    SwitchFlags getSwitchFlags();

    String getCustomValue(String key);

    void setCustomCss(String css);

    void setFooterHeight(int height);

    /**
     * The boolean result reports whether the JSON was applied.
     */
    boolean fromJson(JSONObject json);

    void setColorPalette(int[] palette);

    void setStatusBarMode(int mode);

    void setRecentColors(int[] colors);
}
