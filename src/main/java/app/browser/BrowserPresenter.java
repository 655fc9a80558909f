package app.browser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.bookmark.BookmarkStore;
import app.browser.url.UrlHelper;
import app.browser.url.UrlUtils;
import app.browser.web.page.JsBridge;
import app.browser.web.page.TabRepository;
import app.browser.web.page.WebBridge;
import app.browser.webclient.DataDirGuardClient;
import app.browser.webclient.DialogClient;
import app.browser.webclient.NavigationStateClient;
import app.browser.webclient.PageClient;
import app.browser.webclient.PageLoadNotifier;
import app.browser.webclient.ResourceClient;
import app.browser.webclient.SslErrorClient;
import app.browser.webclient.TabFlagClient;
import app.browser.webclient.ThemeColorClient;
import app.browser.webclient.WebPermissionHandler;
import app.download.DownloadCommands;
import app.download.DownloadHelper;
import app.download.DownloadNameDialog;
import app.download.DownloadActions;
import app.download.util.UriUtil;
import download.task.StatusCodes;
import app.download.DownloadRequest;
import app.download.RecentFilesFragment;
import app.download.util.DownloadUtils;
import app.filter.FilterEngine;
import app.findbar.TranslateFragment;
import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.homepage2.HomepageGenerator;
import app.scanner.QrScanFragment;
import app.script.model.ScriptPattern;
import app.search.suggestion.SuggestionLoader;
import app.site.config.store.SiteRepository;
import app.sync.data.SyncSource;
import app.tabs.TabManagerImpl;
import app.tabs2.SimpleUrlSource;
import app.tabs2.TabController;
import app.tabs2.UrlSource;
import app.tabs3.TabEntry;
import app.tabs3.TabFileCodec;
import app.tabs3.TabRestorer;
import app.tabs3.TabSnapshot;
import app.tabs3.TabStore;
import app.tabs4.TabsFragment;
import app.text.chunk.ReadAloudDialog;
import app.theme.ThemeImportFragment;
import app.ui.util.FragmentUtils;
import app.ui.util.UiMessages;
import app.util2.InternalUrls;
import app.util2.ScriptInstaller;
import app.util2.SearchEngines;
import app.util2.UiThreads;
import app.webview.action.ActionItem;
import app.webview.ui.FastScrollWebView;
import download.engine.core.DownloadEngine;
import download.task.DownloadTask;
import inject.AppComponent2;
import mark.viz.gp.R;

/**
 * Engine side of the browser screen: owns the tab list and the web client chain, routes the
 * internal v:// addresses to their screens, starts downloads, blocks ads, records visits and keeps
 * closed tabs and the open tabs across restarts. The host is the browser fragment.
 */
