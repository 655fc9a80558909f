/*
 * Declares the reader and app settings as getter and setter pairs over primitives, strings, int
 * arrays and the flag classes of this package. Each flag group is passed as a whole object:
 * getReadingFlags, getLayoutFlags, getToggleFlags and getLockFlags return ReaderOptions,
 * ViewFlags, ToggleFlags and SwitchFlags, and the matching setters take those types. Some values
 * are kept per book id or per key. save, reload and resetToDefaults act on the whole set, and
 * toJson and fromJson move it to and from org.json objects.
 */
package app.flags;

import android.content.Context;
import android.graphics.Typeface;

import app.homepage.style.BackgroundDesignInfo;
import app.homepage.style.BitmapCache;
import app.homepage.style.ButtonLayout;
import app.homepage.style.ColorScheme;
import app.homepage.style.LogoDesignInfo;
import app.server.endpoints.ServerUrls;

import org.json.JSONException;
import org.json.JSONObject;

public interface ReaderSettings {
    int getCurrentPage();

    void setFontFamilyName(String name);

    /**
     * Reading time is a long kept per book id; getReadingTime reads it back with the same id, and
     * setLastOpenedTime and getLastOpenedTime key their time the same way.
     */
    void setReadingTime(String bookId, long time);

    /**
     * Declared apart from isFullscreenMode and setFullscreenMode, which form their own boolean
     * pair.
     */
    boolean isFullscreen();

    int getPageCount();

    void setFullscreen(boolean fullscreen);

    /**
     * The ReaderOptions returned here carries a dirty field outside its bits, and setReadingFlags
     * takes the same type back.
     */
    ReaderOptions getReadingFlags();

    void setFontPath(String path);

    /**
     * Line spacing appears in two forms: this int level, read by getLineSpacingLevel, and a float
     * read and written by getLineSpacing and setLineSpacing.
     */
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

    /**
     * Needs a Context, unlike getFontFamilyName, and has no setter in this interface.
     */
    String getFontDisplayName(Context context);

    void setFontSize(int size);

    boolean isTwoPage();

    /**
     * Margins are an int array here and a single int through getMarginLevel and setMarginLevel.
     */
    int[] getMargins();

    void setNightMode(boolean nightMode);

    int getTextColor();

    void setFontWeight(int weight);

    void setNavigator(LogoDesignInfo info);

    void setBackgroundDesignInfo(BackgroundDesignInfo info);

    String getEncoding();

    String getDictionaryName();

    void setDictionaryName(String name);

    int getBackgroundColor();

    /**
     * Takes the whole ViewFlags bit set, the same type that getLayoutFlags returns; this interface
     * has no setters for single layout bits.
     */
    void setLayoutFlags(ViewFlags flags);

    boolean isNightMode();

    void setTextColor(int color);

    String getTtsVoice();

    void setBackgroundColor(int color);

    void setTtsVoice(String voice);

    int getLineSpacingLevel();

    int getMarginLevel();

    ColorScheme getOrientationLock();

    int getParagraphSpacing();

    void setTtsEngine(String engine);

    void setKeepScreenOn(boolean keepScreenOn);

    void setLastBookPath(String path);

    void setLastBookTitle(String title);

    void setMarginLevel(int level);

    void setVolumeKeyPaging(boolean enabled);

    boolean isKeepScreenOn();

    LogoDesignInfo getNavigator();

    void setParagraphSpacing(int spacing);

    int getIndentSize();

    /**
     * Padding appears as int arrays in two pairs, getPaddings with setPaddings and getPadding with
     * setPadding, and as single ints for top, right and bottom.
     */
    int[] getPaddings();

    void setIndentSize(int size);

    int getBrightness();

    int getThemeIndex();

    void save();

    ButtonLayout getRendererOptions();

    ToggleFlags getToggleFlags();

    int getOrientation();

    boolean isVolumeKeyPaging();

    /**
     * Takes two booleans, while setNightMode takes only one.
     */
    void updateDisplayMode(boolean nightMode, boolean notify);

    void setToggleFlags(ToggleFlags flags);

    /**
     * Returns a BitmapCache that setBitmapCache replaces.
     */
    BitmapCache getBitmapCache();

    void setLineSpacing(float spacing);

    void setBrightness(int brightness);

    String getTtsEngine();

    String getLastBookPath();

    ViewFlags getLayoutFlags();

    void resetToDefaults();

