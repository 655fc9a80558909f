/*
 * Opens a two-page PDF from the offline list in the PDF viewer and checks the page count and the
 * size of each rendered page; a second test checks that a missing file leaves the viewer empty.
 * Robolectric has no PDF engine, so two shadows replace PdfRenderer and its Page. The renderer
 * shadow parses page sizes from the document's text when it is constructed, and each page shadow
 * reads its own size from that list through the renderer it was opened from. Rendering draws
 * nothing, so only bitmap sizes are checked.
 */
package app.offline.pages;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.browser.ActionHost;
import app.pdf.PdfFragment;
import app.tabs4.TabsFragment;
import app.data.model.OfflinePage;
import app.download.store.MediaDownloadSource;
import inject.AppComponent2;
import mark.via.Shell;

/**
 * A PDF saved among the offline pages (browser menu 13) opens in the PDF viewer, which shows each
 * of its pages at the view's width in the page's proportions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OfflinePdfTest.HostPdfRenderer.class, OfflinePdfTest.HostPdfPage.class})
public class OfflinePdfTest {

    /** Two pages: 200 x 300 and 300 x 150 points. */
    static final String TWO_PAGES = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 150] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";


    @After
    public void tearDown() {
        FakeMediaStore.rows.clear();
        FakeMediaStore.files.clear();
    }

    @Test
    public void savedPdfOpensAndShowsBothPages() throws Exception {
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        File dir = Files.createTempDirectory("downloads").toFile();
        long now = System.currentTimeMillis() / 1000;
        // The renderer shadow reads these bytes and finds two page objects, with media boxes of
        // 200 x 300 and 300 x 150.
        FakeMediaStore.add(dir, MediaDownloadSource.OFFLINE_DIR + "/", "Paper.pdf", "application/pdf", now, TWO_PAGES.getBytes(StandardCharsets.US_ASCII));

        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        host.onMenuResult(13, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        TabsFragment tabs = (TabsFragment) shell.getSupportFragmentManager().findFragmentByTag("TabsFragment");
        waitFor(() -> tabs.getChildFragmentManager().findFragmentByTag("f2") != null);
        OfflineFragment offline = (OfflineFragment) tabs.getChildFragmentManager().findFragmentByTag("f2");
        waitFor(() -> offline.adapter.getItemCount() == 1);
        OfflinePage pdf = offline.adapter.getItem(0);
        assertTrue(pdf.isPdf());

        offline.openItem(pdf, 0);
        waitFor(() -> findPdfFragment(shell) != null);
        PdfFragment viewer = findPdfFragment(shell);
        assertNotNull("PDF viewer shown", viewer);
        RecyclerView pages = viewer.pdfViewer;
        assertEquals(2, pages.getAdapter().getItemCount());

        // Before layout the list's width is 0, so the expected width falls back to the screen
        // width.
        int width = pages.getWidth() > 0 ? pages.getWidth() : pages.getResources().getDisplayMetrics().widthPixels;
        Bitmap first = viewer.pdfViewer.renderPage(0);
        Bitmap second = viewer.pdfViewer.renderPage(1);
        assertEquals(width, first.getWidth());
        // Each page keeps its proportions at that width: at 1080 pixels, the first page is 1080 *
        // 300 / 200 = 1620 high and the second 1080 * 150 / 300 = 540.
        assertEquals(width * 300 / 200, first.getHeight());
        assertEquals(width * 150 / 300, second.getHeight());
        // Index 2 is past the last page, for which renderPage gives null.
        assertNull(viewer.pdfViewer.renderPage(2));

        // Paging: scrolling to the second page shows it.
        pages.scrollToPosition(1);
        // Scrolling binds the second row only after layout passes, so the test polls for its view
        // holder.
        waitFor(() -> pages.findViewHolderForAdapterPosition(1) != null);
        ImageView shown = (ImageView) pages.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(width * 150 / 300, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void missingFileLeavesViewerEmpty() throws Exception {
        // (A file that is not a PDF can't be tried here: closing its descriptor needs
        // java.io opened to Robolectric on this JVM.)
        File dir = Files.createTempDirectory("pdf").toFile();
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        mark.via.common.widget.PdfViewer viewer = new mark.via.common.widget.PdfViewer(shell);
        viewer.openDocument(Uri.fromFile(new File(dir, "missing.pdf")));
        // With the file missing, no renderer is kept, so the adapter lists no pages and any render
        // returns null.
        assertNull(viewer.renderer);
        assertEquals(0, viewer.getAdapter().getItemCount());
        assertNull(viewer.renderPage(0));
    }

    // Looks only at the activity's top-level fragments and returns the first PdfFragment, or null,
    // so that waitFor can poll until the viewer is added.
    private static PdfFragment findPdfFragment(Shell shell) {
        for (androidx.fragment.app.Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (f instanceof PdfFragment) return (PdfFragment) f;
        }
        return null;
    }

    /**
     * Host stand-in for the device's PDF engine behind PdfRenderer (Robolectric has none): reads
     * the document's page objects and their media boxes; drawing leaves the page blank.
     */
    @Implements(PdfRenderer.class)
    public static class HostPdfRenderer {
        /**
         * The negative lookahead stops /Type /Pages, the page-tree node, from counting as a page.
         */
        static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
        /**
         * Captures the four numbers of a media box: lower-left x and y, then upper-right x and y.
         */
        static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

        @RealObject PdfRenderer real;
        /**
         * Width and height of each page in document order; the constructor fills the list once,
         * and each page shadow reads from it.
         */
        final List<int[]> sizes = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(input.getFileDescriptor());
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            // ISO-8859-1 maps each byte to one char, so binary content survives the decode and the
            // ASCII markers can still be matched.
            String text = bytes.toString("ISO-8859-1");
            if (!text.startsWith("%PDF-")) {
                throw new IOException("file not in PDF format or corrupted");
            }
            // Splitting on endobj yields one chunk per object; chunks without a page type, such as
            // the catalog, the page tree and the trailer, are skipped.
            for (String object : text.split("endobj")) {
                if (!PAGE.matcher(object).find()) continue;
                Matcher box = BOX.matcher(object);
                // Width is x2 - x1 and height is y2 - y1, truncated to int: [0 0 200 300] gives
                // 200 x 300, and a page without a box defaults to 612 x 792.
                sizes.add(box.find()
                        ? new int[]{(int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                                (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))}
                        : new int[]{612, 792});
            }
        }

        @Implementation
        protected int getPageCount() {
            return sizes.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // An index outside the parsed pages throws, so callers must stay below getPageCount.
            if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
            // Calls the Page constructor reflectively; under this config, that runs HostPdfPage's
            // __constructor__ with the real renderer and the index.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class HostPdfPage {
        int index;
        int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Reaches the renderer's shadow to take the size parsed for this index, so the
            // renderer must already have been constructed.
            HostPdfRenderer document = org.robolectric.shadow.api.Shadow.extract(renderer);
            this.index = index;
            this.size = document.sizes.get(index);
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /**
         * Draws nothing, so rendered bitmaps stay blank and only their size carries meaning.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
