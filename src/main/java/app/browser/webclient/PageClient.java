/*
 * Configures each FastScrollWebView for the app and decides how its navigations are handled.
 * onPageReady wires listeners, JavaScript bridges and selection action items onto the view. When a
 * load stays in the view, onNavigationRequested calls onPageLoadStarted, which applies the global
 * WebSettings and then per-site or global user-agent, JavaScript, image and text-zoom settings
 * from SiteRepository and ReaderSettings. Two view tags carry state between calls: id00a3 is a
 * one-shot marker cleared at the next check, and id00a8 holds the key of the last applied
 * user-agent setup so repeated loads can skip reapplying it.
 */
package app.browser.webclient;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.UserAgentMetadata;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.site.config.SiteConf;
import app.site.config.store.SiteRepository;
import app.util2.ViewStyles;
import app.browser.common.util.UserAgentFormatter;
import app.util2.DateUtils2;
import app.util2.SizeFormatter;
import app.browser.url.UrlHelper;
import app.config.AppConstants;
import app.browser.data.history.TitleStore;
import app.pages.PackageUtils;
import app.webview.action.ActionItem;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;
import app.webview.util.WebViewHelper;
import inject.AppComponent2;
import app.browser.web.page.JsBridge;
import app.browser.web.page.WebBridge;

import mark.viz.gp.R;

public class PageClient extends ChromeClientDelegate {
    public final PageCallbacks callbacks;
    /**
     * Per-site configuration looked up by hostname or authority; a null or empty result means the
     * global settings apply.
     */
    public final SiteRepository tabManager;
    /**
     * Global reader settings, used wherever a site has no override.
     */
    public final ReaderSettings settingsSource;

    /**
     * Assigned once when the class loads; FIRST and SECOND tag two of the selection action items
     * built in onPageReady.
     */
    public static final int MENU_ITEM_FIRST = ViewUtils.loadContainerId();
    public static final int MENU_ITEM_SECOND = ViewUtils.loadContainerId();
    public static final int MENU_ITEM_THIRD = ViewUtils.loadContainerId();
    public static final int MENU_ITEM_FOURTH = ViewUtils.loadContainerId();

    public PageClient(SiteRepository siteRepository, ReaderSettings settings, PageCallbacks pageCallbacks) {
        tabManager = siteRepository;
        settingsSource = settings;
        callbacks = pageCallbacks;
    }

    @Override
    public int onNavigationRequested(FastScrollWebView view, String url, boolean isSubFrame, boolean isRedirect) {
        // A marked view is handled here once: the tag is cleared first, so the next navigation
        // takes the normal path.
        if (view != null && view.getTag(R.id.id00a3) != null) {
            view.setTag(R.id.id00a3, null);
            // For web URLs, a site with no config or no user-agent config just gets its settings
            // applied and returns 2. A site with a user-agent config returns 3 and is reloaded
            // shortly afterwards through reloadWithReferer.
            if (UrlHelper.instance.isWebUrl(url)) {
                String hostname = UrlHelper.instance.getHostname(url);
                SiteConf siteConf = tabManager.getSiteConf(hostname);
                if (siteConf == null || siteConf.isEmpty()) {
                    // With no site configuration the global settings are applied and the load
                    // continues.
                    onPageLoadStarted(view, url);
                    return 2;
                }

                if (!siteConf.hasUserAgentConfig()) {
                    onPageLoadStarted(view, url);
                    return 2;
                }
                String pendingUrl = url;
                // url is reassigned further down, so it is not effectively final; the copy lets
                // the lambda capture it. The 20 ms post runs the reload after this callback has
                // returned.
                view.postDelayed(() -> reloadWithReferer(view, pendingUrl), 20);
                return 3;
            }
        }

        // URLs the callbacks claim return 3 before the external-open decision is made.
        if (callbacks.shouldHandleScheme(url)) {
            return 3;
        }

        if (shouldOpenExternally(view, url, isSubFrame)) {
            return 1;
        }

        if (view != null) {
            // If the current page's site config has flag1 set, the target's does not, and the
            // current config picks a user agent (choice not -1) or has flag8 set, settings are
            // applied for the current page's URL instead of the frame's. The frame load then keeps
            // the page's setup rather than switching the view to the frame host's.
            if (isSubFrame) {
                String currentUrl = view.getUrl();
                SiteConf currentConf = tabManager.getSiteConf(UrlHelper.instance.getAuthority(currentUrl));
                SiteConf targetConf = tabManager.getSiteConf(UrlHelper.instance.getAuthority(url));
                if (currentConf != null && currentConf.getFlag1()
                        && (targetConf == null || !targetConf.getFlag1())
                        && (currentConf.getUserAgentChoice() != -1 || currentConf.getFlag8(false))) {
                    url = currentUrl;
                }
            }
            onPageLoadStarted(view, url);
            return 2;
        }

        // Reached only when view is null and no earlier check returned.
        return 0;
    }