    void setRendererOptions(ButtonLayout layout);

    void setShowStatusBar(boolean show);

    void setMargins(int[] margins);

    int getScreenTimeout();

    int getPageAnimation();

    boolean isShowStatusBar();

    /**
     * isShowPageNumber and isShowPageNumbers are separate declarations, each with its own setter.
     */
    boolean isShowPageNumber();

    String getLastBookTitle();

    String getLibraryPath();

    String getDownloadPath();

    void setLibraryPath(String path);

    String getBackupPath();

    /**
     * This interface declares no setter for this value.
     */
    long getLastSyncTime();

    /**
     * Returns a ServerUrls object; this interface declares no setter for it.
     */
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

    void setReadingFlags(ReaderOptions options);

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

    void setOrientationLock(ColorScheme scheme);

    void setLinkColor(int color);

    String getTranslationLanguage();

    int getSelectionColor();

    String getSearchHistory();

    boolean isFirstLaunch();

    boolean isEmbeddedFontsEnabled();

    String getRecentFiles();

    /**
     * The night text and background colors are read and written apart from getTextColor and
     * getBackgroundColor.
     */
    int getNightTextColor();

    void setSelectionColor(int color);

    void setBitmapCache(BitmapCache cache);

    /**
     * This interface declares no setter for this value.
     */
    long getInstallTime();

    void setLockFlags(SwitchFlags flags);

    void setThemeName(String name);

    void setAutoBrightness(boolean enabled);

    int[] getColorPalette();

    int getNightBackgroundColor();

    int[] getRecentColors();

    void setNightTextColor(int color);

    void setLastOpenedTime(String bookId, long time);

    void setBackgroundImagePath(String path);

    int getAutoScrollSpeed();

    void setDateFormat(String format);

    int getVolumeKeyAction();

    int getTapZoneLayout();

    void setNightBackgroundColor(int color);

    void setAutoScrollSpeed(int speed);

    /**
     * Has no setter here; isHyphenation and setHyphenation form a separate boolean pair.
     */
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

    /**
     * An int action, separate from the boolean pair isDoubleTap and setDoubleTap.
     */
    int getDoubleTapAction();

    int getLongPressAction();

    String getCustomCss();

    void reload();

    void setTranslationLanguage(String language);

    /**
     * The caller passes in the system dark state, and the method returns a boolean derived from
     * it.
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
     * Can throw org.json's JSONException; the boolean argument is the only input.
     */
    JSONObject toJson(boolean full) throws JSONException;

    int getStatusBarMode();

    /**
     * Returns an Android Typeface; this interface declares no setter for it.
     */
    Typeface getTypeface();

    int getSortOrder();

    BackgroundDesignInfo getBackgroundDesignInfo();

    void setColumnCount(int count);

    boolean isShowBattery();

    long getLastOpenedTime(String bookId);

    void setHeaderHeight(int height);

    SwitchFlags getLockFlags();

    /**
     * Looks a value up by any string key; this interface declares no matching setter.
     */
    String getCustomValue(String key);

    void setCustomCss(String css);

    void setFooterHeight(int height);

    /**
     * Reports its outcome as a boolean instead of throwing, unlike toJson.
     */
    boolean fromJson(JSONObject json);

    void setColorPalette(int[] palette);

    void setStatusBarMode(int mode);

    void setRecentColors(int[] colors);

    boolean isAnimating();

    void setAnimating(boolean nightMode);

    String getCoverPath();

    void setCoverPath(String url);

    /**
     * The homepage choice derived from getCoverPath: 0 about:home, 1 about:blank, 2
     * about:bookmarks, 3 any other url.
     */
    int getLineLength();

    String getCurrentPath();

    void setCurrentPath(String path);

    /**
     * The download folder as the settings row shows it.
     */
    String getResourceLabel(Context context);

    String getOutputPath();

    void setOutputPath(String name);

    String getPath();

    void setPath(String name);

    String getLastSearch();

    void setLastSearch(String key);

    String getDisplayText();

    void setDisplayText(String ids);

    int getOpacity();

    void setOpacity(int id);

    String getInputText();

    void setInputText(String ids);

    int getMaxLines();

    void setMaxLines(int flags);

    int getSpacing();

    void setSpacing(int id);

    String getSuffix();

    void setSuffix(String userAgent);

    int getRightPadding();

    void setRightPadding(int id);

    String getHintText();

    void setHintText(String userAgent);

    String getBackgroundImage();

