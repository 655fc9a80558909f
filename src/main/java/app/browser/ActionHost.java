/*
 * Builds the browser screen in code and registers itself with the presenter's tab manager as the
 * chrome-client callbacks and tab listener. It turns clicks, long presses, swipes, menu ids and
 * fragment results into tab operations on the presenter, which the injection graph provides in
 * onCreate and which every later method relies on. The view fields exist only between onCreateView
 * and the view's teardown, so many web callbacks test them for null first. Panels live in
 * panelFrame under the one tag "panel" of the child manager, and pending file, permission and
 * full-screen requests are held in fields until their answer arrives.
 */
package app.browser;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.browser.menu.BrowserMenuDialog;
import app.browser.menu.MenuEditFragment;
import app.browser.url.ReaderModeController;
import app.browser.url.TranslateScripts;
import app.browser.url.UrlHelper;
import app.browser.url.UrlUtils;
import app.browser.url.WebViewEvaluator;
import app.browser.webclient.FileChooserClient;
import app.browser.webclient.FullscreenClient;
import app.browser.webclient.HttpAuthClient;
import app.browser.webclient.NavigationStateClient;
import app.browser.webclient.PermissionHost;
import app.browser.webclient.ThemeColorClient;
import app.browser.webclient.WindowClient;
import app.bind.SearchBarFragment;
import app.data.model.HistoryItem;
import app.dialog.DialogBuilder;
import app.favorite.BookmarkFormFragment;
import app.favorite.PagerFragment;
import app.filter.ui.SiteSettingsFragment;
import app.filters.CustomFiltersFragment;
import app.findbar.AddressFragment;
import app.findbar.ContainerFragment;
import app.findbar.FindInPageFragment;
import app.findbar.GravityFragment;
import app.findbar.GravityFragmentBuilder;
import app.findbar.ItemListFragment;
import app.findbar.ResultListFragment;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import app.network.NetworkChangeObserver;
import app.network.NetworkObserverFactory;
import app.password.PasswordEntry;
import app.password.PasswordRepository;
import app.session.BookmarkHelper;
import app.sitesettings.DomainOptionsFragment;
import app.storage.sync.SearchEngine;
import app.ui.rows.PrioritySorter;
import app.ui.util.ArrayUtils;
import app.ui.util.StringUtils;
import app.tabs2.TabController;
import app.tabs2.TabEventListener;
import app.tabs2.UrlSource;
import app.tabs2.WebTab;
import app.tabs5.ItemStripView;
import app.tabs5.PassPanelView;
import app.tabs5.PlayerControlBar;
import app.tabs5.SecureToolbar;
import app.tabs5.SwipeDismissTouchHandler;
import app.tabs5.TabCountBar;
import app.tabs5.TabStrip;
import app.text.chunk.ReadAloudCommands;
import app.text.chunk.ReadAloudManager;
import app.text.chunk.ReadAloudTask;
import app.ui.settings.ConfigListFragment;
import app.ui.settings.LocationSettingsFragment;
import app.ui.settings.SettingsFragment;
import app.ui.settings.SettingsFragment2;
import app.ui.util.FragmentUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.UiMessages;
import app.url.state.UrlBundles;
import app.url.state.UrlEntry;
import app.util2.DataClearHelper;
import app.util2.FileUtils;
import app.util2.FileUtils2;
import app.util2.IntentUtils;
import app.wallpaper.BackgroundCache;
import app.webview.ui.FastScrollWebView;
import app.webview.ui.WebViewStateHolder;
import inject.AppComponent2;
import k.a.z.analytics.AnalyticsTracker;
import mark.viz.gp.R;

/**
 * The browser screen: address bar, page area and bottom bar around the current tab's web view.
 * Its presenter (the store the graph gives it) owns the tabs; this fragment answers the web
 * delegates that need the UI, the overlay panels and the widgets, and routes the browser menu.
 */
