/*
 * Checks the engine strip over a search results page. It turns the clip flag on in the layout
 * flags and sets opacity to -1 before Shell is built, and expects the strip hidden at first. After
 * a typed query loads and its load events are replayed, the strip is visible with the entry of id
 * -1 selected. Clicking the entries for ids -3 and -10 must each load the URL that search builds
 * for that engine and the same query, and a plain page hides the strip again. The helpers find a
 * position by engine id, lay out the strip's list so its rows exist, and call the WebView client's
 * load callbacks by hand.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bind.SearchBarFragment;
import app.browser.url.UrlUtils;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import app.storage.sync.SearchEngine;
import app.tabs5.ItemStripView;
import app.tabs5.SecureToolbar;
import app.util2.SearchEngines;
import inject.AppComponent2;
import mark.via.Shell;
import mark.via.Waits;

/**
 * The engine strip, switched on, shows over a search results page; choosing another engine there
 * loads the same query with it, and again from that engine's page.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStripTest {

    @Test
    public void chosenEngineGetsTheTypedQuery() throws Exception {
        ReaderSettings settings = AppComponent2.getReaderSettings();
        settings.setAgreementState(1);
        settings.setOpacity(-1);
        // The flags are read, changed and written back through setLayoutFlags; all of this happens
        // before the activity is built.
        ViewFlags flags = settings.getLayoutFlags();
        flags.setClipEnabled(true);
        settings.setLayoutFlags(flags);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        Waits.waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER) != null);
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        assertEquals(View.GONE, host.engineStrip.getVisibility());

        host.addressBar.findViewById(SecureToolbar.titleId).performClick();
        Waits.waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag(SearchBarFragment.class.getSimpleName()) != null);
        SearchBarFragment bar = (SearchBarFragment) shell.getSupportFragmentManager().findFragmentByTag(SearchBarFragment.class.getSimpleName());
        bar.urlInput.setText("red pandas");
        bar.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Enter on the input submits the text; the wait ends once the current tab's URL holds part
        // of the query.
        Waits.waitFor(() -> host.currentItem().getUrl() != null && host.currentItem().getUrl().contains("red"));
        // The strip is only checked after the load callbacks have been replayed by pageShown.
        pageShown(host);

        ItemStripView strip = host.engineStrip;
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(-1, strip.items.get(strip.selectedIndex).getId());

        click(strip, indexOf(strip, -3));
        // The expected URL is built from the engine's own template, so the check does not depend
        // on that template's text.
        Waits.waitFor(() -> search(-3, "red pandas").equals(host.currentItem().getUrl()));
        assertEquals(search(-3, "red pandas"), host.currentItem().getUrl());
        pageShown(host);
        // After the new page is shown, the selection has moved to the clicked entry.
        assertEquals(indexOf(strip, -3), strip.selectedIndex);

        // From the second engine's page the query is still found.
        click(strip, indexOf(strip, -10));
        // The query is read again from the -3 engine's page, not from the address bar.
        Waits.waitFor(() -> search(-10, "red pandas").equals(host.currentItem().getUrl()));
        assertEquals(search(-10, "red pandas"), host.currentItem().getUrl());
        assertTrue(host.currentItem().getUrl().startsWith("https://duckduckgo.com/"));

        // A page that is no search hides it.
        host.presenter.loadUrl("https://example.com/page");
        // loadUrl returns before the tab's URL changes, so it is polled.
        Waits.waitFor(() -> "https://example.com/page".equals(host.currentItem().getUrl()));
        pageShown(host);
        assertEquals(View.GONE, strip.getVisibility());
    }

    /**
     * createEngine(id, null) yields the engine, and fillTemplate puts the query into its search
     * URL, giving the exact URL a click must load.
     */
    static String search(int engineId, String query) {
        return UrlUtils.INSTANCE.fillTemplate(SearchEngines.createEngine(engineId, null).getSearchUrl(), query);
    }

    /**
     * Returns the first position whose item id matches, or -1 when none does; with -1, click gets
     * a null view holder from findViewHolderForAdapterPosition.
     */
    static int indexOf(ItemStripView strip, int engineId) {
        for (int i = 0; i < strip.items.size(); i++) {
            if (strip.items.get(i).getId() == engineId) return i;
        }
        return -1;
    }

    /** The page's own load events, as the WebView reports them. */
    static void pageShown(ActionHost host) {
        // Calls onPageStarted and then onPageFinished on the tab's own WebViewClient with its
        // current URL, then drains the main looper so work posted from those callbacks runs before
        // the caller asserts.
        WebView view = host.currentItem().getCurrentWebView();
        String url = host.currentItem().getUrl();
        view.getWebViewClient().onPageStarted(view, url, null);
        view.getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(ItemStripView strip, int position) {
        // An exact 20000 by 150 pixel measure and layout lets the RecyclerView bind rows far along
        // the strip, because only bound positions have view holders to click.
        strip.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        strip.recyclerView.layout(0, 0, 20000, 150);
        strip.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