    private boolean handleLongClick(View view) {
        // Returning true from a long-click listener consumes the click, so long clicks are
        // consumed only when the callbacks report them enabled.
        return callbacks != null && callbacks.isLongClickEnabled();
    }

    private boolean handleTouch(View view, MotionEvent event) {
        return callbacks != null && callbacks.onViewTouch(view, event);
    }

    /**
     * Stops the pending load and applies settings for url before loadUrl, keeping the view's
     * current referer for the new request.
     */
    private void reloadWithReferer(FastScrollWebView view, String url) {
        view.stopLoading();
        onPageLoadStarted(view, url);
        view.setReferer(view.getReferer());
        view.loadUrl(url);
    }

    @Override
    public void onPageLoadStarted(FastScrollWebView webView, String url) {
        // Global settings are reapplied on every load, while applyUserAgent may return early when
        // the site's setup is already in place.
        applySettings(webView);
        applyUserAgent(webView, url);
    }

    @Override
    public void onPageReady(FastScrollWebView webView) {
        WebViewHelper.configureWebView(webView);
        ViewStyles.applyOverScrollMode(webView);

        // 1 is View.IMPORTANT_FOR_AUTOFILL_YES; the method exists only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            webView.setImportantForAutofill(1);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            webView.setScrollBarSize(ResourceUtils.getDimen(webView.getContext(), R.dimen.dimen0021));
        }

        webView.setDownloadListener(callbacks::onDownloadStart);
        webView.setOnLongClickListener(this::handleLongClick);
        webView.setOnTouchListener(this::handleTouch);
        // These are names some older platform WebViews register on their own; they are removed
        // before the app's bridges "via" and "via_gm" are added.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.addJavascriptInterface(callbacks.getJsBridge(), "via");
        webView.addJavascriptInterface(callbacks.createBridge(webView), "via_gm");

        List<ActionItem> actionItems = new ArrayList<>();
        // The label is the "websearch" string from the search package, else the one from the
        // android package, else the literal "Web search". getIdentifier returns 0 when a name is
        // missing, which the checks below rely on.
        String servicePackage = AppComponent2.getReaderSettings().getSearchPackage();
        String webSearchLabel = "Web search";

        if (servicePackage != null) {
            int resId = webView.getContext().getResources().getIdentifier("websearch", "string", servicePackage);
            if (resId <= 0) {
                resId = webView.getContext().getResources().getIdentifier("websearch", "string", "android");
            }
            if (resId > 0) {
                webSearchLabel = webView.getContext().getString(resId);
            }
        }