    void setBackgroundImage(String value);

    int getSelectionStart();

    void setSelectionStart(int size);

    String getEditorText();

    void setEditorText(String text);

    int getHistoryLength();

    void setHistoryLength(int mode);

    int getMaximumHeight();

    void setMaximumHeight(int mode);

    boolean isFullscreenMode();

    void setFullscreenMode(boolean enabled);

    int getColumnWidth();

    void setColumnWidth(int orientation);

    String getTooltip();

    void setTooltip(String target);

    String getNotes();

    void setNotes(String packageName);

    String getSortKey();

    void setSortKey(String language);

    int getPageTurnSpeed();

    void setPageTurnSpeed(int flags);

    String getSource();

    void setSource(String font);

    String getStatusText();

    void setStatusText(String skin);

    int getZoomLevel();

    void setZoomLevel(int level);

    int getMinimumWidth();

    void setMinimumWidth(int tab);

    boolean isDoubleTap();

    void setDoubleTap(boolean loggedIn);

    String getAuthor();

    void setAuthor(String name);

    String getCoverUrl();

    void setCoverUrl(String password);

    int getViewportHeight();

    void setViewportHeight(int server);

    int getFontHeight();

    void setFontHeight(int flags);

    int getCharCount();

    void setCharCount(int action);

    int getScrollOffset();

    void setScrollOffset(int action);

    int getBatteryLevel();

    void setBatteryLevel(int action);

    int getReadCount();

    void setReadCount(int action);

    int getMaximumWidth();

    void setMaximumWidth(int action);

    int getPageHeight();

    void setPageHeight(int action);

    boolean isShowPageNumbers();

    void setShowPageNumbers(boolean enabled);

    boolean isTapToTurn();

    void setTapToTurn(boolean enabled);

    boolean isRtl();

    void setRtl(boolean enabled);

    int getBottomPadding();

    void setBottomPadding(int flags);

    int getDensity();

    void setDensity(int flags);

    /**
     * When the cache was last cleared by clearHistory, in milliseconds.
     */
    long getReadDuration();

    /**
     * Records now as the time the cache was last cleared.
     */
    void clearHistory();

    boolean isSystemFont();

    void setSystemFont(boolean enabled);

    int getFilterRuleCount();

    void setFilterRuleCount(int count);

    long getFilterLoadTime();

    void setFilterLoadTime(long time);

    /**
     * Update period in milliseconds, kept per category key.
     */
    long getLongSetting(String key);

    /**
     * Writes the per-key period that getLongSetting reads, so both calls must use the same key.
     */
    void setLongSetting(String key, long period);

    /**
     * Last update time in milliseconds, kept per category key.
     */
    long getTimestampFor(String key);

    /**
     * Writes the per-key time that getTimestampFor reads back, so both calls must use the same
     * key.
     */
    void setTimestampFor(String key, long time);

    int[] getPadding();

    void setPadding(int[] ids);

    int getSortMode();

    void setSortMode(int mode);

    int getPageTurnStyle();

    void setPageTurnStyle(int spanCount);

    int getSelectionEnd();

    void setSelectionEnd(int textZoom);

    String getAuthorName();

    void setAuthorName(String html);

    /**
     * Kept apart from getBackgroundColor and getNightBackgroundColor.
     */
    int getHomepageBackgroundColor();

    void setHomepageBackgroundColor(int color);

    void setProfileName(String path);

    String getAppName();

    void setAppName(String css);

    boolean isAutoFlip();

    void setAutoFlip(boolean enabled);

    boolean isHyphenation();

    void setHyphenation(boolean enabled);

    boolean isBookmarked();

    void setBookmarked(boolean enabled);

    boolean isContinuous();

    void setContinuous(boolean enabled);

    boolean isLocked();

    void setLocked(boolean locked);

    int getTopPadding();

    void setTopPadding(int mode);

    boolean isBlurEnabled();

    void setBlurEnabled(boolean enabled);

    boolean isBackgroundBlurEnabled();

    void setBackgroundBlurEnabled(boolean enabled);

    /**
     * Package of the app that takes web searches.
     */
    String getSearchPackage();

    void setSearchPackage(String packageName);

    int getAgreementState();

    void setAgreementState(int state);

    /**
     * Seed for the sync credentials, made once per install.
     */
    String getFileName();

    /**
     * Salt for the sync credentials, made once per install.
     */
    String getDisplayName();
}
