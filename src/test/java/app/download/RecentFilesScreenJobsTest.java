/*
 * Tests the downloads screen on top of DownloadTestBase, with each test first finishing real
 * downloads from the local server under chosen names. It then opens the screen through browser
 * menu result 4. The screen's entries, filter group, header decoration and selection bar are read
 * through its fields, and rows and dialogs are driven by clicks. row lays the RecyclerView out at
 * 1080 by 1920 so view holders exist before clicks or header reads. menu picks a long-press menu
 * entry by its item id. Checks cover type filters, date headers across days, deleting several rows
 * with and without their files, rename rules, share, and links added from the screen.
 */
package app.download;

import static mark.via.Waits.settle;
import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import app.date.group.ContextDateLabelFormatter;
import app.ui.list.SectionInfo;
import download.engine.core.DownloadEngine;
import download.task.DownloadTask;
import mark.viz.gp.R;

/**
 * The downloads screen's own buttons and menus: type filters, date headers, selecting several
 * rows and deleting them together, rename and share from a row's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeekingOs.class)
public class RecentFilesScreenJobsTest extends DownloadTestBase {

    /** A download of the served file under the given name, confirmed in the page's name dialog. */
    DownloadTask downloadAs(String name) throws InterruptedException {
        // Each name gets its own path served by serveFile, and the task must take the name from
        // that path.
        server.createContext("/" + name, this::serveFile);
        DownloadTask task = download(base + "/" + name);
        // Only status 100 is accepted here, though download also stops on 200.
        assertEquals(100, task.getStatus());
        assertEquals(name, task.getName());
        return task;
    }

    /** Browser menu id 4 opens the screen; waits until it lists {@code count} entries. */
    RecentFilesFragment open(int count) throws InterruptedException {
        // The screen may sit inside another fragment, so it is searched for; its entries fill
        // after it opens, so the count is waited for.
        host.onMenuResult(4, 1);
        waitFor(() -> screen() != null);
        RecentFilesFragment screen = screen();
        assertNotNull(screen);
        waitFor(() -> screen.entries.size() == count);
        assertEquals(count, screen.entries.size());
        return screen;
    }

    RecentFilesFragment screen() {
        // Runs DownloadServiceTest.findScreen over each top-level fragment; null while the screen
        // is not shown.
        return shell.getSupportFragmentManager().getFragments().stream().map(DownloadServiceTest::findScreen)
                .filter(f -> f != null).findFirst().orElse(null);
    }

    static List<String> names(RecentFilesFragment screen) {
        return screen.entries.getItems().stream().map(DownloadTask::getName).collect(Collectors.toList());
    }

    static View row(RecentFilesFragment screen, int position) {
        // An exact 1080 by 1920 measure and layout binds the visible rows, so
        // findViewHolderForAdapterPosition returns a holder; it is also called only to refresh
        // layout before header checks.
        screen.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.recyclerView.layout(0, 0, 1080, 1920);
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long press on the row, then the entry of its menu with the given id. */
    static void menu(RecentFilesFragment screen, int position, int itemId) {
        // The long press opens a dialog with the menu list; entries are matched by adapter item id
        // rather than position, and an id not found throws.
        row(screen, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.id0082);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == itemId) {
                // The null view, position and id are what the dialog's item listener receives.
                list.performItemClick(null, i, itemId);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    static void choose(RecentFilesFragment screen, int filterId) {
        screen.filterGroup.findViewById(filterId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typeFiltersShowOnlyTheirKind() throws Exception {
        downloadAs("file.bin");
        downloadAs("song.mp3");
        downloadAs("pic.png");
        downloadAs("notes.pdf");
        RecentFilesFragment screen = open(4);

        choose(screen, R.id.id0046);
        // The list refreshes after a filter change, so each check first waits for the expected
        // names.
        waitFor(() -> names(screen).equals(List.of("song.mp3")));
        assertEquals(List.of("song.mp3"), names(screen));
        choose(screen, R.id.id0048);
        waitFor(() -> names(screen).equals(List.of("pic.png")));
        assertEquals(List.of("pic.png"), names(screen));
        choose(screen, R.id.id0047);
        waitFor(() -> names(screen).equals(List.of("notes.pdf")));
        assertEquals(List.of("notes.pdf"), names(screen));
        choose(screen, R.id.id0049);
        waitFor(() -> names(screen).equals(List.of("file.bin")));
        assertEquals(List.of("file.bin"), names(screen));
        // no video: the list is empty but the filters stay, to switch back
        choose(screen, R.id.id004a);
        waitFor(() -> screen.entries.size() == 0);
        assertEquals(View.VISIBLE, screen.emptyView.getVisibility());
        assertEquals(View.VISIBLE, screen.filterGroup.getVisibility());
        // id0043 brings all four back; the last test expects the same id checked, with filterType
        // 0.
        choose(screen, R.id.id0043);
        waitFor(() -> screen.entries.size() == 4);
        assertEquals(4, screen.entries.size());
    }

    @Test
    public void rowsFromDifferentDaysGetTheirOwnDateHeaders() throws Exception {
        DownloadTask old = downloadAs("old.bin");
        downloadAs("new1.bin");
        downloadAs("new2.bin");
        // Seconds since the epoch, three days back; setCreatedAt takes seconds, and the formatter
        // below gets the same time times 1000 in milliseconds.
        long threeDaysAgo = System.currentTimeMillis() / 1000L - 3 * 24 * 3600;
        old.setCreatedAt(threeDaysAgo);
        // Stored through the manager before the screen opens, so the screen reads the older date.
        DownloadEngine.getManager(shell).update(old);
        RecentFilesFragment screen = open(3);
        // Newest first, so the aged entry sorts last.
        assertEquals("old.bin", names(screen).get(2));

        SectionInfo today = screen.headerDecor.getHeaderForPosition(0);
        SectionInfo second = screen.headerDecor.getHeaderForPosition(1);
        SectionInfo earlier = screen.headerDecor.getHeaderForPosition(2);
        // Positions 0 and 1 share today's title and only 0 starts it; position 2 starts its own
        // section under another title.
        assertTrue(today.isFirst());
        assertFalse(second.isFirst());
        assertEquals(today.getTitle(), second.getTitle());
        assertTrue(earlier.isFirst());
        assertNotEquals(today.getTitle(), earlier.getTitle());
        assertEquals(new ContextDateLabelFormatter(shell).format(threeDaysAgo * 1000L), earlier.getTitle());
        // the list draws its headers
        row(screen, 0);
        // Drawing into a bitmap runs the decoration's drawing code once; nothing is asserted about
        // the pixels.
        screen.recyclerView.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void rowsSelectedTogetherAreDeletedTogether() throws Exception {
        DownloadTask first = downloadAs("a.bin");
        DownloadTask kept = downloadAs("b.bin");
        DownloadTask last = downloadAs("c.bin");
        RecentFilesFragment screen = open(3);
        // Newest first, so positions 0 and 2 below are c.bin and a.bin.
        assertEquals(List.of("c.bin", "b.bin", "a.bin"), names(screen));

        // After id00b1 the bar is in selection mode, and id00b0 stays disabled until a row is
        // picked.
        screen.selectionBar.findItemView(R.id.id00b1).performClick();
        assertTrue(screen.selection.isSelectionMode());
        assertFalse(screen.selectionBar.findItemView(R.id.id00b0).isEnabled());
        row(screen, 0).performClick();
        row(screen, 2).performClick();
        assertEquals(2, screen.selection.getSelectedCount());
        assertTrue(screen.selectionBar.findItemView(R.id.id00b0).isEnabled());

        screen.selectionBar.findItemView(R.id.id00b0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.id007f).performClick(); // also delete the files
        // id00c5 confirms the dialog, the same button used by the rename and add dialogs here.
        dialog.findViewById(R.id.id00c5).performClick();
        // Deletion finishes after the click returns, so the count is polled.
        waitFor(() -> screen.entries.size() == 1);

        assertEquals(List.of("b.bin"), names(screen));
        assertFalse(screen.selection.isSelectionMode());
        // Only b.bin's task stays in the manager, and with the box ticked the other two files are
        // removed from the folder.
        List<Long> left = DownloadEngine.getManager(shell).getAll().stream().map(DownloadTask::getId).collect(Collectors.toList());
        assertEquals(List.of(kept.getId()), left);
        assertFalse(new File(folder.getRoot(), "a.bin").exists());
        assertTrue(new File(folder.getRoot(), "b.bin").exists());
        assertFalse(new File(folder.getRoot(), "c.bin").exists());
    }

    @Test
    public void renameFromTheRowMenuRenamesTheFileAndTheEntry() throws Exception {
        DownloadTask task = downloadAs("file.bin");
        RecentFilesFragment screen = open(1);

        // Menu item 1 opens the rename dialog, whose name field has view id 1 and starts with the
        // current name.
        menu(screen, 0, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(1);
        assertEquals("file.bin", name.getText().toString());
        name.setText("notes.txt");
        dialog.findViewById(R.id.id00c5).performClick();
        waitFor(() -> "notes.txt".equals(screen.entries.get(0).getName()));

        DownloadTask shown = screen.entries.get(0);
        assertEquals("notes.txt", shown.getName());
        // The type follows the new extension: .txt gives text/plain.
        assertEquals("text/plain", shown.getMimeType());
        File renamed = new File(folder.getRoot(), "notes.txt");
        // The file URI now ends in the new name and reads back the full BODY length through the
        // content resolver.
        assertEquals("notes.txt", shown.getFileUri().getLastPathSegment());
        try (java.io.InputStream in = shell.getContentResolver().openInputStream(shown.getFileUri())) {
            assertEquals(BODY.length, in.readAllBytes().length);
        }
        assertFalse(new File(folder.getRoot(), "file.bin").exists());
        assertEquals(BODY.length, Files.size(renamed.toPath()));
        // Read again from the manager, so the rename is stored and not only shown.
        DownloadTask stored = DownloadEngine.getManager(shell).getAll().stream().filter(t -> t.getId() == task.getId()).findFirst().get();
        assertEquals("notes.txt", stored.getName());
    }

    @Test
    public void shareFromTheRowMenuSendsTheFile() throws Exception {
        downloadAs("pic.png");
        RecentFilesFragment screen = open(1);

        // Menu item 5 starts a chooser around an ACTION_SEND intent; the type follows the .png
        // name, and the stream is a content URI that reads back the whole file.
        menu(screen, 0, 5);
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (java.io.InputStream in = shell.getContentResolver().openInputStream(stream)) {
            assertEquals(BODY.length, in.readAllBytes().length);
        }
    }

    @Test
    public void selectionRulesSelectAllKeepFilesAndLeaveOnBack() throws Exception {
        downloadAs("a.bin");
        downloadAs("b.bin");
        downloadAs("song.mp3");
        RecentFilesFragment screen = open(3);
        // Looked up once; the same views are checked after the mode changes.
        View selectAll = screen.selectionBar.findItemView(R.id.id00b7);
        View delete = screen.selectionBar.findItemView(R.id.id00b0);
        // Outside selection mode select all is hidden; inside it the item id00af is hidden
        // instead.
        assertEquals(View.GONE, selectAll.getVisibility());

        screen.selectionBar.findItemView(R.id.id00b1).performClick();
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        assertEquals(View.GONE, screen.selectionBar.findItemView(R.id.id00af).getVisibility());
        // Select all toggles: the first click picks all three rows, the second clears them.
        selectAll.performClick();
        assertEquals(3, screen.selection.getSelectedCount());
        selectAll.performClick();
        assertEquals(0, screen.selection.getSelectedCount());
        // back leaves selection mode, not the screen
        row(screen, 0).performClick();
        // While selecting, back ends the mode and clears the picks, and the screen stays added.
        shell.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.selection.isSelectionMode());
        assertEquals(0, screen.selection.getSelectedCount());
        assertTrue(screen.isAdded());
        // in selection mode a long press selects its row
        screen.selectionBar.findItemView(R.id.id00b1).performClick();
        // In selection mode, a long press picks the row instead of opening the row menu.
        row(screen, 1).performLongClick();
        assertTrue(screen.selection.isSelected(1));
        // Back again leaves selection mode before the filter step.
        shell.getOnBackPressedDispatcher().onBackPressed();

        // a filter change drops the selection
        screen.selectionBar.findItemView(R.id.id00b1).performClick();
        // One row is picked so the filter change can be seen to drop it.
        row(screen, 0).performClick();
        // id0049 narrows the list to the two .bin files; the mode stays on but the earlier pick is
        // gone.
        choose(screen, R.id.id0049);
        waitFor(() -> screen.entries.size() == 2);
        assertTrue(screen.selection.isSelectionMode());
        assertEquals(0, screen.selection.getSelectedCount());

        // without the box ticked, finished downloads keep their files
        row(screen, 0).performClick();
        row(screen, 1).performClick();
        // Both .bin rows are picked; the delete dialog is confirmed without touching the box.
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        waitFor(() -> screen.entries.size() == 0);
        assertEquals(0, screen.entries.size());
        assertFalse(screen.selection.isSelectionMode());
        // song.mp3 was filtered out and not picked, so its task alone is left, while both .bin
        // files stay on disk.
        assertEquals(List.of("song.mp3"), DownloadEngine.getManager(shell).getAll().stream().map(DownloadTask::getName).collect(Collectors.toList()));
        assertTrue(new File(folder.getRoot(), "a.bin").exists());
        assertTrue(new File(folder.getRoot(), "b.bin").exists());
    }

    @Test
    public void deletingTheRowThatStartsADayMovesItsHeader() throws Exception {
        DownloadTask old = downloadAs("old.bin");
        downloadAs("new1.bin");
        downloadAs("new2.bin");
        old.setCreatedAt(System.currentTimeMillis() / 1000L - 3 * 24 * 3600);
        DownloadEngine.getManager(shell).update(old);
        RecentFilesFragment screen = open(3);

        // Menu item 3 deletes the row at position 0, new2.bin, which started today's section.
        menu(screen, 0, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        waitFor(() -> screen.entries.size() == 2);
        row(screen, 0);
        assertEquals(List.of("new1.bin", "old.bin"), names(screen));
        assertTrue(screen.headerDecor.getHeaderForPosition(0).isFirst());
        // With new2.bin gone, new1.bin is alone under today, both first and last of its section,
        // and old.bin starts its own.
        assertTrue(screen.headerDecor.getHeaderForPosition(0).isLast());
        assertTrue(screen.headerDecor.getHeaderForPosition(1).isFirst());
        // the box was not ticked: the finished download keeps its file
        assertTrue(new File(folder.getRoot(), "new2.bin").exists());

        // Deleting old.bin at position 1 leaves one day in the decoration's days.
        menu(screen, 1, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        waitFor(() -> screen.entries.size() == 1);
        row(screen, 0);
        assertEquals(List.of("new1.bin"), names(screen));
        assertEquals(1, screen.headerDecor.days.size());
    }

    @Test
    public void renameRules() throws Exception {
        downloadAs("a.bin");
        downloadAs("b.bin");
        RecentFilesFragment screen = open(2);
        // Newest first, so b.bin is at position 0 for every rename below.
        assertEquals("b.bin", names(screen).get(0));

        // only the letter case differs: nothing changes
        menu(screen, 0, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(1)).setText("B.BIN");
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        // Nothing should change, so there is no state to wait for; settle is used instead of
        // waitFor.
        settle();
        assertEquals("b.bin", screen.entries.get(0).getName());
        assertTrue(new File(folder.getRoot(), "b.bin").exists());

        // a taken name gets a number; no extension means octet-stream
        menu(screen, 0, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(1)).setText("a.bin");
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        waitFor(() -> !"b.bin".equals(screen.entries.get(0).getName()));
        // a.bin is taken, so b.bin becomes a (1).bin, and the existing a.bin keeps its full size.
        assertEquals("a (1).bin", screen.entries.get(0).getName());
        assertEquals(BODY.length, Files.size(new File(folder.getRoot(), "a.bin").toPath()));
        menu(screen, 0, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(1)).setText("README");
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        waitFor(() -> "README".equals(screen.entries.get(0).getName()));
        // A name without an extension gets application/octet-stream.
        assertEquals("application/octet-stream", screen.entries.get(0).getMimeType());
        assertTrue(new File(folder.getRoot(), "README").exists());
    }

    @Test
    public void aLinkAddedOnTheScreenGoesOnTopUnderTodaysHeader() throws Exception {
        DownloadTask old = downloadAs("old.bin");
        // old.bin is dated three days back, so the added link, dated now, is the only row under
        // today's header.
        old.setCreatedAt(System.currentTimeMillis() / 1000L - 3 * 24 * 3600);
        DownloadEngine.getManager(shell).update(old);
        server.createContext("/added.bin", this::serveFile);
        RecentFilesFragment screen = open(1);

        // id00af, the item hidden in selection mode, opens the add-link dialog, whose URL field
        // has view id 0.
        screen.selectionBar.findItemView(R.id.id00af).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(0)).setText(base + "/added.bin");
        dialog.findViewById(R.id.id00c5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new entry is listed at once, before the service runs: on top and opening today's
        // section, with old.bin opening its own.
        assertEquals(List.of("added.bin", "old.bin"), names(screen));
        row(screen, 0);
        assertTrue(screen.headerDecor.getHeaderForPosition(0).isFirst());
        assertTrue(screen.headerDecor.getHeaderForPosition(1).isFirst());
        assertEquals(new ContextDateLabelFormatter(shell).format(System.currentTimeMillis()),
                screen.headerDecor.getHeaderForPosition(0).getTitle());

        // The download itself runs only once the queued service command is delivered; the file
        // must then reach BODY's full length.
        deliverServiceCommands();
        waitFor(() -> task() != null && task().getStatus() == 100);
        assertEquals(100, task().getStatus());
        assertEquals(BODY.length, Files.size(new File(folder.getRoot(), "added.bin").toPath()));
    }

    @Test
    public void aLinkAddedUnderAnotherTypeFilterSwitchesBackToAll() throws Exception {
        downloadAs("file.bin");
        server.createContext("/pic.png", this::serveFile);
        RecentFilesFragment screen = open(1);
        // With a filter that leaves file.bin out, the list is empty before the link is added.
        choose(screen, R.id.id0046);
        waitFor(() -> screen.entries.size() == 0);
        assertEquals(0, screen.entries.size());

        screen.selectionBar.findItemView(R.id.id00af).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(0)).setText(base + "/pic.png");
        dialog.findViewById(R.id.id00c5).performClick();
        waitFor(() -> screen.entries.size() == 2);

        // Adding a link switches the filter back to id0043 with filterType 0, and the list shows
        // both entries, the new one first.
        assertEquals(R.id.id0043, screen.filterGroup.getCheckedRadioButtonId());
        assertEquals(0, screen.filterType);
        assertEquals(List.of("pic.png", "file.bin"), names(screen));
    }
}
