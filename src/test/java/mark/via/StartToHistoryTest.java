/*
 * Starts Shell from a VIEW intent for one address, accepts the consent and checks that the current
 * tab holds that address. It then calls the tab's WebView clients by hand and polls the history
 * store until an entry with both the address and the title appears.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.browser.ActionHost;
import app.data.model.HistoryItem;
import app.tabs2.TabController;
import inject.AppComponent2;
import mark.viz.gp.R;

/** Start -> consent -> the address of a VIEW intent opens in a tab and the visit is recorded. */
@RunWith(RobolectricTestRunner.class)
public class StartToHistoryTest {

    @Test
    public void viewIntentOpensTabAndRecordsVisit() throws Exception {
        String url = "https://example.com/page";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), Shell.class);
        Shell shell = Robolectric.buildActivity(Shell.class, intent).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        TabController tab = host.currentItem();
        assertEquals(url, tab.getUrl());

        WebView view = tab.getCurrentWebView();
        // The callbacks are called directly, in the order a page load gives them: start, finish,
        // then title.
        view.getWebViewClient().onPageStarted(view, url, null);
        view.getWebViewClient().onPageFinished(view, url);
        view.getWebChromeClient().onReceivedTitle(view, "Example page");
        shadowOf(Looper.getMainLooper()).idle();

        boolean found = false;
        // The visit can be stored after the looper work has run, so the store is read up to 50
        // times, 100 ms apart (about 5 s).
        for (int i = 0; i < 50 && !found; i++) {
            for (HistoryItem item : AppComponent2.getHistoryStore().getAll()) {
                // An entry counts only when both the URL and the title from onReceivedTitle match.
                found |= url.equals(item.getUrl()) && "Example page".equals(item.getTitle());
            }
            if (!found) Thread.sleep(100);
        }
        assertTrue("visit recorded", found);
    }
}