public class BrowserPresenter implements BrowserStore, PageClient.PageCallbacks,
        ResourceClient.ResourceCallbacks, PageLoadNotifier.PageLoadListener {

    public final BrowserHost host;
    public final ReaderSettings settings;
    public final HistoryStore historyStore;
    public final SiteRepository siteRepository;
    public final FilterEngine filterEngine;
    public final SyncSource syncSource;
    public final BookmarkStore bookmarkStore;
    public final SuggestionLoader suggestionLoader;
    public final TabStore tabStore;
    public TabManagerImpl tabManager;
    public JsBridge jsBridge;
    public final Set<Integer> trustedViews = new HashSet<>();

    public BrowserPresenter(BrowserHost host, ReaderSettings settings, HistoryStore historyStore, SiteRepository siteRepository, FilterEngine filterEngine, SyncSource syncSource, BookmarkStore bookmarkStore, SuggestionLoader suggestionLoader, TabStore tabStore) {
        this.host = host;
        this.settings = settings;
        this.historyStore = historyStore;
        this.siteRepository = siteRepository;
        this.filterEngine = filterEngine;
        this.syncSource = syncSource;
        this.bookmarkStore = bookmarkStore;
        this.suggestionLoader = suggestionLoader;
        this.tabStore = tabStore;
    }

    /**
     * Builds the tab list with the engine delegates; the host adds its own UI delegates after
     * this. The order is the chain's priority order.
     */
    public void start(Context context) {
        tabManager = new TabManagerImpl(context);
        jsBridge = new JsBridge(this);
        tabManager.setChromeClient(new DataDirGuardClient());
        tabManager.setChromeClient(new PageClient(siteRepository, settings, this));
        tabManager.setChromeClient(new ResourceClient(new TabRepository(), this));
        tabManager.setChromeClient(new TabFlagClient(this));
        tabManager.setChromeClient(new PageLoadNotifier(this));
        tabManager.setChromeClient(new DialogClient());
        tabManager.setChromeClient(new SslErrorClient(settings));
    }

    /**
     * Delegates that report to the host's UI: page state, theme colour and site permissions.
     */
    public void addHostClients(NavigationStateClient.NavigationListener navigation, ThemeColorClient.ThemeColorListener themeColor, app.browser.webclient.PermissionHost permissions) {
        tabManager.setChromeClient(new NavigationStateClient(settings, navigation));
        tabManager.setChromeClient(new ThemeColorClient(new ThemeColorStore(), settings, themeColor));
        tabManager.setChromeClient(new WebPermissionHandler(siteRepository, settings, permissions));
    }

    /**
     * Typed text becomes a URL: an address is completed, anything else becomes the current search
     * engine's search URL.
     */
    public String resolveInput(String input) {
        if (input == null) {
            return null;
        }
        String text = input.trim();
        if (text.isEmpty() || InternalUrls.isInternalUrl(text) || UrlHelper.instance.isJavascriptUri(text)
                || UrlHelper.instance.isAboutUrl(text) || UrlHelper.instance.isDataUri(text)) {
            return text;
        }
        return UrlHelper.instance.normalizeUrl(text, getSearchUrl());
    }

    /**
     * The current engine's search URL; a saved engine keeps its template in the settings.
     */
    public String getSearchUrl() {
        return SearchEngines.getSearchUrl(settings);
    }

    public String getHomeUrl(Context context) {
        // 0 about:home and 2 about:bookmarks show the generated homepage, 1 a blank page, 3 the
        // address set.
        int mode = settings.getLineLength();
        if (mode == 3) {
            return settings.getCoverPath();
        }
        return mode == 1 ? "about:blank" : HomepageGenerator.prepareHomepageUrl(context);
    }

    /**
     * Loads in the current tab, or in a new tab when there is none; v:// addresses open their
     * screen instead.
     */
    public void loadUrl(String url) {
        if (url == null || url.isEmpty() || routeInternal(url)) {
            return;
        }
        TabController tab = tabManager.getCurrentTab();
        if (tab == null) {
            openTab(url, true);
        } else {
            tab.loadUrl(url);
        }
    }

    public TabController openTab(String url, boolean foreground) {
        if (url != null && routeInternal(url)) {
            return null;
        }
        // A background tab goes right after the current one, a foreground tab at the end.
        int index = foreground ? -1 : tabManager.getCurrentIndex() + 1;
        return tabManager.addTab(new SimpleUrlSource(url), index, foreground);
    }

    /**
     * A closed tab goes into the closed-tab store (its state in a file) before it leaves the list.
     */
    public void closeTab(int index) {
        TabController tab = tabManager.getTabAt(index);
        if (tab == null) {
            return;
        }
        String url = tab.getUrl();
        if (url != null && !url.isEmpty()) {
            TabEntry entry = new TabEntry(UUID.randomUUID().toString());
            entry.setUrl(url);
            entry.setTitle(tab.getTitle() == null ? url : tab.getTitle());
            entry.setLastVisitedAt(System.currentTimeMillis());
            File dir = new File(host.requireContext().getCacheDir(), "closed_tabs");
            dir.mkdirs();
            String path = new File(dir, entry.getId()).getAbsolutePath();
            if (TabFileCodec.writeBundle(tab.saveState(), path)) {
                entry.setFilePath(path);
            }
            UiThreads.runInBackground(() -> tabStore.updateTab(entry));
        }
        tabManager.removeTab(index);
    }

    /**
     * Reopens stored closed tabs by id and drops them from the store.
     */
    public void restoreClosedTabs(String[] ids, String selectedId) {
        List<String> restored = new ArrayList<>();
        for (String id : ids) {
            TabEntry entry = tabStore.getTab(id);
            if (entry == null) {
                continue;
            }
            boolean select = id.equals(selectedId) || (selectedId == null && restored.isEmpty());
            tabManager.addTab(TabFileCodec.toSavedTab(entry), -1, select);
            restored.add(id);
        }
        if (!restored.isEmpty()) {
            UiThreads.runInBackground(() -> tabStore.deleteTabs(restored));
        }
    }

    /**
     * Writes the open tabs as the bundle file TabRestorer reads at the next start.
     */
    public void saveOpenTabs(Context context) {
        Bundle bundle = new Bundle();
        List<TabController> tabs = tabManager.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            bundle.putBundle("tab_" + i, tabs.get(i).saveState());
        }
        bundle.putInt("cur", tabManager.getCurrentIndex());
        TabRestorer.clearRestoredTabs(context);
        if (!tabs.isEmpty()) {
            TabFileCodec.writeBundle(bundle, new File(context.getFilesDir(), "RESTORED_TABS").getAbsolutePath());
        }
    }

    /**
     * Reopens the tabs saved by saveOpenTabs; returns false when there were none.
     */
    public boolean restoreOpenTabs(Context context) {
        TabSnapshot snapshot = TabRestorer.restoreTabs(context);
        if (snapshot.isEmpty()) {
            return false;
        }
        List<UrlSource> tabs = snapshot.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            tabManager.addTab(tabs.get(i), -1, i == snapshot.getSelectedIndex());
        }
        return true;
    }

    /**
     * Each finished visit to a web page goes into the history, except in private mode (the
     * incognito bit of the reading options).
     */
    public void recordVisit(String title, String url) {
        if (settings.getReadingFlags().isBoldText() || url == null || !UrlHelper.instance.isWebUrl(url)) {
            return;
        }
        String name = title == null || title.isEmpty() ? url : title;
        UiThreads.runInBackground(() -> historyStore.saveHistory(url, name));
    }

    /**
     * Runs a sync round when one is due, off the UI thread.
     */
    public void syncIfDue() {
        UiThreads.runInBackground(() -> syncSource.getItems(false));
    }

    /**
     * Opens the screen an internal address names; returns false for any other address.
     */
    public boolean routeInternal(String address) {
        if (address == null) {
            return false;
        }
        String url = address.regionMatches(true, 0, "via://", 0, 6) ? "v://" + address.substring(6) : address;
        if (!InternalUrls.isInternalUrl(url)) {
            return false;
        }
        Fragment fragment = (Fragment) host;
        if (InternalUrls.extractFolderId(url) != null) {
            // A folder's home shortcut: its bookmarks in the picker, the chosen one loads here.
            app.bookmark.folder.FilePickerDialog.newInstance(InternalUrls.extractFolderId(url)).show(fragment.getChildFragmentManager(), "bookmarks");
        } else if (InternalUrls.isBookmarksUrl(url)) {
            FragmentUtils.replaceWithArgs(fragment, TabsFragment.class, TabsFragment.newArguments(true, 1));
        } else if (InternalUrls.isHistoryUrl(url)) {
            FragmentUtils.replaceWithArgs(fragment, TabsFragment.class, TabsFragment.newArguments(true, 2));
        } else if (InternalUrls.isTabsUrl(url)) {
            Pair<String[], String> ids = InternalUrls.parseRestoreIds(url);
            if (ids != null) {
                restoreClosedTabs(ids.first, ids.second);
            } else {
                FragmentUtils.replaceWithClass(fragment, ClosedTabsFragment.class);
            }
        } else if (InternalUrls.isDownloaderUrl(url)) {
            FragmentUtils.replaceWithArgs(fragment, RecentFilesFragment.class, RecentFilesFragment.createArguments(true));
        } else if (InternalUrls.isScannerUrl(url)) {
            FragmentUtils.replaceWithClass(fragment, QrScanFragment.class);
        } else if (InternalUrls.isReadAloudUrl(url)) {
            ReadAloudDialog.newInstance().show(fragment.getChildFragmentManager(), "readaloud");
        } else if (InternalUrls.isTranslatorUrl(url)) {
            Bundle args = new Bundle();
            args.putString("text", InternalUrls.extractTranslateText(url));
            ((ActionHost) host).showPanel(TranslateFragment.class, args);
        } else if (InternalUrls.isSkinsUrl(url)) {
            FragmentUtils.replaceWithClass(fragment, ThemeImportFragment.class);
        } else if (InternalUrls.isSearchUrl(url)) {
            String query = InternalUrls.extractSearchQuery(url);
            if (query != null && !query.isEmpty()) {
                loadUrl(UrlUtils.INSTANCE.fillTemplate(getSearchUrl(), query));
            }
        } else if (InternalUrls.isBlockerUrl(url)) {
            // The blocked page was confirmed: it opens without the blocker's stop.
            loadUrl(InternalUrls.extractBlockedUrl(url));
        } else if (InternalUrls.isErrorUrl(url)) {
            loadUrl(InternalUrls.extractErrorUrl(url));
        }
        return true;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        TabController tab = tabManager.getCurrentTab();
        if (url != null && url.startsWith("blob:")) {
            // The page reads the blob and hands it back as a data: URL (JsBridge.download).
            host.runOnMainThread(() -> currentWebView().loadUrl(BlobScripts.blobDownloadScript(host.requireContext(), jsBridge.getSecret(), url)));
            return;
        }
        DownloadRequest request = new DownloadRequest.DownloadRequestBuilder().url(url).userAgent(userAgent)
                .contentDisposition(contentDisposition).mimeType(mimeType).contentLength(contentLength)
                .referer(tab == null ? null : tab.getUrl()).path(settings.getCurrentPath()).build();
        host.runOnMainThread(() -> {
            DownloadNameDialog dialog = DownloadNameDialog.newInstance(request);
            dialog.setConfirmListener(this::startDownload);
            dialog.show(((Fragment) host).getChildFragmentManager(), "download");
        });
    }

    /**
     * Adds the download to the app's download list (into the download folder when the request
     * names none) and starts it.
     */
    public void startDownload(DownloadRequest request) {
        Context context = host.requireContext();
        String path = request.getPath() == null || request.getPath().isEmpty() ? settings.getCurrentPath() : request.getPath();
        String name = request.getFileName();
        if (name == null || name.isEmpty()) {
            name = DownloadUtils.guessFileName(request.getUrl(), request.getContentDisposition(), request.getMimeType());
        }
        // The downloader chosen in the settings: the system download manager or another app.
        DownloadActions actions = DownloadActions.getInstance();
        actions.selectTarget(settings.getTooltip());
        if (actions.isSystemApp() && UriUtil.isHttpUrl(request.getUrl())) {
            long systemId = actions.enqueueDownload(context, request.getUrl(), name, request.getUserAgent(), request.getMimeType());
            if (systemId > 0) {
                String ids = settings.getDisplayText();
                settings.setDisplayText(ids == null || ids.isEmpty() ? String.valueOf(systemId) : ids + "," + systemId);
            }
            return;
        }
        if (actions.isCustomApp() && actions.shareText(context, request.getUrl())) {
            return;
        }
        DownloadTask task = new DownloadTask();
        task.setName(name);
        task.setPath(path);
        task.setUrl(request.getUrl());
        task.setMimeType(request.getMimeType());
        task.setReferer(request.getReferer());
        if (request.getUserAgent() != null) {
            task.setHeader("User-Agent", request.getUserAgent());
        }
        task.setTotalSize(request.getContentLength());
        // Stored stopped: the download service's resume command starts it.
        task.setStatus(StatusCodes.STATUS_ON_QUEUE);
        // 2: no folder or name, 3: the file cannot be made there.
        if (DownloadHelper.updateTask(context, task, path) >= 2) {
            UiMessages.showPopupRes(context, R.string.str0110);
            return;
        }
        long id = DownloadEngine.getManager(context).insert(task);
        task.setId(id);
        if (id > 0) {
            DownloadCommands.resumeDownload(context, id);
        }
    }

    @Override
    public boolean isLongClickEnabled() {
        // A long press on a link or image opens the link menu through the host's link handler.
        return ((ActionHost) host).requestLinkMenu();
    }

    @Override
    public boolean onViewTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public JsBridge getJsBridge() {
        return jsBridge;
    }

    @Override
    public WebBridge createBridge(WebView webView) {
        return new WebBridge(webView);
    }

    /**
     * Selection menu: the first extra item searches the selected text, the second translates it.
     */
    @Override
    public void onActionItemClick(ActionItem actionItem, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (actionItem.getId() == PageClient.MENU_ITEM_FIRST) {
            openTab(UrlUtils.INSTANCE.fillTemplate(getSearchUrl(), text), true);
        } else if (actionItem.getId() == PageClient.MENU_ITEM_SECOND) {
            routeInternal(InternalUrls.buildTranslateUrl(text));
        }
    }

    @Override
    public boolean shouldHandleScheme(String url) {
        if (url == null || !(InternalUrls.isInternalUrl(url) || url.regionMatches(true, 0, "via://", 0, 6))) {
            return false;
        }
        host.runOnMainThread(() -> routeInternal(url));
        return true;
    }

    /**
     * The third argument is the page the request comes from. The blocker stylesheet is served
     * here; blocked requests get an empty answer.
     */
    @Override
    public WebResourceResponse interceptRequest(WebResourceRequest request, String url, String pageUrl) {
        // The chosen font, as the page font script asks for it.
        int font = url == null ? -1 : url.indexOf("/via_custom_font/");
        if (font >= 0) {
            return AppComponent2.getFontDirectory().createFontResponse(Uri.decode(url.substring(font + 17)));
        }
        if (url == null || filterEngine == null || !isBlockingOn(pageUrl)) {
            return null;
        }
        if (url.endsWith("via_inject_blocker.css")) {
            String css = filterEngine.getStyleRules(pageUrl);
            return new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream((css == null ? "" : css).getBytes()));
        }
        boolean block = request != null ? filterEngine.shouldBlockRequest(request, pageUrl) : filterEngine.shouldBlockUrl(url, pageUrl);
        if (!block) {
            return null;
        }
        String ext = UrlHelper.instance.getFileExtension(url);
        return ext != null && Arrays.asList("gif", "png", "jpg", "jpeg", "webp").contains(ext) ? FilterEngine.GIF_RESPONSE : FilterEngine.EMPTY_RESPONSE;
    }

    /** Ad-block for the page's host: its own rule when it has one, else the switch for all sites. */
    public final boolean isBlockingOn(String pageUrl) {
        boolean global = settings.getReadingFlags().isPrimary();
        app.site.config.SiteConf conf = siteRepository.getSiteConf(UrlHelper.instance.getAuthority(pageUrl));
        return conf != null && conf.getFlag1() ? conf.getFlag16(global) : global;
    }

    @Override
    public void onBlockerStateChanged(boolean blocked) {
        host.runOnMainThread(() -> ((ActionHost) host).showBlockerState(blocked));
    }

    /**
     * Called at each load stage (1 start, 2 content loaded, 4 finished): runs the user scripts
     * that match the page at that stage, and the element hiding and the chosen font once the
     * content is there.
     */
    @Override
    public boolean isFlagEnabled(WebView view, int flag) {
        String url = view.getUrl();
        if (url == null || !UrlHelper.instance.isWebUrl(url) || !view.getSettings().getJavaScriptEnabled()) {
            return false;
        }
        if (flag == 1) {
            // Keeps the page's blobs for a later download, and reports clicks on download links and
            // login forms.
            view.evaluateJavascript(BlobScripts.blobCaptureScript(view.getContext()), null);
            view.evaluateJavascript(WebViewScripts.getDownloadHookScript(view.getContext(), jsBridge.getSecret()), null);
            view.evaluateJavascript(WebViewScripts.getLoginScript(view.getContext(), jsBridge.getSecret()), null);
        }
        if (flag == 2 && filterEngine != null && isBlockingOn(url) && filterEngine.hasElementHiding(url)) {
            Uri page = Uri.parse(url);
            view.evaluateJavascript("(function(){var l=document.createElement('link');l.rel='stylesheet';l.href='"
                    + page.getScheme() + "://" + page.getAuthority()
                    + "/via_inject_blocker.css';(document.head||document.documentElement).appendChild(l);})();", null);
        }
        String font = settings.getSource();
        if (flag == 2 && font != null && !font.isEmpty()) {
            Uri page = Uri.parse(url);
            view.evaluateJavascript(FontScripts.getCustomFontScript(view.getContext(),
                    page.getScheme() + "://" + page.getAuthority() + "/via_custom_font/" + Uri.encode(font)), null);
        }
        List<ScriptPattern> scripts = AppComponent2.getScriptManager().getScriptStore().listSettings(url, flag);
        if (scripts != null) {
            for (ScriptPattern script : scripts) {
                view.evaluateJavascript(wrapUserScript(script), null);
            }
        }
        return true;
    }

    /**
     * A user script after its @require files, with the GM value and resource API it calls, through
     * the page's "via_gm" object under the handle WebBridge gives the script's id; values are kept
     * as JSON.
     */
    public static String wrapUserScript(ScriptPattern script) {
        StringBuilder requires = new StringBuilder();
        for (String url : script.getRequires() != null ? script.getRequires() : new String[0]) {
            String text = AppComponent2.getScriptManager().getScriptStore().getScriptTemplate(url);
            requires.append(text != null ? text : "").append('\n');
        }
        return "(function(){var s=" + JSONObject.quote(WebBridge.handleOf(script.getScriptId())) + ",b=window.via_gm;"
                + "function GM_getValue(k,d){var v=b.getValue(s,k);return v==null?d:JSON.parse(v);}"
                + "function GM_setValue(k,v){b.setValue(s,k,JSON.stringify(v));}"
                + "function GM_deleteValue(k){b.deleteValue(s,k);}"
                + "function GM_listValues(){return JSON.parse(b.listValues(s));}"
                + "function GM_getResourceText(n){return b.getResourceText(s,n);}"
                + "function GM_getResourceURL(n){return b.getResourceURL(s,n);}"
                + "var GM={getValue:function(k,d){return Promise.resolve(GM_getValue(k,d));},"
                + "setValue:function(k,v){return Promise.resolve(GM_setValue(k,v));},"
                + "deleteValue:function(k){return Promise.resolve(GM_deleteValue(k));},"
                + "listValues:function(){return Promise.resolve(GM_listValues());}};\n"
                + requires + script.getContent() + "\n})();";
    }

    @Override
    public void onUserScriptFound(String url) {
        host.runOnMainThread(() -> new ScriptInstaller((Fragment) host).installFromUrl(url));
    }

    @Override
    public void onPageRestricted(WebView view) {
        trustedViews.remove(view.getId());
    }

    @Override
    public void onPageAllowed(WebView view) {
        trustedViews.add(view.getId());
    }

    /**
     * Internal pages (homepage, v:// screens) may use the app's page commands; other pages may not.
     */
    public boolean isTrusted(WebView view) {
        return view != null && trustedViews.contains(view.getId());
    }

    public FastScrollWebView currentWebView() {
        TabController tab = tabManager.getCurrentTab();
        return tab == null ? null : tab.getCurrentWebView();
    }
}
