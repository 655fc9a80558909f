/*
 * Drives the browser shell as a user would: the settings screen, its site-settings hub, then one
 * hub row per test. Each test changes a per-host rule through that row screen's view model and
 * loads pages in the current tab to see the rule applied. Results are read from the WebView's
 * settings, its chrome and view clients, and the cookie manager, always comparing the ruled host
 * with another host. Each step idles the main looper so fragment transactions and page loads
 * finish before the next lookup.
 */
package app.sitesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import app.browser.ActionHost;
import app.filter.FilterEngine;
import app.storage.sync.SearchEngine;
import app.tabs2.TabController;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.ListItem;
import app.ui.settings.BookmarkFragment;
import app.ui.settings.ConfigEditFragment;
import app.ui.settings.ConfigListFragment;
import app.ui.settings.SettingsFragment5;
import app.ui.util.FragmentUtils;
import inject.AppComponent2;
import mark.via.HostGeolocationPermissions;
import mark.via.Shell;

/**
 * Site settings from the settings screen's row 5 (the hub) and its rows: what a row's screen sets
 * for one host reaches that host's pages in the browser and not another host's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeolocationPermissions.class)
public class SiteSettingsTest {

    // Hosts differ between tests: the app's database connection is static and outlives a test.
    private Shell shell;
    /**
     * The browser fragment, found by tag after setup; its current tab is where pages load and
     * where new tabs are counted.
     */
    private ActionHost host;

    private static void idle() {
        // Runs queued main-looper work, since fragment commits and page callbacks are posted
        // rather than run at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // Stored before the activity is built; setup() creates, starts and resumes it.
        AppComponent2.getReaderSettings().setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        idle();
        host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
    }

    /** Settings screen -> its row 5 (site settings hub) -> the hub's row id. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T openRow(int row, Class<T> screen) {
        // Shows SettingsFragment5 in place of the browser; each screen is then found by its simple
        // class name as tag, which find relies on.
        FragmentUtils.replaceWithClass(host, SettingsFragment5.class);
        idle();
        SettingsFragment5 settings = (SettingsFragment5) find(SettingsFragment5.class);
        // Item id 5 is the hub row; the clicked view is passed as null.
        settings.onItemClick(null, 0, new FlagItem(5, ""));
        idle();
        ReadingSettingsFragment hub = (ReadingSettingsFragment) find(ReadingSettingsFragment.class);
        // The row id is passed both as position and as item id.
        hub.onItemClick(null, row, new ListItem(row, ""));
        idle();
        Fragment shown = find(screen);
        // The screen must be both added and visible, so a hidden fragment found by tag still fails
        // here.
        assertTrue(screen.getSimpleName() + " shown", shown != null && shown.isVisible());
        return (T) shown;
    }

    private Fragment find(Class<?> screen) {
        // Relies on screens being added with their simple class name as tag; null when the screen
        // is not present.
        return shell.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName());
    }

    /** Loads the address in the current tab as the browser does and returns the view's settings. */
    private WebSettings load(String url) {
        // currentItem is the active tab; the view is read after idle, once the load has run.
        TabController tab = host.currentItem();
        tab.loadUrl(url);
        idle();
        // Returns the view's live settings; callers read them right away, before the next load
        // changes them.
        return tab.getCurrentWebView().getSettings();
    }

    @Test
    public void javaScriptOffForOneHostOnly() {
        start();
        DomainSettingsFragment screen = openRow(8, DomainSettingsFragment.class);
        // Global JavaScript is on, so the host rule set to false is the only thing that turns it
        // off for js.example.
        assertTrue(screen.viewModel.isGlobalEnabled());
        screen.viewModel.setRule("js.example", false);

        assertFalse(load("https://js.example/").getJavaScriptEnabled());
        assertTrue(load("https://b.example/").getJavaScriptEnabled());
    }

    @Test
    public void locationChoiceResolvesAgainstGlobalAndResetDropsHost() {
        start();
        HostModeFragment screen = openRow(5, HostModeFragment.class);
        // Global mode 2 denies and host mode 1 allows, as the prompts below show; loadRules
        // refreshes the list before the host rule is added.
        screen.viewModel.setGlobalMode(2);
        screen.viewModel.loadRules();
        screen.viewModel.setRuleMode("loc.example", 1);

        load("https://loc.example/");
        WebView view = host.currentItem().getCurrentWebView();
        // The same view answers both origins, so the rule is looked up by the origin passed to the
        // prompt, not by the loaded page.
        assertEquals(Boolean.TRUE, prompt(view, "https://loc.example"));
        assertEquals(Boolean.FALSE, prompt(view, "https://b.example"));

        // Reset removes the host from the site repository, so it falls back to global mode 2 and
        // is denied.
        screen.viewModel.resetRule("loc.example");
        assertFalse(AppComponent2.getSiteRepository().getHosts().contains("loc.example"));
        assertEquals(Boolean.FALSE, prompt(view, "https://loc.example"));
    }

    private static Boolean prompt(WebView view, String origin) {
        // The callback may answer at once or after a post; idle lets a posted answer arrive, and
        // null means it was never answered.
        AtomicReference<Boolean> allowed = new AtomicReference<>();
        view.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                (o, allow, retain) -> allowed.set(allow));
        idle();
        return allowed.get();
    }

    @Test
    public void zoomReachesThatHostsPages() {
        start();
        FontSettingsFragment screen = openRow(14, FontSettingsFragment.class);
        int global = screen.viewModel.getTextZoom();
        // The host zoom is the global value plus 50, for example 100 becomes 150, and it must not
        // reach b.example.
        screen.viewModel.setZoom("zoom.example", global + 50);

        assertEquals(global + 50, load("https://zoom.example/").getTextZoom());
        assertEquals(global, load("https://b.example/").getTextZoom());
    }

    @Test
    public void customUserAgentReachesThatHostsPages() {
        start();
        UserAgentFragment screen = openRow(3, UserAgentFragment.class);
        // Read before any host rule, from a host without rules, as the reference agent.
        String global = load("https://b.example/").getUserAgentString();
        String agent = "TestAgent/1.0 (site)";
        // SearchEngine also serves as a user-agent entry; id -999 with the same text as name and
        // value makes a custom agent.
        screen.viewModel.setUserAgent("ua.example", SearchEngine.create(-999, agent, agent));

        assertEquals(agent, load("https://ua.example/").getUserAgentString());
        assertNotEquals(agent, global);
        assertEquals(global, load("https://c.example/").getUserAgentString());
    }

    @Test
    public void pageMenuSiteOptionsThenSiteListRemoval() {
        start();
        boolean global = load("https://b.example/").getLoadsImagesAutomatically();
        load("https://img.example/page");
        // Menu result 26 opens the site options for the host of the page loaded last; the domain
        // check follows.
        host.onMenuResult(26, 1);
        idle();
        DomainOptionsFragment options = (DomainOptionsFragment) find(DomainOptionsFragment.class);
        assertEquals("img.example", options.domain);
        // what the screen's own switch and its images choice write into its copy
        options.rules.setFlag1(true);
        options.rules.setFlag4(!global);
        shell.getSupportFragmentManager().popBackStack();
        idle();

        assertEquals(!global, load("https://img.example/").getLoadsImagesAutomatically());
        assertEquals(global, load("https://b.example/").getLoadsImagesAutomatically());

        BookmarkFragment list = openRow(1, BookmarkFragment.class);
        // The site list holds host strings; the rule saved above is what puts img.example there.
        int position = list.adapter.getItems().indexOf("img.example");
        assertTrue("site listed", position >= 0);
        // Removing the row deletes the host's rules, so images follow the global setting again.
        list.removeItem(position);
        assertFalse(AppComponent2.getSiteRepository().getHosts().contains("img.example"));
        assertEquals(global, load("https://img.example/").getLoadsImagesAutomatically());
    }

    @Test
    public void cameraChoiceFromItsRowGrantsThatHostOnly() {
        start();
        // Grants the app's own Android camera permission, so the answer depends only on the site
        // mode.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SiteToggleFragment screen = openRow(6, SiteToggleFragment.class);
        // Default mode 2 denies and host mode 1 grants; reload picks up the new default before the
        // host mode is set.
        screen.viewModel.setDefaultMode(2);
        screen.viewModel.reload();
        screen.viewModel.setMode("cam.example", 1);

        load("https://cam.example/");
        assertEquals("granted", media("https://cam.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("denied", media("https://b.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    }

    @Test
    public void microphoneChoiceFromItsRowGrantsThatHostOnly() {
        start();
        // Microphone requests need both audio permissions granted to the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        ChoiceListFragment screen = openRow(7, ChoiceListFragment.class);
        screen.viewModel.setGlobalMode(2);
        screen.viewModel.load();
        screen.viewModel.setChoice("mic.example", 1);

        load("https://mic.example/");
        assertEquals("granted", media("https://mic.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals("denied", media("https://b.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    }

    /** A page's media request through the tab's chrome client; how it was answered. */
    private String media(String origin, String resource) {
        // Starts as "none", so an unanswered request can be told apart from a denied one.
        AtomicReference<String> answer = new AtomicReference<>("none");
        // A minimal request with an origin and one resource; grant and deny only record the
        // outcome.
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{resource}; }
            @Override public void grant(String[] resources) { answer.set("granted"); }
            @Override public void deny() { answer.set("denied"); }
        };
        host.currentItem().getCurrentWebView().getWebChromeClient().onPermissionRequest(request);
        idle();
        return answer.get();
    }

    @Test
    public void presetWrittenInTheEditorReachesTheHostItIsChosenFor() {
        start();
        UserAgentFragment screen = openRow(3, UserAgentFragment.class);
        // Item id 1 on the agent screen opens ConfigListFragment, the list of agents.
        screen.onAgentItemClicked(null, 0, new ListItem(1, ""));
        idle();
        ConfigListFragment list = (ConfigListFragment) find(ConfigListFragment.class);
        int before = list.items.size();
        // Position 0 opens the editor for a new entry, which is why the list is expected to grow
        // by one after saving.
        list.openEditor(0);
        idle();
        ConfigEditFragment editor = null;
        // The editor is not looked up by tag; the fragment list is scanned and the last match
        // kept.
        for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfigEditFragment) editor = (ConfigEditFragment) f;
        }
        String agent = "PresetAgent/2.0 (edited)";
        editor.nameInput.setText("Preset");
        editor.valueInput.setText(agent);
        // The saved entry reaches the list later, so the loop idles up to 50 times at 20 ms each,
        // about one second, until the list grows.
        editor.save(false);
        for (int i = 0; i < 50 && list.items.size() == before; i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        assertEquals("preset listed", before + 1, list.items.size());
        SearchEngine preset = list.items.get(before);
        // A stored preset has a positive id, unlike the built-in entries picked in the desktop
        // test.
        assertTrue(preset.getId() > 0);

        shell.getSupportFragmentManager().popBackStack();
        idle();
        screen.viewModel.setUserAgent("preset.example", preset);
        // Checked with contains, so the page's agent only has to include the preset text.
        assertTrue(load("https://preset.example/").getUserAgentString().contains(agent));
        assertFalse(load("https://d.example/").getUserAgentString().contains(agent));
    }

    @Test
    public void desktopModeOnForOneHostChangesItsAgentOnly() {
        start();
        String global = load("https://b.example/").getUserAgentString();
        // the desktop agent is picked on the user-agent list the hub's agent screen opens
        openRow(3, UserAgentFragment.class).onAgentItemClicked(null, 0, new ListItem(1, ""));
        idle();
        ConfigListFragment list = (ConfigListFragment) find(ConfigListFragment.class);
        SearchEngine desktop = null;
        for (SearchEngine e : list.items) {
            // Built-in entries have ids of 0 or less; the desktop agent is the last such entry
            // whose value differs from the default agent.
            if (e.getId() <= 0 && e.getValue() != null && !e.getValue().equals(global)) desktop = e;
        }
        list.applyItem(desktop);
        // Four pops unwind the screens opened to reach the list before the hub is opened again.
        for (int i = 0; i < 4; i++) shell.getSupportFragmentManager().popBackStack();
        idle();

        SiteSettingsFragment2 screen = openRow(17, SiteSettingsFragment2.class);
        // Desktop mode is off for all sites and on for one; loadSites refreshes the list before
        // the host is added.
        screen.viewModel.setGlobalAllowed(false);
        screen.viewModel.loadSites();
        screen.viewModel.setSiteAllowed("desk.example", true);

        // The desktop host must get exactly the agent picked above.
        assertEquals(desktop.getValue(), load("https://desk.example/").getUserAgentString());
        assertEquals(global, load("https://e.example/").getUserAgentString());
    }

    @Test
    public void imagesOffFromItsRowForOneHostOnly() {
        start();
        HyphenSettingsFragment screen = openRow(2, HyphenSettingsFragment.class);
        assertTrue(screen.viewModel.isGlobalEnabled());
        screen.viewModel.loadRules();
        screen.viewModel.setRule("noimg.example", false);

        assertFalse(load("https://noimg.example/").getLoadsImagesAutomatically());
        assertTrue(load("https://f.example/").getLoadsImagesAutomatically());
    }

    @Test
    public void cookieSwitchesFromTheirRowReachTheCookieManager() {
        start();
        MultiToggleFragment screen = openRow(9, MultiToggleFragment.class);
        // Turning the switch off must reach the cookie manager's global flag once a load applies
        // it.
        screen.setPrimary(false);
        load("https://cookie.example/");
        assertFalse(CookieManager.getInstance().acceptCookie());

        screen.setPrimary(true);
        load("https://cookie2.example/");
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    /**
     * Host stand-in: Robolectric's cookie manager drops the third-party switch; this one keeps
     * what was set for each view.
     */
    @org.robolectric.annotation.Implements(CookieManager.class)
    public static class ThirdPartyCookies {
        /**
         * Weak keys let views from earlier loads be collected; a view with no entry reads as
         * false.
         */
        static final java.util.Map<WebView, Boolean> accepted = new java.util.WeakHashMap<>();
        /**
         * Extends Robolectric's cookie manager and overrides only the third-party setter and
         * getter.
         */
        static final CookieManager instance = new android.webkit.RoboCookieManager() {
            @Override public void setAcceptThirdPartyCookies(WebView view, boolean accept) { accepted.put(view, accept); }
            @Override public boolean acceptThirdPartyCookies(WebView view) { return Boolean.TRUE.equals(accepted.get(view)); }
        };

        @org.robolectric.annotation.Implementation
        protected static CookieManager getInstance() {
            return instance;
        }
    }

    @Test
    @Config(shadows = ThirdPartyCookies.class)
    public void thirdPartyCookieSwitchFromItsRowReachesTheCookieManager() {
        start();
        MultiToggleFragment screen = openRow(9, MultiToggleFragment.class);
        // With cookies on, turning the secondary switch on leaves third-party cookies refused for
        // the view; turning it off allows them.
        screen.setPrimary(true);
        screen.setSecondary(true);
        load("https://thirdparty.example/");
        // The same view is checked after each later load, which requires the tab to keep it.
        WebView view = host.currentItem().getCurrentWebView();
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(view));

        screen.setSecondary(false);
        load("https://thirdparty2.example/");
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(view));

        // no cookies at all: none from third parties either
        screen.setPrimary(false);
        load("https://thirdparty3.example/");
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(view));
    }

    @Test
    public void openOutsideSetOnItsRowForOneHostOnly() {
        start();
        SiteSettingsFragment3 screen = openRow(16, SiteSettingsFragment3.class);
        // Default false with the host set true: only links to ext.example make
        // shouldOverrideUrlLoading return true.
        screen.viewModel.setDefaultSetting(false);
        screen.viewModel.loadState();
        screen.viewModel.setSiteSetting("ext.example", true);

        load("https://b.example/");
        WebView view = host.currentItem().getCurrentWebView();
        // The loaded page is b.example; the decision follows the tapped link's host.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, tap("https://ext.example/")));
        assertFalse(view.getWebViewClient().shouldOverrideUrlLoading(view, tap("https://g.example/")));
    }

    /** A main-frame link the user taps, as the WebView hands it to its client. */
    private static android.webkit.WebResourceRequest tap(String url) {
        // Main-frame with a gesture, as for a user's tap.
        return new android.webkit.WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void adBlockOffFromItsRowForOneHostOnly() {
        start();
        FilterEngine engine = AppComponent2.getFilterEngine();
        // The custom rule blocks ads.example.com and its subdomains; reloadAllFilters applies it
        // before any page loads.
        engine.addCustomFilter("||ads.example.com^");
        engine.reloadAllFilters();
        ToggleListFragment screen = openRow(12, ToggleListFragment.class);
        assertTrue(screen.viewModel.isEnabled());
        screen.viewModel.setToggle("noads.example", false);

        // null means the request passes through; a non-null response is what stands in for a
        // blocked resource.
        assertNull(fetch("https://noads.example/", "https://ads.example.com/a.js"));
        assertNotNull(fetch("https://h.example/", "https://ads.example.com/a.js"));

        // off for all sites, on for one
        screen.viewModel.setEnabled(false);
        screen.viewModel.setToggle("ads.on.example", true);
        // With blocking off for all sites, only the host turned on still blocks.
        assertNull(fetch("https://h.example/", "https://ads.example.com/a.js"));
        assertNotNull(fetch("https://ads.on.example/", "https://ads.example.com/a.js"));
    }

    /** The page starts loading, as WebView reports it, then asks for a resource. */
    private android.webkit.WebResourceResponse fetch(String page, String resource) {
        load(page);
        WebView view = host.currentItem().getCurrentWebView();
        // Reported by hand so the client knows which page the following request belongs to.
        view.getWebViewClient().onPageStarted(view, page, null);
        return view.getWebViewClient().shouldInterceptRequest(view, subresource(resource));
    }

    private static android.webkit.WebResourceRequest subresource(String url) {
        // A subresource: not main frame and without a gesture.
        return new android.webkit.WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void popupsBlockedOnTheirRowOpenOnlyFromATap() {
        start();
        SingleToggleFragment screen = openRow(10, SingleToggleFragment.class);
        // The switch starts on; saveState(false) then blocks untapped windows, as window(false)
        // shows.
        assertTrue(screen.isPromptEnabled());
        screen.saveState(false);
        // Three pops return to the browser, confirmed by its WebView being shown.
        for (int i = 0; i < 3; i++) shell.getSupportFragmentManager().popBackStack();
        idle();
        assertTrue(host.currentItem().getCurrentWebView().isShown());
        load("https://pop.example/");
        int tabs = host.getCount();

        // An untapped request gets no view and no new tab; a tapped one opens exactly one tab.
        assertFalse(window(false));
        assertEquals(tabs, host.getCount());
        assertTrue(window(true));
        assertEquals(tabs + 1, host.getCount());

        // Turning the setting back on lets untapped windows open again.
        screen.saveState(true);
        assertTrue(window(false));
    }

    /** A page asks for a new window; whether the browser handed it a view. */
    private boolean window(boolean tap) {
        WebView view = host.currentItem().getCurrentWebView();
        // The transport rides in the message's obj; the browser puts the new WebView into it when
        // it opens the window.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // Targets a main-looper handler, so any sending of the message runs during idle.
        android.os.Message message = android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()));
        message.obj = transport;
        view.getWebChromeClient().onCreateWindow(view, false, tap, message);
        idle();
        // Non-null only if the browser placed a view into the transport.
        return transport.getWebView() != null;
    }
}
