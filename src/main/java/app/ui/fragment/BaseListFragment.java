/*
 * A fragment base that builds a vertical LinearLayout root, adds an optional TopBar, and then
 * appends the view from the subclass's createContentView. Tapping the TopBar scrolls the content
 * to the top, and configureHeader lets subclasses adjust the bar. The root is returned through
 * ViewUtils.wrapWithSwipeBack with the two inset flags. After the view exists, onViewCreated calls
 * setupRecycler, whose default pads the root for the status bar.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.anchor.ViewAnchor;
import app.cache.DebouncedClickListener;
import app.progress.TopBar;
import app.ui.util.ViewUtils;
import app.util2.SystemBarUtils;

public abstract class BaseListFragment extends ReloadableFragment {
    /**
     * Root built in onCreateView; it is set before setupRecycler runs from onViewCreated.
     */
    public LinearLayout contentLayout;

    public void setupRecycler() {
        SystemBarUtils.applyStatusBarPadding(contentLayout);
    }

    /**
     * The returned view is appended after the header, so it sits below it.
     */
    public abstract View createContentView(
            LayoutInflater inflater,
            ViewGroup container
    );

    /// 子类可覆盖
    public boolean wantsTopInset() {
        return true;
    }

    public boolean wantsBottomInset() {
        return true;
    }

    /**
     * Returning false leaves the root with no TopBar.
     */
    public boolean hasHeader() {
        return true;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        // ===== 根容器 =====
        contentLayout = new ViewAnchor<>(
                new LinearLayout(requireContext()),
                new LinearLayout.LayoutParams(-1, -1)
        )
                .apply(new ViewAnchor.ViewAction<LinearLayout>() {
                    @Override
                    public void apply(LinearLayout v) {
                        v.setOrientation(LinearLayout.VERTICAL);
                    }
                })
                .getView();

        // ===== TopBar =====
        if (hasHeader()) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width at the bar's own height.
            TopBar topBar = new ViewAnchor<>(
                    new TopBar(requireContext()),
                    new LinearLayout.LayoutParams(-1, -2)
            )
                    .apply(new ViewAnchor.ViewAction<TopBar>() {
                        @Override
                        public void apply(TopBar v) {
                            v.setOnClickListener(new DebouncedClickListener() {
                                @Override
                                public void onDebouncedClick(View v) {
                                    ViewUtils.scrollToTop(contentLayout);
                                }
                            });
                            // Runs after the click listener is set, so an override that sets its
                            // own listener replaces it.
                            configureHeader(v);
                        }
                    })
                    .getView();

            contentLayout.addView(topBar);
        }

        // ===== 子类内容 =====
        contentLayout.addView(createContentView(inflater, container));

        // The returned view may be a wrapper rather than contentLayout; the inset flags are read
        // once, here.
        return ViewUtils.wrapWithSwipeBack(
                this,
                contentLayout,
                wantsTopInset(),
                wantsBottomInset()
        );
    }

    public void configureHeader(TopBar topBar) {
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the root and the subclass views already exist.
        setupRecycler();
    }
}
