/*
 * Shows a PDF in a full-size viewer below the top bar, with its location taken from the fragment
 * arguments. createContentView builds the viewer, configureHeader keeps the top bar, and
 * onViewCreated uses both to set the title and open the document.
 */
package app.pdf;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.progress.TopBar;

import inject.AppComponent2;

import app.util2.FileUtils;
import app.util2.MenuItemHelper;
import app.ui.fragment.BaseListFragment;

import mark.via.common.widget.PdfViewer;
import mark.viz.gp.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfFragment extends BaseListFragment {
    public PdfViewer pdfViewer;
    public TopBar titleBar;

    @Override
    public boolean wantsTopInset() {
        return true;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Uri uri = null;
        String name = null;
        // Arguments are read from getArguments(); with no pdfPath the view stays empty and the title is left
        // unset.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // pdfPath is parsed as a URI string; without it uri stays null and the early return
            // below skips both title and viewer.
            String pdfPath = getArguments().getString("pdfPath");
            if (pdfPath != null) {
                uri = Uri.parse(pdfPath);
                name = getArguments().getString("pdfName");
                if (name == null) {
                    // Without an explicit pdfName the title is the display name resolved for the
                    // URI.
                    name = FileUtils.getDisplayName(requireContext(), uri);
                }
            }
        }
        if (uri == null) {
            return;
        }
        titleBar.setTitle(name);
        pdfViewer.openDocument(uri);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        pdfViewer = new PdfViewer(requireContext());
        // -1 is MATCH_PARENT, so the viewer fills the content area in both directions.
        pdfViewer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // View.setForeground exists only from Android 6, hence the version check; the overlay is
        // added only when the reader setting reports animating.
        if (AppComponent2.getReaderSettings().isAnimating() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pdfViewer.setForeground(new ColorDrawable(0x80000000));
        }
        return pdfViewer;
    }

    @Override
    public void configureHeader(TopBar header) {
        super.configureHeader(header);
        // onViewCreated sets the title through this field, so it must be set before the view is
        // created.
        titleBar = header;
        MenuItemHelper.setupItemFromResource(header, R.string.str002b);
    }
}
