/*
 * Displays a PDF as a vertical list of page images. openDocument opens a file descriptor and
 * builds a PdfRenderer over it, and both are held in fields that close() releases. The inner
 * adapter takes its item count from the renderer and calls renderPage when a row is bound, so only
 * rows that come into view are drawn. Opening another document or detaching the view releases the
 * previous renderer and descriptor first.
 */
package mark.via.common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import timber.log.Timber;

/**
 * Shows the pages of a PDF document one below the other, each rendered to the width of the view
 * when it scrolls into sight.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfViewer extends RecyclerView {

    public ParcelFileDescriptor descriptor;
    public PdfRenderer renderer;

    public PdfViewer(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new PageAdapter());
    }

    /**
     * Opens a file: or content: uri; a document that cannot be read leaves the view empty.
     */
    public void openDocument(Uri uri) {
        // Releasing the earlier document first keeps a second open from holding on to the old
        // renderer and descriptor.
        close();
        try {
            descriptor = getContext().getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor != null) {
                renderer = new PdfRenderer(descriptor);
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Timber.w(e);
            // Releases whatever did open, so after a failure both fields are null and the adapter
            // reports zero pages.
            close();
        }
        // The list is refreshed on success and on failure, showing either the new pages or none.
        getAdapter().notifyDataSetChanged();
    }

    public void close() {
        if (renderer != null) {
            // The renderer is closed before the descriptor it was built on.
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        close();
    }

    /**
     * Renders one page to a white bitmap as wide as the view, keeping the page's proportions.
     */
    public final Bitmap renderPage(int index) {
        if (renderer == null || index >= renderer.getPageCount()) {
            return null;
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // try-with-resources closes each page after it renders, because PdfRenderer lets only one
        // page be open at a time.
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            // The height scales with the width. The long product keeps the multiply from
            // overflowing an int, and the two Math.max calls avoid a division by zero and keep the
            // bitmap at least one pixel high. For example, a 612 by 792 page on a 1080 px view
            // gives 1080*792/612 = 1397 px.
            int height = Math.max(1, (int) ((long) width * page.getHeight() / Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Filling the bitmap white before rendering gives transparent areas of the page a
            // white background.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    public class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. With adjustViewBounds set,
            // each row takes the height of its bitmap.
            image.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ImageView) holder.itemView).setImageBitmap(renderPage(position));
        }

        @Override
        public int getItemCount() {
            return renderer == null ? 0 : renderer.getPageCount();
        }
    }
}
