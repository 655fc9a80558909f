/*
 * Drives a real browser activity under Robolectric to its current web view and loads a fixed set
 * of custom ad-block rules into the filter engine. It then calls the view client's request
 * callbacks directly to see which requests are answered with the engine's canned responses. setUp
 * ends by reporting news.test as the started page, and the third-party, domain and element-hiding
 * rules are judged against that page's host. Later onPageStarted calls change the page, which is
 * why some tests call it before their requests. request and read are public static so other test
 * classes reuse them.
 */
package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import app.browser.ActionHost;
import app.webview.ui.FastScrollWebView;
import inject.AppComponent2;
import mark.via.Shell;

/** Requests a page makes go through the browser's web view client to the ad-block rules. */
@RunWith(RobolectricTestRunner.class)
public class PageBlockingTest {

    private static final String PAGE = "https://news.test/article";

    private FastScrollWebView view;
    private WebViewClient client;
    private FilterEngine engine;

    /**
     * Builds a minimal WebResourceRequest for shouldInterceptRequest. Only the URL and the
     * main-frame flag vary; it always reports a GET with no headers, no redirect and no user
     * gesture.
     */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Drains the response body into memory and decodes it as UTF-8. The loop stops as soon as read
     * returns 0 or -1, so an empty body gives an empty string.
     */
    public static String read(WebResourceResponse response) throws Exception {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Sets the agreement state before the activity is built. It idles the main looper after setup
     * and again after openUrl, so queued fragment transactions and the load have run before the
     * host is returned.
     */
    static ActionHost openBrowser(String url) {
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.openUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Before
    public void setUp() {
        ActionHost host = openBrowser(PAGE);
        view = host.presenter.currentWebView();
        client = shadowOf(view).getWebViewClient();
        engine = AppComponent2.getFilterEngine();
        // Five rules: a plain block, an exception path under it, a third-party-only block, a block
        // limited to pages on news.test, and an element-hiding rule for news.test.
        for (String rule : new String[] {
                "||ads.example.com^",
                "@@||ads.example.com/allowed/",
                "||tracker.example^$third-party",
                "||promo.example^$domain=news.test",
                "news.test##.ad-banner"}) {
            engine.addCustomFilter(rule);
        }
        // The reload makes the added rules part of what the engine matches before the first
        // request arrives.
        engine.reloadAllFilters();
        // the page starts loading, as WebView reports it
        client.onPageStarted(view, PAGE, null);
    }

    /**
     * Each request through this helper is a subframe resource, judged against whichever page
     * onPageStarted last reported.
     */
    private WebResourceResponse load(String url) {
        return client.shouldInterceptRequest(view, request(url, false));
    }

    @Test
    public void matchingRequestIsBlockedAndExceptionLetsItThrough() throws Exception {
        // A blocked script gets the engine's shared empty response and a blocked .gif gets the
        // shared GIF response, both compared by identity. The exception path and an unrelated host
        // both give null, which lets the WebView load them normally.
        assertSame(FilterEngine.EMPTY_RESPONSE, load("https://ads.example.com/banner.js"));
        assertSame(FilterEngine.GIF_RESPONSE, load("https://ads.example.com/pixel.gif"));
        assertEquals("", read(FilterEngine.EMPTY_RESPONSE).trim());
        assertNull(load("https://ads.example.com/allowed/lib.js"));
        assertNull(load("https://cdn.other.test/app.js"));
    }

    @Test
    public void thirdPartyAndDomainOptions() {
        // With news.test as the page, tracker.example is third-party and promo.example matches the
        // domain option, so both are blocked.
        assertNotNull(load("https://tracker.example/t.js"));
        assertNotNull(load("https://promo.example/p.js"));

        // Once the page is tracker.example, the tracker request is first-party and the promo
        // rule's domain no longer matches.
        client.onPageStarted(view, "https://tracker.example/home", null);
        // first-party request on the tracker's own site, and promo from another site
        assertNull(load("https://tracker.example/t.js"));
        assertNull(load("https://promo.example/p.js"));
    }

    @Test
    public void elementHidingCssReachesThePageForItsHost() throws Exception {
        // onPageFinished makes the client evaluate a script that points at a stylesheet on the
        // page's own host, and the client then serves that URL itself.
        view.getSettings().setJavaScriptEnabled(true);
        view.loadUrl(PAGE);
        // the page's content is there: the browser adds the blocker stylesheet
        client.onPageFinished(view, PAGE);
        String js = shadowOf(view).getLastEvaluatedJavascript();
        assertNotNull(js);
        assertTrue(js, js.contains("https://news.test/via_inject_blocker.css"));

        // The stylesheet comes back as text/css holding the news.test hiding selector. It is
        // loaded twice because the assertion message reads the first response's stream before the
        // condition is evaluated.
        WebResourceResponse css = load("https://news.test/via_inject_blocker.css");
        assertNotNull(css);
        assertEquals("text/css", css.getMimeType());
        assertTrue(read(css), read(load("https://news.test/via_inject_blocker.css")).contains(".ad-banner"));

        // For another page host, the same path yields CSS without that selector, because the rule
        // is limited to news.test.
        client.onPageStarted(view, "https://other.test/", null);
        String other = read(client.shouldInterceptRequest(view, request("https://other.test/via_inject_blocker.css", false)));
        assertTrue(other, !other.contains(".ad-banner"));
    }

    /**
     * Reports page as started, then fetches page plus the stylesheet name, so page must end with a
     * slash.
     */
    private String css(String page) throws Exception {
        client.onPageStarted(view, page, null);
        return read(client.shouldInterceptRequest(view, request(page + "via_inject_blocker.css", false)));
    }

    @Test
    public void ruleForAllButExcludedSiteHidesOnOtherSitesOnly() throws Exception {
        // No reload follows this add, so the stylesheet must already reflect the new rule. The
        // leading ~ excludes news.test and applies the rule everywhere else.
        engine.addCustomFilter("~news.test##.promo-box");
        assertTrue(css("https://other.test/").contains(".promo-box"));
        assertTrue(!css("https://news.test/").contains(".promo-box"));
    }

    @Test
    public void hidingRuleAddedAfterALoadWithoutAnyStillHides() throws Exception {
        // Removing the only hiding rule and reloading leaves the engine with none. The rule added
        // afterwards must still reach the stylesheet without another reload.
        engine.removeCustomFilter("news.test##.ad-banner");
        engine.reloadAllFilters();
        engine.addCustomFilter("news.test##.late-ad");
        assertTrue(css("https://news.test/").contains(".late-ad"));
    }
}
