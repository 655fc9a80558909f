/*
 * A list fragment whose content is a FrameLayout holding a RecyclerView with styled edge effect
 * and fast scroll. A placeholder view is created lazily and added to the same FrameLayout the
 * first time it is shown. setShowPlaceholder swaps visibility between the list and the
 * placeholder, then calls onPlaceholderChanged. setupRecycler pads the TopBar and the list for
 * system bars instead of padding the root.
 */
package app.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.anchor.ViewAnchor;
import app.progress.TopBar;
import app.ui.util.ViewUtils;
import app.util2.SystemBarUtils;
import app.util2.ViewStyles;

public class PlaceholderListFragment extends BaseListFragment {
    /**
     * Which view is showing; reset to the list in createContentView, so a recreated view starts
     * with the list.
     */
    public boolean showingPlaceholder = false;
    public RecyclerView recyclerView;
    public View placeholderView;

    @Override
    public void setupRecycler() {
        // Turning clipping off lets items scroll through the padded area instead of being cut at
        // it.
        recyclerView.setClipToPadding(false);
        SystemBarUtils.applyPaddingToViews(
                contentLayout,
                ViewUtils.findViewOfType(contentLayout, TopBar.class),
                recyclerView
        );
    }

    @Override
    public View createContentView(
            LayoutInflater inflater,
            ViewGroup container
    ) {

        recyclerView =
                new ViewAnchor<>(
                        new RecyclerView(requireContext()),
                        new FrameLayout.LayoutParams(-1, -1)
                )
                        .apply(v -> {
                            ViewStyles.styleEdgeEffect(v);
                            ViewStyles.applyFastScroll(v);
                        })
                        .getView();

        // 外层容器（用于叠加占位）
        FrameLayout container2 = new FrameLayout(requireContext());
        container2.setLayoutParams(
                new FrameLayout.LayoutParams(-1, -1)
        );

        // A FrameLayout lets the placeholder be stacked over the same area as the list.
        container2.addView(recyclerView);

        // A newly created layout has no placeholder yet and shows the list.
        placeholderView = null;
        showingPlaceholder = false;

        return container2;
    }

    /**
     * Override to supply a different placeholder.
     */
    public View createPlaceholder() {
        return ViewStyles.createPlaceholderText(requireContext());
    }

    public final View getPlaceholder() {
        if (placeholderView == null) {
            placeholderView = createPlaceholder();

            // The parent is the FrameLayout built in createContentView, so this needs that view to
            // exist.
            ViewGroup container = (ViewGroup) recyclerView.getParent();
            // Added once, after the list, so it is drawn above it.
            container.addView(placeholderView);
        }
        return placeholderView;
    }

    public void setShowPlaceholder(boolean show) {
        // Repeating the current value does nothing and skips the hook.
        if (show == showingPlaceholder) {
            return;
        }

        if (show) {
            getPlaceholder().setVisibility(View.VISIBLE);
            // GONE rather than INVISIBLE takes the list out of layout.
            recyclerView.setVisibility(View.GONE);
        } else {
            // The placeholder may never have been created.
            if (placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }

        this.showingPlaceholder = show;
        // The hook runs after the state field is updated.
        onPlaceholderChanged(show);
    }

    public void onPlaceholderChanged(boolean shown) {
    }
}