public class ActionHost extends Fragment implements BrowserHost, PermissionHost, TabEventListener,
        NavigationStateClient.NavigationListener, ThemeColorClient.ThemeColorListener,
        WindowClient.WindowCallbacks, FileChooserClient.FileChooserCallbacks,
        HttpAuthClient.HttpAuthCallback, FullscreenClient.FullscreenCallbacks,
        FindInPageFragment.FindListener, ItemListFragment.ItemListener, ResultListFragment.ResultListener,
        AddressFragment.ActionListener, ItemStripView.ItemStripCallback, PassPanelView.PassPanelCallback,
        PlayerControlBar.ControlCallback, SwipeDismissTouchHandler.SwipeCallback,
        TabStrip.OnTabClickListener, TabStrip.OnDeleteClickListener, TabStrip.OnNewTabClickListener,
        LinkHandler.LinkListener, SiteSettingsFragment.UrlOpenListener {

    /** What the input screen sends, with the tab id after it, for an open-tab suggestion. */
    public static final String SWITCH_TAB = "VIA-SWITCH-TAB:";
    /**
     * Set by the graph in onCreate. setIncognito, createWindow and onLoginForm read its reading
     * flags' bold-text bit as private mode and the animated-transition bit as popup blocking.
     */
    public ReaderSettings listener;
    /**
     * store is the field the graph fills; presenter is the same object cast, so the two always
     * refer to one instance.
     */
    public BrowserStore store;
    public BrowserPresenter presenter;

    /**
     * Created in onCreateView, so they are null before then; the web callbacks test addressBar,
     * passPanel, engineStrip and content before use.
     */
    public SecureToolbar addressBar;
    public WallpaperOverlay content;
    public FrameLayout panelFrame;
    public PassPanelView passPanel;
    public ItemStripView engineStrip;
    public TabCountBar bottomBar;
    /**
     * Target message for requestFocusNodeHref; the link it receives reaches this screen, as its
     * listener, in onLink.
     */
    public final LinkHandler linkHandler = new LinkHandler();
    /**
     * Main-thread handler used by runOnMainThread and by the deferred home-tab check in
     * onTabSelected(int).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public NetworkChangeObserver networkObserver;
    public OnBackPressedCallback backCallback;

    /**
     * Non-null exactly while a page's full-screen view is attached to the decor view; onBack and
     * showFullscreenView test it.
     */
    public View fullscreenView;
    public WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * onFilesChosen answers each of these that is set and then clears both, so each page request
     * gets one answer.
     */
    public ValueCallback<Uri[]> filesCallback;
    public ValueCallback<Uri> fileCallback;
    /**
     * Held between requestAndroidPermissions and onPermissionsResult; requestedPermissions is the
     * full list that was asked for, including the ones already granted.
     */
    public PermissionHost.ResultCallback permissionCallback;
    public String[] requestedPermissions;
    /**
     * Registered in onCreate because activity-result launchers have to be registered before the
     * fragment is started.
     */
    public ActivityResultLauncher<String> fileLauncher;
    public ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * The "url" argument is opened once, in onViewCreated, and removed from the arguments there.
     */
    public static Bundle newArguments(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The graph sets listener (settings) and store (this host's presenter).
        AppComponent2.getCallbackFactory().create(this).accept(this);
        // The cast ties the graph's store to BrowserPresenter; everything below, and every later
        // callback, goes through this presenter.
        presenter = (BrowserPresenter) store;
        presenter.start(requireActivity());
        presenter.addHostClients(this, this, this);
        // Four chrome delegates; each calls back into this screen, for new windows, file choosing,
        // HTTP auth and full screen.
        presenter.tabManager.setChromeClient(new WindowClient(this));
        presenter.tabManager.setChromeClient(new FileChooserClient(this));
        HttpAuthClient authClient = new HttpAuthClient();
        authClient.setListener(this);
        presenter.tabManager.setChromeClient(authClient);
        presenter.tabManager.setChromeClient(new FullscreenClient(requireActivity(), this));
        // Tab list events drive the tab counter and the home-tab fallback; the listener is removed
        // again in onDestroy.
        presenter.tabManager.addListener(this);
        linkHandler.setListener(this);

        fileLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onFilesChosen);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);
        registerResultListeners();
        // The input screen offers the open tabs to switch to.
        getParentFragmentManager().addFragmentOnAttachListener((manager, fragment) -> {
            if (fragment instanceof SearchBarFragment) ((SearchBarFragment) fragment).setHistory(openTabItems());
        });

        // Listening starts in onStart and stops in onStop; each change updates the current page's
        // network-available state.
        networkObserver = NetworkObserverFactory.create();
        networkObserver.setCallback(this::onNetworkChanged);
        // Registered with this fragment as lifecycle owner, so the dispatcher uses it only while
        // the fragment is at least started.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Results of the screens this one opens. One listener per key and manager, so they are set
     * again whenever this screen comes back.
     */
    public final void registerResultListeners() {
        // "menu_result" and the chat's "result" come from dialogs in the child manager, the rest
        // from screens in the parent manager; "result" is used in both and is told apart by the
        // manager it arrives on.
        getChildFragmentManager().setFragmentResultListener("menu_result", this, (key, result) -> onMenuResult(result.getInt("id"), result.getInt("flags")));
        getParentFragmentManager().setFragmentResultListener("input", this, (key, result) -> onInput(result.getString("input")));
        getParentFragmentManager().setFragmentResultListener("result", this, (key, result) -> openEntries(UrlBundles.fromBundle(result)));
        // A scanned code is resolved like typed input and always opens in a new tab.
        getParentFragmentManager().setFragmentResultListener("qrcode", this, (key, result) -> openTab(presenter.resolveInput(result.getString("qrcode"))));
        // Three keys share one action: any favorite or bookmark change regenerates a homepage that
        // is on show.
        for (String key : new String[]{"favoriteChanged", "fav_result", "bookmarkDialogResult2"}) getParentFragmentManager().setFragmentResultListener(key, this, (k, result) -> refreshHome());
        getParentFragmentManager().setFragmentResultListener("restore_tabs", this, (key, result) -> presenter.restoreClosedTabs(result.getStringArray("tabs"), result.getString("selected")));
        getChildFragmentManager().setFragmentResultListener("result", this, (key, result) -> onChatResult(result.getInt("action")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // One height serves the address bar, engine strip, password strip and bottom bar.
        int barHeight = ResourceUtils.getDimen(context, R.dimen.dimen0001);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addressBar = new SecureToolbar(context);
        root.addView(addressBar, new LinearLayout.LayoutParams(-1, barHeight));
        // The engine strip: over a search results page, the same query with another engine.
        engineStrip = new ItemStripView(context);
        engineStrip.setCallback(this);
        engineStrip.setVisibility(View.GONE);
        root.addView(engineStrip, new LinearLayout.LayoutParams(-1, barHeight));
        FrameLayout body = new FrameLayout(context);
        // With height 0 and weight 1, the body takes whatever height the three bars leave.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        content = new WallpaperOverlay(context);
        body.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // The password strip: the saved accounts of a page with a login form, over the page foot.
        passPanel = new PassPanelView(context);
        passPanel.setCallback(this);
        passPanel.setBackground(app.ui.theme.ThemeDrawables.getBackgroundDrawable(context));
        passPanel.setVisibility(View.GONE);
        body.addView(passPanel, new FrameLayout.LayoutParams(-1, barHeight, Gravity.BOTTOM));
        // panelFrame is added last to the body, so panels draw above the page and the password
        // strip; its generated id is the container that showPanel replaces into.
        panelFrame = new FrameLayout(context);
        panelFrame.setId(View.generateViewId());
        body.addView(panelFrame, new FrameLayout.LayoutParams(-1, -1));
        bottomBar = new TabCountBar(context);
        root.addView(bottomBar, new LinearLayout.LayoutParams(-1, barHeight));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addressBar.setOnItemClickListener(this::onAddressBarClick);
        addressBar.setOnItemLongClickListener(this::onAddressBarLongClick);
        bottomBar.setOnItemClickListener(this::onBottomBarClick);
        bottomBar.setOnItemLongClickListener(this::onBottomBarLongClick);
        // The private-mode state is shown without animation here; setIncognito animates it when
        // the user switches it.
        boolean incognito = listener.getReadingFlags().isBoldText();
        addressBar.setIncognitoModeEnabled(incognito);
        addressBar.animateIncognitoButton(!incognito, false);
        // A home tab opens only when there are no tabs and restoreOpenTabs brought none back.
        if (presenter.tabManager.getTabCount() == 0 && !presenter.restoreOpenTabs(requireContext())) {
            openTab(presenter.getHomeUrl(requireContext()));
        }
        String url = getArguments() == null ? null : getArguments().getString("url");
        if (url != null) {
            // Removed so the address opens once and not again when the view is created anew.
            getArguments().remove("url");
            // Posted: a v:// screen opens over this one only once it is shown.
            view.post(() -> openUrl(url));
        }
        // Puts the current tab's web view into the page area, or empties the area when there is no
        // tab.
        onTabSelected(presenter.currentWebView());
        updateCounter();
        content.setNightModeEnabled(listener.isAnimating());
        applyWallpaper();
    }

    /**
     * The wallpaper chosen in the home page designer, as BackgroundCache scaled it for this
     * screen, behind the pages (file pages, the home page among them, are see-through).
     */
    public final void applyWallpaper() {
        // With a file present the drawable is loaded again on each call; with none, only an image
        // already set is cleared, so a removed wallpaper disappears.
        File wallpaper = new File(BackgroundCache.currentFilePath(requireContext()));
        if (wallpaper.exists()) {
            content.setWallpaperEnabled(true);
            content.setWindowBackgroundImage(android.graphics.drawable.Drawable.createFromPath(wallpaper.getPath()));
        } else if (content.hasWallpaperImage()) {
            content.setWindowBackgroundImage(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        networkObserver.startListening(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current tab is resumed and paused with this screen; settings changed on other
        // screens are applied on each resume.
        presenter.tabManager.resumeCurrentTab();
        applyChangedSettings();
    }

    @Override
    public void onPause() {
        presenter.tabManager.pauseCurrentTab();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Open tabs are saved on every stop, which is what restoreOpenTabs in onViewCreated reads
        // back.
        presenter.saveOpenTabs(requireContext());
        presenter.syncIfDue();
        networkObserver.stopListening(requireContext());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the tabs, so removing them sends no tab events to this
        // ending screen.
        presenter.tabManager.removeListener(this);
        presenter.tabManager.removeAllTabs();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            registerResultListeners();
            // Night mode, the wallpaper and the page settings may have been changed on the screen
            // that covered this one, so they are read again.
            content.setNightModeEnabled(listener.isAnimating());
            applyWallpaper();
            applyChangedSettings();
        }
    }

    /**
     * Settings screens mark a change of the page settings (OptionFlags' highlighted bit); every
     * open page then forgets what PageClient applied last (its id00a8 tag), so its next load
     * applies the settings again. A change of the reader look (the bold bit) reaches the current
     * page at once when it shows the reader view.
     */
    public final void applyChangedSettings() {
        OptionFlags flags = OptionFlags.getInstance();
        FastScrollWebView current = presenter.currentWebView();
        // The bit is cleared before the query, so one change triggers one query; the answer comes
        // to onBooleanResult through BooleanForwarder.
        if (flags.isBoldFlag() && current != null) {
            flags.setBoldFlag(false);
            ReaderModeController.INSTANCE.queryReaderActive(new WebViewEvaluator(current), new BooleanForwarder(this));
        }
        if (!flags.isHighlighted()) {
            return;
        }
        flags.setHighlighted(false);
        for (TabController tab : presenter.tabManager.getTabs()) {
            for (WebViewStateHolder page : ((WebTab) tab).tabs) {
                // Pages with no web view are skipped; clearing the tag is what makes the next load
                // apply the settings again.
                if (page.peekWebView() != null) page.peekWebView().setTag(R.id.id00a8, null);
            }
        }
    }

    /**
     * Back closes, in order: full screen video, an open panel, the page's history; with nothing
     * left it goes on to the activity (screens above this one are popped there first).
     */
    public final void onBack() {
        // While hidden, or while screens are on this manager's back stack, the key belongs to
        // them.
        if (isHidden() || getParentFragmentManager().getBackStackEntryCount() > 0) {
            passBack();
        } else if (fullscreenView != null) {
            exitFullscreen();
        } else if (closePanel()) {
            return;
        } else if (currentItem() != null && currentItem().hasBackHistory()) {
            currentItem().goBack();
        } else {
            passBack();
        }
    }

    public final void passBack() {
        // Disabling the callback around the dispatch makes the dispatcher pass over it to the next
        // handler; otherwise the call would come straight back to onBack. It is enabled again
        // right after.
        backCallback.setEnabled(false);
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
        backCallback.setEnabled(true);
    }

    // ---- address bar, bottom bar ----

    public final void onAddressBarClick(View v) {
        int id = v.getId();
        if (id == SecureToolbar.titleId) {
            openSearchBar();
        } else if (id == SecureToolbar.tabId) {
            showTabSwitcher();
        } else if (id == SecureToolbar.shieldId) {
            showPageMenu();
        } else if (id == SecureToolbar.incognitoId) {
            // A click on the incognito button always turns private mode off.
            setIncognito(false);
        }
    }

    public final boolean onAddressBarLongClick(View v) {
        int id = v.getId();
        if (id == SecureToolbar.tabId) {
            openTab(presenter.getHomeUrl(requireContext()));
        } else if (id == SecureToolbar.titleId) {
            showPanel(AddressFragment.class, null);
        } else {
            // False leaves the long press unhandled, so the view's own handling goes on.
            return false;
        }
        return true;
    }

    public final void onBottomBarClick(View v) {
        int id = v.getId();
        TabController tab = currentItem();
        if (id == TabCountBar.ID_FIRST_BUTTON) {
            if (tab != null) tab.goBack();
        } else if (id == TabCountBar.ID_SECOND_BUTTON) {
            if (tab != null) tab.goForward();
        } else if (id == TabCountBar.ID_THIRD_BUTTON) {
            // The home button loads the homepage into the current tab, while long presses and the
            // gesture action open it in a new tab.
            presenter.loadUrl(presenter.getHomeUrl(requireContext()));
        } else if (id == TabCountBar.ID_COUNTER) {
            showTabSwitcher();
        } else if (id == TabCountBar.ID_FIFTH_BUTTON) {
            showMenu();
        }
    }

    public final boolean onBottomBarLongClick(View v) {
        int id = v.getId();
        // Buttons 0 to 4 in the order the gesture settings show them.
        int button = java.util.Arrays.asList(TabCountBar.ID_FIRST_BUTTON, TabCountBar.ID_SECOND_BUTTON, TabCountBar.ID_THIRD_BUTTON, TabCountBar.ID_COUNTER, TabCountBar.ID_FIFTH_BUTTON).indexOf(id);
        // A gesture action chosen for the button wins; only when runGesture declines does the
        // button's own long press run. For example, a long press on the counter (index 3) with
        // getBatteryLevel() at 1 opens the tab switcher instead of a home tab.
        if (button >= 0 && runGesture(button)) return true;
        if (id == TabCountBar.ID_COUNTER) {
            openTab(presenter.getHomeUrl(requireContext()));
        } else if (id == TabCountBar.ID_FIRST_BUTTON) {
            presenter.routeInternal("v://history");
        } else if (id == TabCountBar.ID_FIFTH_BUTTON) {
            FragmentUtils.replaceWithClass(this, SettingsFragment2.class);
        } else if (id == TabCountBar.ID_THIRD_BUTTON) {
            showChat();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs the action the gesture settings chose for a bottom bar button's long press (0 to 4) or
     * a swipe on it (5 right, 6 left); false when the choice is none or one with no job here, and
     * the bar's own action runs. Action codes are those of ActionTitles; each runs the job whose
     * button or menu item bears the same title.
     */
    public final boolean runGesture(int gesture) {
        // Indexes follow the javadoc: 0 to 4 are the buttons, 5 the right swipe and 6 the left
        // swipe; callers pass only values in 0 to 6.
        int[] actions = {listener.getCharCount(), listener.getScrollOffset(), listener.getFontWeight(), listener.getBatteryLevel(), listener.getReadCount(), listener.getMaximumWidth(), listener.getPageHeight()};
        TabController tab = currentItem();
        switch (actions[gesture]) {
            case 1: showTabSwitcher(); break;
            case 5: openTab(presenter.getHomeUrl(requireContext())); break;
            // These codes go through onMenuResult with flags 1, a plain click; for example code 6
            // runs menu id 7, which then adds the page as a bookmark because the checked bit 8 is
            // not set.
            case 6: onMenuResult(7, 1); break;
            case 9: removeItem(selectedIndex()); break;
            case 12: if (tab != null) tab.goBack(); break;
            case 13: if (tab != null) tab.goForward(); break;
            case 14: onMenuResult(11, 1); break;
            case 15: onMenuResult(14, 1); break;
            case 20: onMenuResult(15, 1); break;
            case 24: onMenuResult(33, 1); break;
            case 25: onMenuResult(36, 1); break;
            default: return false;
        }
        return true;
    }

    /**
     * The AI chat sheet, with the current page (title, address) as the conversation's context.
     */
    public final void showChat() {
        TabController tab = currentItem();
        // With no tab or no address the page item is null, so the chat opens without a page
        // context.
        app.ui.cell.TextItem page = tab == null || tab.getUrl() == null ? null : new app.ui.cell.TextItem(tab.getUrl(), tab.getTitle(), null);
        app.ai.chat.PagerSheetFragment.newInstanceWith(null, page, Gravity.BOTTOM).show(getChildFragmentManager(), "chat");
    }

    /**
     * The chat sheet's "result" {action}: 1 asks for the AI backend settings.
     */
    public final void onChatResult(int action) {
        if (action == 1) {
            FragmentUtils.replaceWithClass(this, app.apiconfig.HomeMenuFragment.class);
        }
    }

    /**
     * The address bar opens the input screen; its "input" result is loaded in the current tab.
     */
    public final void openSearchBar() {
        String url = currentUrl();
        // The keyword comes from the current address and the presenter's search URL and is passed
        // to the input screen together with the title and address.
        String keyword = UrlUtils.INSTANCE.extractKeyword(url, presenter.getSearchUrl());
        FragmentUtils.replaceWithArgs(this, SearchBarFragment.class, SearchBarFragment.buildArguments(currentTitle(), url, keyword, false, false, 0, false, false));
    }

    /**
     * The input screen's result: an open tab's switch marker selects that tab, other text is
     * loaded as an address or a search.
     */
    public final void onInput(String input) {
        if (input != null && input.startsWith(SWITCH_TAB)) {
            // The text after the marker is a tab id, not an index; lookupIndex maps it to the
            // current position, and a tab closed meanwhile gives -1 and is ignored.
            // "VIA-SWITCH-TAB:42" selects the tab with id 42 wherever it now sits.
            int index = lookupIndex(Integer.parseInt(input.substring(SWITCH_TAB.length())));
            if (index >= 0) selectTab(index);
            return;
        }
        // Any other text, including null, is resolved by the presenter and loaded into the current
        // tab.
        presenter.loadUrl(presenter.resolveInput(input));
    }

    /** Open tabs as the input screen's tab suggestions (id, address, title). */
    public final List<HistoryItem> openTabItems() {
        List<HistoryItem> items = new ArrayList<>();
        for (TabController tab : presenter.tabManager.getTabs()) {
            // The tab id goes in the item's first field, which is how a chosen suggestion can come
            // back with the switch marker and that id.
            items.add(new HistoryItem(tab.getId(), tab.getUrl(), tab.getTitle(), null, 0, 0, 0));
        }
        return items;
    }

    public final void showMenu() {
        BrowserMenuDialog.newInstance(currentUrl(), currentTitle(), -1, Gravity.BOTTOM).show(getChildFragmentManager(), "menu");
    }

    public final void showTabSwitcher() {
        // The cast holds because showPanel creates an instance of exactly the class it is given.
        ResultListFragment switcher = (ResultListFragment) showPanel(ResultListFragment.class, GravityFragmentBuilder.newInstance().setWidth(-1).setGravity(Gravity.BOTTOM).getBundle());
        switcher.setItems(presenter.tabManager.getTabs(), presenter.tabManager.getCurrentIndex());
        switcher.setListener(this);
    }

    public final void showPageMenu() {
        Bundle args = GravityFragmentBuilder.newInstance().setWidth(-1).setGravity(Gravity.TOP).getBundle();
        args.putString("url", currentUrl());
        args.putString("title", currentTitle());
        // Flag 1 tells the page menu that the current address is a web address, 0 otherwise.
        args.putInt("flag", UrlHelper.instance.isWebUrl(currentUrl()) ? 1 : 0);
        showPanel(ItemListFragment.class, args);
    }

    /**
     * Shows one overlay panel over the page (a new one replaces the open one) and gives it this
     * screen as its listener.
     */
    public final GravityFragment showPanel(Class<? extends GravityFragment> type, Bundle args) {
        GravityFragment panel;
        try {
            // A panel class needs a public no-argument constructor; a reflection failure is
            // rethrown unchecked.
            panel = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        panel.setArguments(args == null ? new Bundle() : args);
        // The listeners are set on the new instance before it is attached.
        if (panel instanceof FindInPageFragment) ((FindInPageFragment) panel).setListener(this);
        if (panel instanceof ItemListFragment) ((ItemListFragment) panel).listener = this;
        if (panel instanceof AddressFragment) ((AddressFragment) panel).setListener(this);
        // commitNow leaves the panel attached when this returns, so callers such as
        // showTabSwitcher can use it at once; replacing under one tag keeps at most one panel
        // open.
        getChildFragmentManager().beginTransaction().replace(panelFrame.getId(), panel, "panel").commitNow();
        return panel;
    }

    public final boolean closePanel() {
        Fragment panel = getChildFragmentManager().findFragmentByTag("panel");
        if (panel == null) {
            return false;
        }
        getChildFragmentManager().beginTransaction().remove(panel).commitNow();
        return true;
    }

    public final void updateCounter() {
        if (bottomBar != null) {
            // Tab events can arrive before the view exists, hence the null check.
            bottomBar.updateCounter(-1, presenter.tabManager.getTabCount());
        }
    }

    public final void showBlockerState(boolean blocked) {
        if (addressBar != null) {
            addressBar.setAutoHide(blocked);
        }
    }

    public final String currentUrl() {
        TabController tab = currentItem();
        return tab == null ? null : tab.getUrl();
    }

    public final TabController openTab(String url) {
        return presenter.openTab(url, true);
    }

    /**
     * Entries from the bookmarks/history screens: 0 loads here, 1 opens a tab in front, 2 and 3
     * open tabs behind.
     */
    public final void openEntries(List<UrlEntry> entries) {
        if (entries == null) {
            return;
        }
        for (UrlEntry entry : entries) {
            if (entry.getWhere() == 0) {
                presenter.loadUrl(entry.getUrl());
            } else {
                presenter.openTab(entry.getUrl(), entry.getWhere() == 1);
            }
        }
    }

    // ---- browser menu ----

    /**
     * Flags: 1 click, 2 long press, 4 disabled, 8 checked. A long press on a switch opens its
     * settings screen; the README lists which id does which job.
     */
    public final void onMenuResult(int id, int flags) {
        // Id 0 stands for no item, so nothing runs and nothing is tracked.
        if (id == 0) {
            return;
        }
        AnalyticsTracker.getInstance().trackMenuOpen(id);
        // Only bit 2 is tested here; bit 8 is tested for the bookmark item.
        boolean longPress = (flags & 2) != 0;
        String url = currentUrl();
        String title = currentTitle();
        FastScrollWebView view = presenter.currentWebView();
        switch (id) {
            case 1:
                if (longPress) FragmentUtils.replaceWithClass(this, LocationSettingsFragment.class);
                else listener.setAnimating(!listener.isAnimating());
                // The night-mode state is applied to the page area on both branches; after a long
                // press it applies the unchanged state again.
                content.setNightModeEnabled(listener.isAnimating());
                break;
            case 2: presenter.routeInternal("v://bookmarks"); break;
            case 3: presenter.routeInternal("v://history"); break;
            case 4: presenter.routeInternal("v://downloader"); break;
            case 5: toggleOption(id); break;
            case 6: if (url != null) shareText(url); break;
            case 7:
                // Bit 8 means the item is shown checked, that is the page is already bookmarked,
                // so a click removes the bookmark; otherwise it adds it.
                if (longPress) app.bookmark2.BookmarkPagerFragment.newInstanceWithUrl(url, title).show(getChildFragmentManager(), "bookmark");
                else if ((flags & 8) != 0) BookmarkHelper.deleteBookmark(requireContext(), url);
                else BookmarkHelper.addBookmark(requireContext(), url, title);
                break;
            case 8: toggleOption(id); break;
            case 10: FragmentUtils.replaceWithClass(this, SettingsFragment2.class); break;
            case 11: showPanel(FindInPageFragment.class, GravityFragmentBuilder.newInstance().setWidth(-1).setGravity(Gravity.BOTTOM).getBundle()); break;
            case 12:
                if (view != null) {
                    // The archive is written to the cache first, then copied into the offline folder
                    // (a MediaStore row from Android 10 on, where getOfflineDir is relative).
                    Context ctx = requireContext().getApplicationContext();
                    // The file name is the title made file-safe plus ".mht"; a blank or missing
                    // title uses the current time in milliseconds instead.
                    String name = (title == null || title.trim().isEmpty() ? String.valueOf(System.currentTimeMillis()) : FileUtils2.sanitizeFileName(title)) + ".mht";
                    File cache = new File(ctx.getCacheDir(), System.currentTimeMillis() + ".mht");
                    // saveWebArchive calls back with null when saving failed; then nothing is
                    // copied.
                    view.saveWebArchive(cache.getAbsolutePath(), false, saved -> {
                        if (saved == null) return;
                        // The application context is used because the callback can run after this
                        // fragment is detached.
                        FileUtils.copyFile(ctx, Uri.fromFile(cache), FileUtils.createFile(ctx, FileUtils2.getOfflineDir(ctx), name, "multipart/related"));
                        cache.delete();
                    });
                }
                break;
            case 13: FragmentUtils.replaceWithArgs(this, app.tabs4.TabsFragment.class, app.tabs4.TabsFragment.newArguments(true, 3)); break;
            case 14: translatePage(); break;
            case 15: if (url != null) openTab("view-source:" + url); break;
            case 16: toggleOption(id); break;
            case 17: toggleOption(id); break;
            case 18: toggleOption(id); break;
            case 19: FragmentUtils.replaceWithClass(this, ConfigListFragment.class); break;
            case 20: openTab(presenter.getHomeUrl(requireContext())); break;
            case 21: exitApp(); break;
            case 23: FragmentUtils.replaceWithClass(this, CustomFiltersFragment.class); break;
            case 24: showTabSwitcher(); break;
            case 25: presenter.routeInternal("v://scanner"); break;
            case 26: FragmentUtils.replaceWithArgs(this, DomainOptionsFragment.class, DomainOptionsFragment.newArgs(UrlHelper.instance.getAuthority(url))); break;
            case 27: onHistory(); break;
            case 28:
                if (longPress) FragmentUtils.replaceWithClass(this, app.filters.SettingsFragment.class);
                else toggleOption(id);
                break;
            case 29: FragmentUtils.replaceWithClass(this, app.sitesettings.FontSettingsFragment.class); break;
            case 30:
                // The list is zero-based and the setting one-based: a stored 2 checks row 1, and
                // picking row 0 stores 1.
                DialogBuilder.create(requireContext()).setTitle2(R.string.str0255)
                        .setSingleChoiceItems(R.array.array0007, listener.getColumnWidth() - 1, (parent, v, which, rowId) -> listener.setColumnWidth(which + 1))
                        .show();
                break;
            case 31:
                DataClearHelper.showCleanOptionsDialog(requireContext(), listener, AppComponent2.getScriptManager().getScriptStore(), AppComponent2.getTabStore(), AppComponent2.getHistoryStore());
                break;
            case 32: presenter.routeInternal("v://tabs"); break;
            case 33: readAloud(); break;
            case 34: removeItem(selectedIndex()); break;
            case 35: FragmentUtils.replaceWithClass(this, MenuEditFragment.class); break;
            case 36: FragmentUtils.replaceWithClass(this, SettingsFragment.class); break;
            case 37: if (url != null) IntentUtils.tryStartActivity(requireContext(), IntentUtils.browserChooserIntent(requireContext(), url)); break;
            case 38: toggleOption(id); break;
            case 39: if (currentItem() != null) currentItem().reload(); break;
            case 40: BookmarkFormFragment.newInstance(url, title).show(getChildFragmentManager(), "favorite"); break;
            // The reader-mode switch reports its result code to onIntegerResult.
            case 41: if (view != null) ReaderModeController.INSTANCE.enableReaderMode(new WebViewEvaluator(view), new IntegerCallbackAdapter(this)); break;
            default: break;
        }
    }

    /**
     * The menu's switches flip the option their item shows as checked; the page reloads with it
     * and the other pages pick the change up at their next load.
     */
    public final void toggleOption(int id) {
        app.flags.ReaderOptions options = listener.getReadingFlags();
        switch (id) {
            case 5:
            // Private mode (5, 18) and the two plain settings (16, 38) return here; only changes
            // of the reading options reach the stale marking and the reload below.
            case 18: setIncognito(!options.isBoldText()); return;
            case 8: options.setLetterSpaced(!options.isLetterSpaced()); break;
            case 16: listener.setLocked(!listener.isLocked()); return;
            case 17:
                // Checked (images limited or off) turns images on; otherwise they go off.
                boolean limited = options.isItalicText() || !options.isHyphenated();
                options.setItalicText(false);
                options.setHyphenated(limited);
                break;
            case 28: options.setPrimary(!options.isPrimary()); break;
            case 38: listener.setTwoPage(!listener.isTwoPage()); return;
            default: return;
        }
        listener.setReadingFlags(options);
        // Setting the highlighted bit and calling applyChangedSettings at once clears every open
        // page's applied-settings tag right away.
        OptionFlags.getInstance().setHighlighted(true);
        applyChangedSettings();
        // loadUrl of the same address reloads in place and applies the settings first
        if (currentItem() != null) currentItem().loadUrl(currentItem().getUrl());
    }

    /**
     * Private mode (the incognito bit of the reading options): visits are not recorded while it is
     * on; the address bar shows it.
     */
    public final void setIncognito(boolean on) {
        app.flags.ReaderOptions options = listener.getReadingFlags();
        options.setBoldText(on);
        listener.setReadingFlags(options);
        addressBar.setIncognitoModeEnabled(on);
        // The bar's button animates here, unlike the initial state set in onViewCreated.
        addressBar.animateIncognitoButton(!on, true);
    }

    public final void translatePage() {
        FastScrollWebView view = presenter.currentWebView();
        if (view == null) {
            return;
        }
        // The target language is the device locale's language code, for example "de" on a German
        // device.
        String lang = Locale.getDefault().getLanguage();
        TranslateScripts scripts = TranslateScripts.INSTANCE;
        view.evaluateJavascript(scripts.buildTranslatorScript(lang, scripts.buildLanguageSwitchScript(lang, "")), null);
    }

    /**
     * The page's text is read out by the read-aloud service; the dialog shows its progress.
     */
    public final void readAloud() {
        FastScrollWebView view = presenter.currentWebView();
        if (view == null) {
            return;
        }
        // The fetched text comes back to onActionResult with key "readaloud", the current title
        // and address, and type 0.
        ReaderModeController.INSTANCE.fetchReaderContent(new WebViewEvaluator(view), new ActionCallbackAdapter(this, "readaloud", currentTitle(), currentUrl(), 0));
    }

    public final void exitApp() {
        // The auto clean runs before finish, while this fragment still has its context and
        // activity.
        DataClearHelper.applyAutoClean(requireContext(), listener, AppComponent2.getScriptManager().getScriptStore(), AppComponent2.getTabStore(), AppComponent2.getHistoryStore());
        requireActivity().finish();
    }

    // ---- results of the page scripts (reader mode) ----

    /**
     * Page text fetched for a job: key "readaloud" reads it out, "translate" opens the translator
     * with it.
     */
    public void onActionResult(String key, String name, String url, int type, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if ("readaloud".equals(key)) {
            // The text is split into chunks and queued under a random task id; play is sent for
            // the id that enqueue returns.
            List<String> sentences = app.text.chunk.TextChunker.splitIntoChunks(text);
            ReadAloudTask task = new ReadAloudTask(java.util.UUID.randomUUID().toString(), url, name, sentences, 0);
            String id = ReadAloudManager.getInstance(requireContext()).enqueue(task);
            ReadAloudCommands.sendPlay(requireContext(), id);
            presenter.routeInternal("v://readaloud");
        } else if ("translate".equals(key)) {
            presenter.routeInternal(app.util2.InternalUrls.buildTranslateUrl(text));
        }
    }

    public void onActionSelected(String key, String value, String label, int index, String text) {
        // The arguments are reordered: label becomes the name, value the address and index the
        // type.
        onActionResult(key, label, value, index, text);
    }

    /**
     * Reader mode state: true when the page shows the reader view, which then takes the reader
     * look (colour, text size, custom CSS) from the settings.
     */
    public void onBooleanResult(Boolean active) {
        // The tab icon shows the reader state on every answer, true or not.
        addressBar.updateTabIcon(false, Boolean.TRUE.equals(active));
        FastScrollWebView view = presenter.currentWebView();
        if (Boolean.TRUE.equals(active) && view != null) {
            ReaderModeController.INSTANCE.injectReaderStyle(new WebViewEvaluator(view), listener.getTextAlignment(), listener.getSelectionStart(), listener.getEditorText());
        }
    }

    /**
     * Reader mode switch result: 0 done, 1 JavaScript off, 2 script error, 4 not a web page.
     */
    public void onIntegerResult(Integer code) {
        FastScrollWebView view = presenter.currentWebView();
        // Only code 0, a successful switch, is followed by a new state query, which updates the
        // tab icon and injects the reader style when reader mode is on.
        if (code != null && code == 0 && view != null) {
            ReaderModeController.INSTANCE.queryReaderActive(new WebViewEvaluator(view), new BooleanForwarder(this));
        }
    }

    @SuppressWarnings("unchecked")
    public static void deliverResult(app.ui2.ResultCallback callback, Integer value) {
        // A null callback means no one is waiting, and the value is dropped.
        if (callback != null) {
            callback.onResult(value);
        }
    }

    // ---- BrowserHost ----

    @Override
    public int lookupIndex(int id) {
        // Ids stay with a tab when tabs move or close, indexes do not, so callers that must find a
        // tab again keep its id.
        return presenter.tabManager.indexOfTabId(id);
    }

    @Override
    public void refreshItem(UrlSource urlSource, int index, boolean reload) {
        // Hands the source, position and reload flag unchanged to the tab manager's addTab.
        presenter.tabManager.addTab(urlSource, index, reload);
    }

    @Override
    public String currentTitle() {
        TabController tab = currentItem();
        return tab == null ? null : tab.getTitle();
    }

    @Override
    public boolean isLoaded(String url) {
        for (TabController tab : presenter.tabManager.getTabs()) {
            // A null address never matches, so the answer is false for it.
            if (url != null && url.equals(tab.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the page elements the selectors match (element hiding), outlined in color when one
     * is given instead.
     */
    @Override
    public void applyFilter(String[] selectors, String color) {
        FastScrollWebView view = presenter.currentWebView();
        if (view == null || selectors == null || selectors.length == 0) {
            return;
        }
        // Selectors {".ad", "#banner"} with color "red" give ".ad,#banner{outline:2px solid
        // red!important}"; with no color the same selectors get display:none!important.
        String rule = color == null || color.isEmpty() ? "display:none!important" : "outline:2px solid " + color + "!important";
        String css = String.join(",", selectors) + "{" + rule + "}";
        // JSONObject.quote turns the CSS into a JavaScript string literal, so quotes in selectors
        // stay inside it; the style element goes into head, or into the root element when there is
        // no head.
        view.evaluateJavascript("(function(){var s=document.createElement('style');s.textContent=" + org.json.JSONObject.quote(css) + ";(document.head||document.documentElement).appendChild(s);})();", null);
    }

    @Override
    public void selectTab(int index) {
        presenter.tabManager.setCurrentTab(index);
    }

    @Override
    public List<TabController> getItems() {
        return presenter.tabManager.getTabs();
    }

    @Override
    public TabController currentItem() {
        return presenter.tabManager.getCurrentTab();
    }

    @Override
    public void scrollToItem(int index) {
        Fragment panel = getChildFragmentManager().findFragmentByTag("panel");
        // Acts only when the open panel is the tab switcher and its list exists.
        if (panel instanceof ResultListFragment && ((ResultListFragment) panel).recyclerView != null) {
            ((ResultListFragment) panel).recyclerView.scrollToPosition(index);
        }
    }

    @Override
    public void removeItem(int index) {
        presenter.closeTab(index);
    }

    @Override
    public void addEntry(String text, int actionRes, View.OnClickListener listener) {
        UiMessages.showPopupWithAction(requireContext(), text, getString(actionRes), listener);
    }

    @Override
    public void showOptions(String title, List<String> options) {
        DialogBuilder.create(requireContext()).setTitle(title)
                .setItems(options.toArray(new String[0]), (parent, view, which, id) -> presenter.loadUrl(presenter.resolveInput(options.get(which))))
                .show();
    }

    @Override
    public void addButton(int textRes, int actionRes, View.OnClickListener listener) {
        UiMessages.showPopupResWithAction(requireContext(), textRes, actionRes, listener);
    }

    @Override
    public void openUrl(String url) {
        openTab(presenter.resolveInput(url));
    }

    @Override
    public void shareText(String text) {
        IntentUtils.shareText(requireContext(), text);
    }

    @Override
    public void runOnMainThread(Runnable task) {
        // On the main thread the task runs before this returns; other threads have it posted to
        // the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    @Override
    public int getCount() {
        return presenter.tabManager.getTabCount();
    }

    @Override
    public int selectedIndex() {
        return presenter.tabManager.getCurrentIndex();
    }

    // ---- tab list events (TabManagerImpl's names: detached = added, selected = removed,
    // trimmed = current changed) ----

    @Override
    public void onTabAttached(TabController tab, int position) {
    }

    @Override
    public void onTabDetached(TabController tab, int position) {
        updateCounter();
    }

    @Override
    public void onTabsTrimmed(int oldIndex, int newIndex) {
        // With no current tab left, the page area is emptied.
        if (presenter.tabManager.getCurrentTab() == null) {
            onTabSelected((FastScrollWebView) null);
        }
        updateCounter();
    }

    @Override
    public void onPreloadRange(int from, int to, int current) {
    }

    @Override
    public void onTabSelected(int position) {
        updateCounter();
        // With the last tab closed a new one shows the homepage, once the list has settled.
        mainHandler.post(() -> {
            // isAdded keeps the posted check from opening a tab after this screen is gone.
            if (presenter.tabManager.getTabCount() == 0 && isAdded()) {
                openTab(presenter.getHomeUrl(requireContext()));
            }
        });
    }

    // ---- page state (NavigationStateClient) ----

    /**
     * The current tab's web view goes into the page area.
     */
    @Override
    public void onTabSelected(FastScrollWebView view) {
        if (content == null) {
            return;
        }
        FrameLayout frame = content.contentFrame;
        // A view that is already shown stays attached instead of being removed and added again.
        if (view != null && view.getParent() == frame) {
            return;
        }
        frame.removeAllViews();
        if (view != null) {
            // A view can have only one parent, so it is taken from any old parent before it is
            // added here.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
            // A missing or empty title falls back to the page address.
            addressBar.setTitle(view.getTitle() == null || view.getTitle().isEmpty() ? view.getUrl() : view.getTitle());
        }
    }

    @Override
    public void onProgress(int progress) {
        if (content != null) content.setProgress(progress);
    }

    @Override
    public void onLoadingEnded(int tabId) {
        updateCounter();
    }

    @Override
    public void onUrlChanged(String newUrl) {
        // A new address hides the password strip until the page's script reports a login form
        // again through onLoginForm.
        if (passPanel != null) passPanel.setVisibility(View.GONE);
        if (engineStrip != null) showEngineStrip(newUrl);
        // The secure indicator follows the address scheme here; onPageInfo refines it with the
        // certificate.
        if (addressBar != null) addressBar.setSecureConnection(UrlHelper.instance.isHttpsUri(newUrl));
    }

    @Override
    public void onPageInfo(String title, String url, SslCertificate sslCertificate) {
        if (addressBar != null) {
            addressBar.setTitle(title);
            // The connection shows as secure only with both a certificate and an https address.
            addressBar.setSecureConnection(sslCertificate != null && UrlHelper.instance.isHttpsUri(url));
        }
    }

    @Override
    public void onPageFinished(String title, String url) {
        // Every finished page goes to the presenter for the history record.
        presenter.recordVisit(title, url);
    }

    @Override
    public void onThemeColor(int color) {
        if (addressBar != null) addressBar.setBackgroundColor(color);
    }

    // ---- windows, files, auth, full screen, permissions ----

    @Override
    public void closeWindow(FastScrollWebView view) {
        int index = lookupIndex(view.getTabId());
        // A view whose tab is no longer listed (index -1) is ignored.
        if (index >= 0) removeItem(index);
    }

    @Override
    public void createWindow(boolean isDialog, boolean userGesture, Message message) {
        // Blocked popups: a window a page opens without the user's tap is not opened.
        if (!userGesture && listener.getReadingFlags().isAnimatedTransition()) return;
        // The new tab goes at the end (-1) with an empty address; its web view is handed to the
        // page through the transport in the message, which sendToTarget delivers. Without a web
        // view or a transport the message is not sent.
        TabController tab = presenter.tabManager.addTab(new app.tabs2.SimpleUrlSource(""), -1, true);
        if (tab != null && tab.getCurrentWebView() != null && message.obj instanceof WebView.WebViewTransport) {
            ((WebView.WebViewTransport) message.obj).setWebView(tab.getCurrentWebView());
            message.sendToTarget();
        }
    }

    @Override
    public boolean chooseFiles(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        filesCallback = callback;
        String[] types = params == null ? null : params.getAcceptTypes();
        fileLauncher.launch(types == null || types.length == 0 || types[0].isEmpty() ? "*/*" : types[0]);
        return true;
    }

    @Override
    public void chooseFile(ValueCallback<Uri> callback) {
        fileCallback = callback;
        fileLauncher.launch("*/*");
    }

    public final void onFilesChosen(List<Uri> uris) {
        if (filesCallback != null) {
            // An empty or cancelled choice answers null, which the web view takes as a cancel.
            filesCallback.onReceiveValue(uris == null || uris.isEmpty() ? null : uris.toArray(new Uri[0]));
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(uris == null || uris.isEmpty() ? null : uris.get(0));
        }
        filesCallback = null;
        fileCallback = null;
    }

    /**
     * The credential dialog answers with "url" {username, password}; no user name cancels.
     */
    @Override
    public void onAuthRequest(HttpAuthHandler handler, String host, String realm) {
        // A new listener for "url" replaces any earlier one, so the answer goes to the handler of
        // the latest request.
        getChildFragmentManager().setFragmentResultListener("url", this, (key, result) -> {
            String username = result.getString("username");
            // A missing password is sent as "".
            if (username == null) handler.cancel();
            else handler.proceed(username, result.getString("password", ""));
        });
        // the saved accounts offered are those of the host that asks, which may not be the page's
        CredentialDialog.newInstance("http://" + host).show(getChildFragmentManager(), "credential");
    }

    @Override
    public void showFullscreenView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // Only one full-screen view is kept; a second request is refused at once by hiding it.
        if (fullscreenView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // The view goes onto the decor view, so it covers the whole window, browser bars included.
        fullscreenView = view;
        fullscreenCallback = callback;
        ((ViewGroup) requireActivity().getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(-1, -1));
        requireActivity().setRequestedOrientation(requestedOrientation == 0 ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : requestedOrientation);
    }

    @Override
    public void exitFullscreen() {
        if (fullscreenView == null) {
            return;
        }
        ((ViewGroup) requireActivity().getWindow().getDecorView()).removeView(fullscreenView);
        // The field is cleared before the callback, so a call back into exitFullscreen from
        // onCustomViewHidden finds nothing to do.
        fullscreenView = null;
        if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void requestAndroidPermissions(String[] permissions, PermissionHost.ResultCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When every permission is already granted, the answer is given at once with the full list
        // and true, and no prompt is shown.
        if (missing.isEmpty()) {
            callback.onResult(permissions, true);
            return;
        }
        requestedPermissions = permissions;
        permissionCallback = callback;
        // Only the missing permissions are asked for; the answer is built in onPermissionsResult.
        permissionLauncher.launch(missing.toArray(new String[0]));
    }

    /**
     * The site-aware prompt asks Android for the same permissions; the site's choice is kept by the
     * permission handler.
     */
    @Override
    public void requestPermissions(String siteUrl, String[] androidPermissions, PermissionHost.ResultCallback callback) {
        requestAndroidPermissions(androidPermissions, callback);
    }

    public final void onPermissionsResult(Map<String, Boolean> result) {
        // Taken and cleared first, so each request gets one answer and a stray result is ignored.
        PermissionHost.ResultCallback callback = permissionCallback;
        permissionCallback = null;
        if (callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        // The grant state is read again for every permission asked, not taken from the result map.
        // Asking for camera and microphone with camera already granted and microphone denied
        // answers {camera} and false.
        for (String permission : requestedPermissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
        callback.onResult(granted.toArray(new String[0]), granted.size() == requestedPermissions.length);
    }

    public final void onNetworkChanged() {
        ConnectivityManager cm = (ConnectivityManager) requireContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        FastScrollWebView view = presenter.currentWebView();
        // No active network, or one that is not connected, marks the page as offline.
        if (view != null) view.setNetworkAvailable(info != null && info.isConnected());
    }

    // ---- panels ----

    @Override
    public void onNavigate(boolean forward) {
        FastScrollWebView view = presenter.currentWebView();
        if (view != null) view.findNext(forward);
    }

    @Override
    public void onTextChanged2(String text) {
        FastScrollWebView view = presenter.currentWebView();
        if (view == null) return;
        // the page's match count reaches the open find panel
        Fragment panel = getChildFragmentManager().findFragmentByTag("panel");
        // The match count reaches the find panel only when it is the open panel.
        if (panel instanceof FindInPageFragment) view.setFindListener(((FindInPageFragment) panel)::updateCounter);
        view.findAllAsync(text);
    }

    @Override
    public void onClose(boolean success) {
        FastScrollWebView view = presenter.currentWebView();
        if (view != null) {
            // The find listener and the highlights are cleared before the panel closes.
            view.setFindListener(null);
            view.clearMatches();
        }
        closePanel();
    }

    @Override
    public void onNewTab() {
        closePanel();
        openTab(presenter.getHomeUrl(requireContext()));
    }

    /**
     * Page quick menu, item 4: the user scripts of this page.
     */
    @Override
    public void onHistory() {
        closePanel();
        SiteSettingsFragment scripts = SiteSettingsFragment.newInstance(currentUrl());
        scripts.setListener(this);
        scripts.show(getChildFragmentManager(), "scripts");
    }

    @Override
    public void onSettings() {
        closePanel();
        FragmentUtils.replaceWithClass(this, SettingsFragment2.class);
    }

    /**
     * Reader mode on or off for the current page.
     */
    @Override
    public void onLayoutChanged(boolean paginated) {
        FastScrollWebView view = presenter.currentWebView();
        if (view == null) {
            return;
        }
        if (paginated) {
            ReaderModeController.INSTANCE.enableReaderMode(new WebViewEvaluator(view), new IntegerCallbackAdapter(this));
        } else {
            ReaderModeController.INSTANCE.disableReaderMode(new WebViewEvaluator(view), new IntegerCallbackAdapter(this));
        }
    }

    @Override
    public void onDismiss() {
        closePanel();
    }

    @Override
    public void onDataChanged() {
        if (currentItem() != null) currentItem().reload();
    }

    /**
     * Page quick menu, item 2: the downloads panel.
     */
    @Override
    public void onDownloads() {
        showPanel(ContainerFragment.class, GravityFragmentBuilder.newInstance().setWidth(-1).setGravity(Gravity.BOTTOM).getBundle());
    }

    /**
     * Page quick menu, item 1: reader mode.
     */
    @Override
    public void onOpenBookmarks() {
        closePanel();
        onLayoutChanged(true);
    }

    /**
     * Page quick menu, item 3: this site's settings.
     */
    @Override
    public void onPrivacy() {
        closePanel();
        FragmentUtils.replaceWithArgs(this, DomainOptionsFragment.class, DomainOptionsFragment.newArgs(UrlHelper.instance.getAuthority(currentUrl())));
    }

    // tab switcher

    @Override
    public void onItemClick(int position) {
        selectTab(position);
        closePanel();
    }

    @Override
    public void onItemSwiped(int position) {
        removeItem(position);
    }

    @Override
    public void onItemPinned(int position) {
        TabController tab = presenter.tabManager.getTabAt(position);
        if (tab != null) BookmarkFormFragment.newInstance(tab.getUrl(), tab.getTitle()).show(getChildFragmentManager(), "favorite");
    }

    @Override
    public void onFavoriteLongClick() {
        presenter.routeInternal("v://tabs");
    }

    @Override
    public void onFavoriteClick() {
        closePanel();
        openTab(presenter.getHomeUrl(requireContext()));
    }

    @Override
    public boolean canMoveItem(int oldPos, int newPos) {
        return presenter.tabManager.moveTab(oldPos, newPos);
    }

    @Override
    public void onDetached(TabEventListener listener) {
        presenter.tabManager.removeListener(listener);
    }

    @Override
    public void onAttached(TabEventListener listener) {
        presenter.tabManager.addListener(listener);
    }

    /**
     * Tab menu: 1 close all others, 2 close those after, 3 close those before, 4 close all.
     */
    @Override
    public void onMenuAction(int position, int action) {
        TabController keep = presenter.tabManager.getTabAt(position);
        // Runs from the last index down, so closing a tab never shifts the indexes still to visit;
        // with 5 tabs, position 2 and action 2, tabs 4 and 3 close.
        for (int i = presenter.tabManager.getTabCount() - 1; i >= 0; i--) {
            boolean close = action == 4 || (action == 1 && i != position) || (action == 2 && i > position) || (action == 3 && i < position);
            if (close) removeItem(i);
        }
        // The kept tab is found again by its id because closing tabs before it (actions 1 and 3)
        // moves its index.
        if (keep != null && action != 4) selectTab(lookupIndex(keep.getId()));
    }

    // address actions

    @Override
    public void onClose() {
        closePanel();
    }

    @Override
    public void onReload() {
        closePanel();
        if (currentItem() != null) currentItem().reload();
    }

    @Override
    public void onShare() {
        closePanel();
        if (currentUrl() != null) shareText(currentUrl());
    }

    @Override
    public void onBookmark() {
        // A page that is already bookmarked is left as it is; unlike the other address actions,
        // the panel stays open.
        if (currentUrl() != null && AppComponent2.getBookmarkStore().findItemByUrl(currentUrl()) == null) {
            BookmarkHelper.addBookmark(requireContext(), currentUrl(), currentTitle());
        }
    }

    // ---- widgets ----

    /**
     * The engine strip, when switched on in the engine order screen, shows on a search results
     * page: the engines in the saved order, without the hidden ones, the page's own one selected.
     */
    public final void showEngineStrip(String url) {
        List<SearchEngine> engines = new ArrayList<>();
        // When the strip is switched off, an empty list is set, so no engine is selected and the
        // strip hides.
        if (listener.getLayoutFlags().isClipEnabled()) {
            // The hidden engines are stored as a comma-separated list of ids; "2,5" hides the
            // engines with ids 2 and 5.
            int[] hidden = StringUtils.splitToInts(StringUtils.emptyIfNull(listener.getThemeName()), ',');
            for (SearchEngine engine : app.util2.SearchEngines.getAllEngines(requireContext())) {
                if (!ArrayUtils.contains(hidden, engine.getId())) engines.add(engine);
            }
            Collections.sort(engines, new PrioritySorter(listener.getInputText()));
        }
        engineStrip.setItems(engines, url);
        // The strip shows only when setItems selected one of the engines for this address.
        engineStrip.setVisibility(engineStrip.selectedIndex >= 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Search engine strip: the current query again with the chosen engine.
     */
    @Override
    public boolean onItemSelected(SearchEngine engine) {
        String keyword = engineStrip.findValue(currentUrl());
        // False when no query can be found in the current address, so nothing loads.
        if (keyword == null || keyword.isEmpty()) {
            return false;
        }
        // The engine is rebuilt from its id and value, and its search URL template is filled with
        // the query.
        presenter.loadUrl(UrlUtils.INSTANCE.fillTemplate(app.util2.SearchEngines.createEngine(engine.getId(), engine.getValue()).getSearchUrl(), keyword));
        return true;
    }

    @Override
    public void onActionClick() {
        openSearchBar();
    }

    /**
     * The page script's report (action 107): a page with a login form shows the host's saved
     * accounts on the password strip; a login sent from it is offered for saving, unless saving
     * is off, the host is excluded, private mode is on (as for history) or the same login is saved
     * already.
     */
    public final void onLoginForm(String url, String username, String password) {
        if (passPanel == null || url == null) {
            return;
        }
        PasswordRepository passwords = AppComponent2.getPasswordRepository();
        // An empty password means a login form was found, not that a login was sent.
        if (password.isEmpty()) {
            // With no saved logins at all findByDomain is skipped and the strip hides.
            List<PasswordEntry> saved = passwords.isEmpty() ? null : passwords.findByDomain(url);
            passPanel.setPassList(saved);
            passPanel.setVisibility(saved == null || saved.isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }
        if (!passwords.isDomainAllowed(url) || listener.getReadingFlags().isBoldText()) {
            return;
        }
        String name = UrlHelper.instance.getAuthority(url);
        String id = passwords.findIdByNameAndUsername(name, username);
        // A login already stored for this host and user with the same password raises no prompt; a
        // different password is offered for saving.
        if (id != null && password.equals(passwords.getEntry(id).getPassword())) {
            return;
        }
        UiMessages.showPopupWithAction(requireContext(), username.isEmpty() ? name : username, getString(R.string.str002e), v -> {
            PasswordEntry entry = new PasswordEntry();
            long now = System.currentTimeMillis();
            // A new entry gets a lower-case random UUID as id, and its created and updated times
            // are the same moment.
            entry.setId(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
            entry.setName(name);
            entry.setUrl(url);
            entry.setUsername(username);
            entry.setPassword(password);
            entry.setNote("");
            entry.setCreatedAt(now);
            entry.setUpdatedAt(now);
            passwords.upsertEntry(entry);
        });
    }

    @Override
    public void onDetailRequested() {
        FragmentUtils.replaceWithClass(this, app.ui.AccountListFragment.class);
    }

    /**
     * Password strip: the chosen account is typed into the page's login form.
     */
    @Override
    public void onPassSelected(PasswordEntry pass) {
        FastScrollWebView view = presenter.currentWebView();
        if (view == null || pass == null) {
            return;
        }
        // The strip holds the stored entries; the password is decrypted only to be typed in.
        pass = AppComponent2.getPasswordRepository().getEntry(pass.getId());
        // The script fills the first password field and, in its form, the first text, email or
        // untyped input, dispatching input events so page scripts see the change. Both values
        // enter as string literals through JSONObject.quote.
        view.evaluateJavascript("(function(u,p){var f=document.querySelector('input[type=password]');if(!f)return;var n=f.form?f.form.querySelector('input[type=text],input[type=email],input:not([type])'):null;"
                + "if(n){n.value=u;n.dispatchEvent(new Event('input',{bubbles:true}));}f.value=p;f.dispatchEvent(new Event('input',{bubbles:true}));})("
                + org.json.JSONObject.quote(pass.getUsername()) + "," + org.json.JSONObject.quote(pass.getPassword()) + ");", null);
    }

    @Override
    public void onDetailLongClick() {
        onDetailRequested();
    }

    /**
     * Media bar: 1 play, 2 pause, anything else stops reading aloud.
     */
    @Override
    public void onControlAction(int action) {
        FastScrollWebView view = presenter.currentWebView();
        if (action == 1 && view != null) view.resumeMedia();
        else if (action == 2 && view != null) view.pauseMedia();
        else ReadAloudCommands.sendStop(requireContext());
    }

    @Override
    public int getSwipeFlags() {
        // Swipes in both directions, bits 1 and 2, are reported.
        return 1 | 2;
    }

    @Override
    public void onTouchDown(int x, int y) {
    }

    @Override
    public void onSwipeStart(View view, int direction) {
    }

    /**
     * A swipe on the bottom bar moves to the next (toward negative x) or previous tab.
     */
    @Override
    public void onSwiped(int direction) {
        // Direction 2 maps to gesture 6 and any other direction to gesture 5; with no gesture set,
        // direction 2 moves to the next tab and the other to the previous one.
        if (runGesture(direction == 2 ? 6 : 5)) return;
        int next = selectedIndex() + (direction == 2 ? 1 : -1);
        // Moves past either end are ignored; at tab 0 of 3, a swipe toward the previous tab does
        // nothing.
        if (next >= 0 && next < getCount()) selectTab(next);
    }

    @Override
    public boolean canSwipe() {
        // A swipe needs somewhere to go, so at least two tabs.
        return getCount() > 1;
    }

    @Override
    public void onTabClick(int position) {
        selectTab(position);
    }

    @Override
    public void onDeleteClick(int position) {
        removeItem(position);
    }

    @Override
    public void onClick(View view) {
        openTab(presenter.getHomeUrl(requireContext()));
    }

    /**
     * Long press on the page: asks the web view for the link under the finger.
     */
    public final boolean requestLinkMenu() {
        FastScrollWebView view = presenter.currentWebView();
        if (view == null) {
            return false;
        }
        WebView.HitTestResult hit = view.getHitTestResult();
        // An empty hit or a text field gets no link menu, and false leaves the long press to the
        // web view.
        if (hit == null || hit.getType() == WebView.HitTestResult.UNKNOWN_TYPE || hit.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
            return false;
        }
        if (presenter.isTrusted(view)) {
            // A long press on the homepage opens the favorites sheet over the browser.
            getParentFragmentManager().beginTransaction().add(FragmentUtils.containerId, PagerFragment.class, PagerFragment.createArguments(0, 0), "favorites").addToBackStack(null).commit();
            return true;
        }
        // The link's address, source and title arrive later through linkHandler in onLink.
        view.requestFocusNodeHref(linkHandler.obtainMessage());
        return true;
    }

    /**
     * Favorites or bookmarks changed: a homepage on show is generated again.
     */
    public final void refreshHome() {
        String home = presenter.getHomeUrl(requireContext());
        // Only a current tab that shows the homepage address is reloaded.
        if (home.equals(currentUrl()) && currentItem() != null) currentItem().reload();
    }

    /**
     * Link menu: open behind, open in a new tab, copy, share.
     */
    @Override
    public void onLink(String url, String src, String title) {
        // The link address wins; the source address, such as an image's, is the fallback.
        String target = url != null && !url.isEmpty() ? url : src;
        if (target == null || !isAdded()) {
            return;
        }
        // The labels of the link menu's items 0, 1, 3 and 31 (see MenuPickerFragment); the ids it unchecks are left out.
        String[] items = {getString(R.string.str0025), getString(R.string.str0026), getString(R.string.str000e), getString(R.string.str0032)};
        int[] ids = {0, 1, 3, 31};
        List<Integer> shown = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            // Ids listed in the color palette setting are left out; a palette of {1, 31} leaves
            // "open behind" (0) and copy (3).
            if (!app.ui.util.ArrayUtils.contains(listener.getColorPalette(), ids[i])) {
                shown.add(ids[i]);
                labels.add(items[i]);
            }
        }
        DialogBuilder.create(requireContext()).setTitle(title == null || title.isEmpty() ? target : title)
                .setItems(labels.toArray(new String[0]), (parent, view, which, id) -> {
                    // The row index is mapped back through shown, because hidden items shift the
                    // rows.
                    if (shown.get(which) == 0) presenter.openTab(target, false);
                    else if (shown.get(which) == 1) presenter.openTab(target, true);
                    else if (shown.get(which) == 3) UiMessages.copyWithMessageRes(requireContext(), target, R.string.str03aa);
                    else shareText(target);
                })
                .show();
    }

    @Override
    public void open(String url, String text) {
        // A null or empty address opens nothing.
        if (url != null && !url.isEmpty()) {
            openTab(url);
        }
    }
}