        // The first two items use id 0 and a third argument of 1; the last two use MENU_ITEM_FIRST
        // and MENU_ITEM_SECOND.
        actionItems.add(new ActionItem(0, webSearchLabel, 1));
        actionItems.add(new ActionItem(0, webView.getContext().getString(R.string.str02c6), 1));
        actionItems.add(new ActionItem(MENU_ITEM_FIRST, webView.getContext().getString(R.string.str02c4)));
        actionItems.add(new ActionItem(MENU_ITEM_SECOND, webView.getContext().getString(R.string.str016e)));
        webView.setActionItems(actionItems);
        webView.setOnActionItemClickListener(callbacks::onActionItemClick);
        ViewStyles.applyFastScroll(webView);
        enableWebAuth(webView.getSettings());
    }

    @SuppressLint("WrongConstant")
    public final void enableWebAuth(WebSettings settings) {
        // Does nothing below API 19, and only logs when the WebView lacks the feature.
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        if (WebViewFeature.isFeatureSupported("WEB_AUTHENTICATION")) {
            WebSettingsCompat.setWebAuthenticationSupport(settings, 2);
        } else {
            Timber.d("Web Auth is disabled");
        }
    }

    public final boolean shouldUseExternal(String url) {
        // A site config with both flag1 and flag131072 set decides through getFlag131072(true).
        // Otherwise the global kerning flag must be on and the authority a listed host. For
        // example, with no site config, kerning on and an unlisted host, the result is false.
        String hostname = UrlHelper.instance.getAuthority(url);
        SiteConf siteConf = tabManager.getSiteConf(hostname);
        if (siteConf != null && siteConf.getFlag1() && siteConf.isFlag131072()) {
            return siteConf.getFlag131072(true);
        }
        return settingsSource.getReadingFlags().isKerning() && SizeFormatter.isListedHost(hostname);
    }

    public final void applySettings(FastScrollWebView webView) {
        WebSettings settings = webView.getSettings();
        ReaderOptions flags = settingsSource.getReadingFlags();

        // Darkening applies only on API 29+ and only when isAnimating and isBookmarked both hold.
        // Algorithmic darkening is preferred, with force-dark 2 (on) or 0 (off) as the fallback;
        // if neither feature exists, nothing changes.
        if (Build.VERSION.SDK_INT >= 29) {
            boolean darkTheme = settingsSource.isAnimating() && settingsSource.isBookmarked();
            if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, darkTheme);
            } else if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                WebSettingsCompat.setForceDark(settings, darkTheme ? 2 : 0);
            }
        }

        settings.setSupportMultipleWindows(flags.isNoBlink());
        settings.setGeolocationEnabled(true);

        // This check uses AppConstants.sdkVersion rather than Build.VERSION; password saving is
        // set only at 18 or below.
        if (AppConstants.sdkVersion <= 18) {
            settings.setSavePassword(flags.isMultiColumn());
        }

        // -1 is WebSettings.LOAD_DEFAULT.
        settings.setCacheMode(-1);
        if (Build.VERSION.SDK_INT >= 26) {
            // Safe browsing is on whenever isAllowSelect is false. Any Throwable is logged and
            // skipped, so the remaining settings still apply.
            try {
                settings.setSafeBrowsingEnabled(!flags.isAllowSelect());
            } catch (Throwable e) {
                Timber.w(e);
            }
        }

        try {
            // View flags 1, 2 and 4 are toggled independently, each from its own reader flag. Any
            // exception in this block is swallowed, so the cookie and debugging settings below are
            // still applied.
            if (flags.isVerticalText()) {
                webView.addFlags(1);
            } else {
                webView.removeFlags(1);
            }

            if (flags.isUseSerif()) {
                webView.addFlags(2);
            } else {
                webView.removeFlags(2);
            }

            if (flags.isWideMargins()) {
                webView.addFlags(4);
            } else {
                webView.removeFlags(4);
            }

            if (settingsSource.isContinuous()) {
                webView.setAcceptLanguageLocales(DateUtils2.getLocales());
            } else {
                webView.setAcceptLanguageLocales(null);
            }
        } catch (Exception ignored) {}

        boolean compactMode = flags.isCompactMode();
        // CookieManager.getInstance() is process-wide, so this value reaches every WebView.
        // Third-party cookies additionally need isRecentlyUsed and API 21+.
        CookieManager.getInstance().setAcceptCookie(compactMode);

        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, compactMode && flags.isRecentlyUsed());
        }

        if (Build.VERSION.SDK_INT >= 19) {
            // setWebContentsDebuggingEnabled is static and affects every WebView in the app.
            WebView.setWebContentsDebuggingEnabled(flags.isShowLineNumbers());
        }
    }

    public final void applyUserAgent(FastScrollWebView webView, String url) {
        // id00a8 holds the key of the setup last applied to this view: "f" for file URIs, the
        // hostname for a configured site, or the dictionary name for the global setup. A matching
        // key returns early without reapplying anything.
        String lastAuthority = (String) webView.getTag(R.id.id00a8);
        WebSettings settings = webView.getSettings();
        ReaderOptions flags = settingsSource.getReadingFlags();
        String authority;

        if (url != null && UrlHelper.instance.isFileUri(url)) {
            if ("f".equals(lastAuthority)) {
                return;
            }

            // File URIs get a transparent background, images and JavaScript on, the global suffix
            // as user agent and 100% text zoom, ignoring site and reader overrides.
            webView.setBackgroundColor(0);
            settings.setLoadsImagesAutomatically(true);
            settings.setBlockNetworkImage(false);
            settings.setJavaScriptEnabled(true);
            settings.setUserAgentString(settingsSource.getSuffix());
            applyUserAgentMetadata(settings);
            settings.setTextZoom(100);
            webView.setTag(R.id.id00a8, "f");
            return;
        } else {
            String hostname = UrlHelper.instance.getAuthority(url);
            SiteConf siteConf = tabManager.getSiteConf(hostname);
            // A site config counts only with a non-empty hostname and flag1 set; otherwise the
            // global branch below runs.
            if (hostname.length() > 0 && siteConf != null && siteConf.getFlag1()) {
                if (hostname.equals(lastAuthority)) {
                    return;
                }
                authority = hostname;
                boolean letterSpaced = siteConf.getFlag8(flags.isLetterSpaced());
                int chosen = siteConf.getUserAgentChoice();
                // -1000 sends the site back to the global choice from getSpacing. A value of 0 or
                // less uses the site's own user agent or the global suffix, while a positive value
                // uses TitleStore's title, so chosen 3 takes getTitle(3).
                if (chosen == -1000) {
                    chosen = settingsSource.getSpacing();
                }
                String suffix = chosen <= 0 ?
                        siteConf.getUserAgentOrDefault(settingsSource.getSuffix())
                        : TitleStore.getInstance().getTitle(chosen);
                settings.setUserAgentString(UserAgentFormatter.build(
                        chosen,
                        suffix,
                        settingsSource.getBackgroundImage(),
                        letterSpaced,
                        settingsSource.getRightPadding(),
                        settingsSource.getHintText(),
                        settingsSource.getLockFlags().getFlags()));
                // Runs after the new user-agent string is set, because applyUserAgentMetadata
                // reads that string.
                applyUserAgentMetadata(settings);
                // Each per-site getter takes the global value as its default, for example
                // getFlag4(isTwoPageSpread) for images. setBlockNetworkImage is always the inverse
                // of loadImages.
                settings.setJavaScriptEnabled(siteConf.getFlag2OrDefault(flags.isUnderlineText()));
                boolean loadImages = siteConf.getFlag4(flags.isTwoPageSpread());
                settings.setLoadsImagesAutomatically(loadImages);
                settings.setBlockNetworkImage(!loadImages);
                settings.setTextZoom(siteConf.getTextSizeOrDefault(settingsSource.getSelectionEnd()));
            } else {
                // Every unconfigured host shares this one key, so moving between two such hosts
                // skips reapplying.
                if (settingsSource.getDictionaryName().equals(lastAuthority)) {
                    return;
                }
                authority = settingsSource.getDictionaryName();
                int chosen = settingsSource.getSpacing();
                String suffix = chosen <= 0 ? settingsSource.getSuffix() : TitleStore.getInstance().getTitle(chosen);
                settings.setUserAgentString(UserAgentFormatter.build(
                        chosen,
                        suffix,
                        settingsSource.getBackgroundImage(),
                        flags.isLetterSpaced(),
                        settingsSource.getRightPadding(),
                        settingsSource.getHintText(),
                        settingsSource.getLockFlags().getFlags()));
                applyUserAgentMetadata(settings);
                settings.setJavaScriptEnabled(flags.isUnderlineText());
                settings.setLoadsImagesAutomatically(flags.isTwoPageSpread());
                settings.setBlockNetworkImage(!flags.isTwoPageSpread());
                settings.setTextZoom(settingsSource.getSelectionEnd());
            }
        }

        webView.setTag(R.id.id00a8, authority);
        // The background is opaque black (-16777216, that is 0xFF000000) when isAnimating and
        // either isFullscreen or isAutoFlip hold, otherwise white (-1).
        webView.setBackgroundColor(settingsSource.isAnimating() && (settingsSource.isFullscreen() || settingsSource.isAutoFlip()) ? -16777216 : -1);
    }

    public final boolean shouldOpenExternally(FastScrollWebView webView, String url, boolean isSubFrame) {
        if (webView == null || url == null) {
            // With no view or no url, only a main-frame navigation can return true, and only when
            // shouldUseExternal(url) is false.
            return !isSubFrame && !shouldUseExternal(url);
        }

        // A marked view returns false once and clears the marker.
        if (webView.getTag(R.id.id00a3) != null) {
            webView.setTag(R.id.id00a3, null);
            return false;
        }

        boolean external = true;
        boolean mainFrame = !isSubFrame;
        String currentUrl = webView.getUrl();
        boolean targetPackage = PackageUtils.isInternalUrl(webView.getContext(), url);
        boolean currentPackage = PackageUtils.isInternalUrl(webView.getContext(), currentUrl);

        // When the two URLs differ in being internal, the result stays true. Both internal gives
        // false. Otherwise a subframe gives false, and a main frame with shouldUseExternal(url)
        // false gives shouldUseExternal(currentUrl). The remaining main-frame case gives true
        // unless currentUrl is a listed URL.
        if (targetPackage == currentPackage) {
            if (targetPackage) {
                external = false;
            } else if (mainFrame && !shouldUseExternal(url)) {
                external = shouldUseExternal(currentUrl);
            } else if (!mainFrame || !SizeFormatter.isListedUrl(currentUrl)) {
                external = mainFrame;
            } else {
                external = false;
            }
        }

        return external;
    }

    public final void applyUserAgentMetadata(WebSettings settings) {
        if (settings == null || !WebViewFeature.isFeatureSupported("USER_AGENT_METADATA")) {
            return;
        }

        String currentUserAgent = settings.getUserAgentString();
        // Only non-Android user agents are rewritten; a null, empty or Android string keeps the
        // platform's metadata.
        if (currentUserAgent == null || currentUserAgent.isEmpty() || currentUserAgent.contains("Android")) {
            return;
        }

        UserAgentMetadata existingMetadata = WebSettingsCompat.getUserAgentMetadata(settings);
        String platform = "Unknown";
        boolean mobile = false;

        // Checked in order, so a string containing "Windows" is Windows even if it names another
        // platform too. Only iPhone or iPad sets mobile, and anything unmatched stays "Unknown".
        if (currentUserAgent.contains("Windows")) {
            platform = "Windows";
        } else if (currentUserAgent.contains("iPhone") || currentUserAgent.contains("iPad")) {
            platform = "iOS";
            mobile = true;
        } else if (currentUserAgent.contains("Macintosh")) {
            platform = "macOS";
        }

        List<UserAgentMetadata.BrandVersion> brands = new ArrayList<>();
        // Drops every brand whose name contains "Android" and keeps the rest in order.
        for (UserAgentMetadata.BrandVersion brand : existingMetadata.getBrandVersionList()) {
            if (!brand.getBrand().contains("Android")) {
                brands.add(brand);
            }
        }

        // The full version is trimmed and a blank one becomes null; the other fields are copied
        // from the existing metadata.
        String model = existingMetadata.getFullVersion();
        if (model != null) {
            model = model.trim();
            if (model.isEmpty()) {
                model = null;
            }
        }

        WebSettingsCompat.setUserAgentMetadata(settings, new UserAgentMetadata.Builder()
                .setPlatform(platform)
                .setPlatformVersion(existingMetadata.getPlatformVersion())
                .setFullVersion(model)
                .setModel(existingMetadata.getModel())
                .setBitness(existingMetadata.getBitness())
                .setArchitecture(existingMetadata.getArchitecture())
                .setWow64(existingMetadata.isWow64())
                .setMobile(mobile)
                .setBrandVersionList(brands)
                .build());
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // Every console message is reported as handled without being logged or forwarded.
        return true;
    }

    @Override
    public boolean onReceivedError(FastScrollWebView view, int errorCode, String description, String url) {
        Timber.d("error: %d, message: %s", errorCode, description);
        // -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME. The URL is offered to shouldHandleScheme,
        // its result is ignored, and the error counts as handled; other codes return false.
        if (errorCode == -10) {
            callbacks.shouldHandleScheme(url);
            return true;
        }
        return false;
    }

    @Override
    public boolean onConsoleMessageLegacy(String message, int lineNumber, String sourceID) {
        return true;
    }

    /**
     * Host hooks this client relies on; onPageReady wires most of them into the WebView.
     */
    public interface PageCallbacks {
        void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

        boolean isLongClickEnabled();

        boolean onViewTouch(View view, MotionEvent event);

        JsBridge getJsBridge();

        WebBridge createBridge(WebView webView);

        void onActionItemClick(ActionItem actionItem, String url);

        boolean shouldHandleScheme(String url);
    }
}
