/*
 * Checks, under Robolectric, that saving a page offline works from start to finish. The
 * ArchivingWebView shadow stands in for WebView archiving by writing ARCHIVE to whatever path it
 * is given. The test opens a tab, triggers the save, then opens the offline pages screen and
 * checks the listed name, the stored media row and the file bytes. FakeMediaStore is registered as
 * the "media" provider and receives the saved file. Its static rows and files, plus the shadow's
 * static title, carry state between the shadow, the browser and the assertions, so tearDown has to
 * clear them after every test.
 */
package app.offline.pages;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.browser.ActionHost;
import app.data.model.OfflinePage;
import app.download.store.MediaDownloadSource;
import k.a.history.ui.HistoryPagerTest;
import mark.via.Shell;

/** Browser menu id 12 saves the current page as a web archive that the offline pages tab lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SavePageOfflineTest.ArchivingWebView.class)
public class SavePageOfflineTest {

    /**
     * The same bytes are written by the shadow and compared against what the content resolver
     * returns at the end, so any change here is checked on both sides.
     */
    static final byte[] ARCHIVE = "MIME-Version: 1.0\r\nContent-Type: multipart/related\r\n\r\npage".getBytes(StandardCharsets.UTF_8);

    /** Writes the archive where asked (the page title is set by the test) and answers the callback with the path, as the WebView does. */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        /**
         * This is static because Robolectric creates the shadow instance itself and the test has
         * no handle on it. It is null outside the test, so getTitle falls back to the normal
         * shadow value.
         */
        static String title;

        @Implementation
        protected String getTitle() {
            return title != null ? title : super.getTitle();
        }

        @Implementation
        protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
            // basename is used as a full file path. The archive is written there, not under a
            // directory of the shadow's choosing.
            try (FileOutputStream out = new FileOutputStream(basename)) {
                out.write(ARCHIVE);
            } catch (IOException e) {
                // If the write fails, the callback receives null instead of a path, which is how a
                // failed archive is reported to the saving code.
                basename = null;
            }
            // The callback runs synchronously on the calling thread, so the saving code gets its
            // path before saveWebArchive returns.
            callback.onReceiveValue(basename);
        }
    }

    @After
    public void tearDown() {
        // Static fields outlive the test instance. Without these resets, a later test would see
        // this test's title and media rows.
        ArchivingWebView.title = null;
        FakeMediaStore.rows.clear();
        FakeMediaStore.files.clear();
    }

    @Test
    public void savedPageIsListedOnTheOfflineTab() throws Exception {
        // The provider has to exist before the browser starts, so that the saved file lands in
        // FakeMediaStore.
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        Shell shell = HistoryPagerTest.startBrowser();
        ActionHost host = HistoryPagerTest.browser(shell);
        host.openTab("https://news.test/a");
        shadowOf(Looper.getMainLooper()).idle();
        // The title is set only after the tab has opened, so it is the value read when the page is
        // saved.
        ArchivingWebView.title = "News: today";

        host.onMenuResult(12, 1);
        // Idling the main looper lets the save, and the callback it posts, run before the offline
        // screen is opened.
        shadowOf(Looper.getMainLooper()).idle();

        OfflineFragment offline = HistoryPagerTest.openPage(shell, 13, 2, OfflineFragment.class);
        // The offline list fills asynchronously, so the test polls until it holds the single saved
        // page.
        waitFor(() -> offline.adapter.getItemCount() == 1);
        assertEquals(1, offline.adapter.getItemCount());
        OfflinePage page = offline.adapter.getItem(0);
        // The expected name shows the colon in the title "News: today" turned into an underscore,
        // while the space is kept.
        assertEquals("News_ today", page.getName());
        // Column 5 of the first media row must be the offline directory followed by a slash.
        assertEquals(MediaDownloadSource.OFFLINE_DIR + "/", FakeMediaStore.rows.get(0)[5]);
        try (InputStream in = shell.getContentResolver().openInputStream(page.getFileUri())) {
            assertArrayEquals(ARCHIVE, in.readAllBytes());
        }
        // The cache copy is gone once the page is in the offline folder.
        File[] left = shell.getCacheDir().listFiles((dir, name) -> name.endsWith(".mht"));
        // listFiles returns null when the cache directory cannot be listed, so both null and an
        // empty array count as no leftover .mht file.
        assertFalse(left != null && left.length > 0);
    }
}
