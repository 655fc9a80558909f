/*
 * Seeds three offline pages, opens the offline list, and drives its selection edit bar and row
 * menus, checking the intents the fragment starts and the files it writes. openOffline must run
 * first: it registers the store, fills the shell, news and paper fields, and returns the list once
 * all three rows are loaded. The seeded ages fix the list order as News, Paper, Old, and the row
 * positions used below rely on it. Activity results are delivered by hand through Robolectric's
 * activity shadow in place of a document picker.
 */
package app.offline.pages;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.browser.ActionHost;
import app.download.store.MediaDownloadSource;
import app.tabs4.TabsFragment;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/**
 * Offline pages (browser menu 13): several rows selected through the list's own edit bar are
 * shared as one zip; a row's menu opens a PDF with another app and shares a page.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSelectionTest {

    /**
     * Each page has distinct contents, so every exported or zipped copy can be matched to its
     * source.
     */
    static final byte[] NEWS = "MIME-Version: 1.0\r\n\r\nnews".getBytes(StandardCharsets.UTF_8);
    static final byte[] PAPER = "%PDF-1.4\npaper".getBytes(StandardCharsets.US_ASCII);
    static final byte[] OLD = "MIME-Version: 1.0\r\n\r\nold".getBytes(StandardCharsets.UTF_8);


    @After
    public void tearDown() {
        FakeMediaStore.rows.clear();
        FakeMediaStore.files.clear();
    }

    /**
     * Set by openOffline and used later to read started intents and compare URIs.
     */
    private Shell shell;
    private Uri news;
    private Uri paper;

    private OfflineFragment openOffline() throws Exception {
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        File dir = Files.createTempDirectory("downloads").toFile();
        long now = System.currentTimeMillis() / 1000;
        news = FakeMediaStore.add(dir, MediaDownloadSource.OFFLINE_DIR + "/", "News.mht", "multipart/related", now - 60, NEWS);
        paper = FakeMediaStore.add(dir, MediaDownloadSource.OFFLINE_DIR + "/", "Paper.pdf", "application/pdf", now - 120, PAPER);
        // Three days old, so it sorts last, below the two recent pages.
        FakeMediaStore.add(dir, MediaDownloadSource.OFFLINE_DIR + "/", "Old.mht", "multipart/related", now - 3 * 86400, OLD);

        AppComponent2.getReaderSettings().setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.onMenuResult(13, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        TabsFragment tabs = (TabsFragment) shell.getSupportFragmentManager().findFragmentByTag("TabsFragment");
        waitFor(() -> tabs.getChildFragmentManager().findFragmentByTag("f2") != null);
        OfflineFragment offline = (OfflineFragment) tabs.getChildFragmentManager().findFragmentByTag("f2");
        // All three rows are in the offline folder, so all of them are listed.
        waitFor(() -> offline.adapter.getItemCount() == 3);
        assertEquals(3, offline.adapter.getItemCount());
        // Drops any activity starts from setup, so the later getNextStartedActivity calls see only
        // what each test triggers.
        shadowOf(shell).clearNextStartedActivities();
        return offline;
    }

    private static View row(OfflineFragment offline, int position) {
        // RecyclerView creates row views only on layout, so a fixed 1080 x 4000 pass, tall enough
        // to bind every row, is forced before the view holder is looked up.
        offline.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        offline.recyclerView.layout(0, 0, 1080, 4000);
        return offline.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the menu entry at the given place. */
    private static void rowMenu(OfflineFragment offline, int position, int entry) {
        row(offline, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Entries are 0-based positions in the dialog's list, so entry 1 on the PDF row picks the
        // second item.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.id0082);
        // performItemClick is given the adapter's own item id, so listeners that read the id see
        // the same value as on a real tap.
        list.performItemClick(null, entry, list.getAdapter().getItemId(entry));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectedPagesAreExportedAsOneZip() throws Exception {
        OfflineFragment offline = openOffline();

        offline.actionBar.findViewById(R.id.id00b1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking id00b1 switches the list into selection mode; after that, clicking a row
        // selects it instead of opening it.
        assertTrue(offline.selection.isSelectionMode());
        row(offline, 0).performClick();
        row(offline, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, offline.selection.getSelectedCount());
        assertFalse(offline.shareItem.isDisabled());

        offline.actionBar.findViewById(R.id.id00b2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The export starts a create-document request and waits for its result, which
        // receiveResult then hands back with a file URI as the chosen destination.
        Intent create = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/zip", create.getType());
        File zip = new File(Files.createTempDirectory("export").toFile(), "pages.zip");
        shadowOf(shell).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The zip is written in the background, so the test waits until the progress dialog is
        // gone and the file has content.
        waitFor(() -> offline.dialog == null && zip.length() > 0);

        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Reads every entry fully; the inner loop ends when read returns -1 at the end of the
            // entry.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                entries.put(e.getName(), bytes.toByteArray());
            }
        }
        // Entry names are the pages' display names, and the message lists the names found if the
        // count is off.
        assertEquals(entries.keySet().toString(), 2, entries.size());
        assertArrayEquals(NEWS, entries.get("News.mht"));
        assertArrayEquals(PAPER, entries.get("Paper.pdf"));
        // The pages stay listed and saved.
        assertEquals(3, FakeMediaStore.rows.size());
    }

    @Test
    public void pdfOpensWithAnotherAppAndPageIsShared() throws Exception {
        OfflineFragment offline = openOffline();
        assertTrue(offline.adapter.getItem(1).isPdf());

        // PDF menu: open, open with, share, export, delete.
        rowMenu(offline, 1, 1);
        // Open with wraps a view intent for the PDF's content URI in a chooser and grants read
        // permission on that URI.
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        assertNotNull("open-with chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(paper, view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Page menu: open, open in background, share, export, delete.
        rowMenu(offline, 0, 2);
        chooser = shadowOf(shell).getNextStartedActivity();
        assertNotNull("share chooser started", chooser);
        // Sharing wraps a send intent that carries the page's URI as its stream extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("multipart/related", send.getType());
        assertEquals(news, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void oneSelectedPageIsExportedAloneCancelWritesNothingAndBackLeavesSelection() throws Exception {
        OfflineFragment offline = openOffline();
        offline.actionBar.findViewById(R.id.id00b1).performClick();
        // Selects only Paper, at position 1.
        row(offline, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One page: its own file type is asked for and its bytes copied, not zipped.
        offline.actionBar.findViewById(R.id.id00b2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent create = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", create.getType());
        // The suggested name is the display name without its extension.
        assertEquals("Paper", create.getStringExtra(Intent.EXTRA_TITLE));
        File pdf = new File(Files.createTempDirectory("export").toFile(), "Paper.pdf");
        shadowOf(shell).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        waitFor(() -> pdf.length() == PAPER.length);
        assertArrayEquals(PAPER, Files.readAllBytes(pdf.toPath()));

        // Two pages, but the save dialog is cancelled: no progress, nothing written.
        row(offline, 2).performClick();
        offline.actionBar.findViewById(R.id.id00b2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        create = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals("application/zip", create.getType());
        // A cancelled picker returns null data; the fragment starts no writing and stays in
        // selection mode.
        shadowOf(shell).receiveResult(create, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.dialog == null);
        assertTrue(offline.selection.isSelectionMode());

        // Back leaves selection mode first; the list stays open with every page.
        shell.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offline.selection.isSelectionMode());
        assertTrue(offline.shareItem.isHidden());
        assertTrue(offline.isAdded());
        assertEquals(3, offline.adapter.getItemCount());
    }

    @Test
    public void selectedPagesAreDeletedTogetherAfterConfirming() throws Exception {
        OfflineFragment offline = openOffline();
        offline.actionBar.findViewById(R.id.id00b1).performClick();
        row(offline, 0).performClick();
        row(offline, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clicking id00b0 opens a confirmation dialog, and nothing is removed until that dialog's
        // id00c5 view is clicked.
        offline.actionBar.findViewById(R.id.id00b0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        // Deletion runs in the background, so the test polls until one row is left.
        waitFor(() -> offline.adapter.getItemCount() == 1);

        // The two chosen pages go from the list and the store; the one between them stays.
        assertEquals(1, offline.adapter.getItemCount());
        assertEquals("Paper", offline.adapter.getItem(0).getName());
        assertEquals(1, FakeMediaStore.rows.size());
        assertEquals("Paper.pdf", FakeMediaStore.rows.get(0)[1]);
        assertFalse(offline.selection.isSelectionMode());
    }
}
