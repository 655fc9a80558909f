/*
 * Seeds the in-memory media provider with saved downloads, opens the offline list from the
 * browser, and takes one page through listing, export, deletion and opening in a tab. Work that
 * runs in the background is awaited by polling. The folder and the age of each seeded row decide
 * which rows appear and in what order.
 */
package app.offline.pages;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.browser.ActionHost;
import app.data.model.OfflinePage;
import app.download.store.MediaDownloadSource;
import app.tabs4.TabsFragment;
import inject.AppComponent2;
import mark.via.Shell;

/** Saved pages from the browser menu's offline list: listed, exported, deleted and opened in a tab. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePagesTest {


    @After
    public void tearDown() {
        // The store's lists are static, so without clearing, rows from one test would leak into
        // the next.
        FakeMediaStore.rows.clear();
        FakeMediaStore.files.clear();
    }

    @Test
    public void savedPageIsListedExportedDeletedAndOpened() throws Exception {
        // Registers the provider under the media authority so the app's MediaStore queries reach
        // it.
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        File dir = Files.createTempDirectory("downloads").toFile();
        long now = System.currentTimeMillis() / 1000;
        byte[] archive = "MIME-Version: 1.0\r\nContent-Type: multipart/related\r\n\r\nsaved".getBytes(StandardCharsets.UTF_8);
        Uri news = FakeMediaStore.add(dir, MediaDownloadSource.OFFLINE_DIR + "/", "News.mht", "multipart/related", now - 60, archive);
        FakeMediaStore.add(dir, MediaDownloadSource.OFFLINE_DIR + "/", "Paper.pdf", "application/pdf", now - 5 * 86400, new byte[]{'%', 'P', 'D', 'F'});
        // Saved outside the offline folder, so the folder-prefix query leaves it out and only two
        // rows are expected.
        FakeMediaStore.add(dir, "Download/other/", "Elsewhere.mht", "multipart/related", now, archive);

        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        // Opens the offline list from the browser menu; the tabs fragment and its child appear
        // asynchronously, hence the waits.
        host.onMenuResult(13, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        TabsFragment tabs = (TabsFragment) shell.getSupportFragmentManager().findFragmentByTag("TabsFragment");
        waitFor(() -> tabs.getChildFragmentManager().findFragmentByTag("f2") != null);
        OfflineFragment offline = (OfflineFragment) tabs.getChildFragmentManager().findFragmentByTag("f2");
        assertNotNull(offline);
        // Polls until both rows have loaded, since asserting at once would race the load.
        waitFor(() -> offline.adapter.getItemCount() == 2);

        // Newest first, each under its own day header; pages outside the offline folder are not listed.
        assertEquals(2, offline.adapter.getItemCount());
        OfflinePage page = offline.adapter.getItem(0);
        assertEquals("News", page.getName());
        assertEquals(news, page.getFileUri());
        assertTrue(offline.adapter.getItem(1).isPdf());
        // The PDF is five days older than News, so position 1 opens a new day group.
        assertTrue(offline.itemCache.getHeaderForPosition(1).isFirst());

        // Export one: the page's bytes are copied to the chosen file.
        File exported = new File(dir, "exported.mht");
        // sourceUri is set before exportToUri is called, naming the page whose bytes are expected
        // in the exported file.
        offline.sourceUri = page.getFileUri();
        offline.exportToUri(Uri.fromFile(exported), exported.getName());
        // The copy finishes in the background, so polling on the file's length waits until every
        // byte has been written.
        waitFor(() -> exported.length() == archive.length);
        assertArrayEquals(archive, Files.readAllBytes(exported.toPath()));

        // Delete the PDF: its file goes and the list keeps the other page.
        assertNotNull(offline.cacheViewModel.removePage(1));
        // Two rows remain: News and the page outside the offline folder.
        assertEquals(2, FakeMediaStore.rows.size());
        assertEquals(1, offline.cacheViewModel.getItems().getValue().size());

        // Open the page: the library closes and the browser loads it.
        offline.openItem(page, 0);
        // Opening the page first waits for the list to leave the activity, then for the current
        // tab to carry the page's content URI as its URL.
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") == null);
        assertNull(shell.getSupportFragmentManager().findFragmentByTag("TabsFragment"));
        waitFor(() -> news.toString().equals(host.presenter.tabManager.getCurrentTab().getUrl()));
        assertEquals(news.toString(), host.presenter.tabManager.getCurrentTab().getUrl());
    }
}
