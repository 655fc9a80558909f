/*
 * Shows bookmarks, history and offline pages as three swipeable pages under a tab strip in the
 * header, and relays page and lifecycle state to TabsViewModel. onAttach stores the window's soft
 * input mode and onDetach puts it back; onCreate obtains the view model, configureHeader builds
 * the tab strip, and onViewCreated wires pager, tabs and view model observers. The view model in
 * turn drives page switches, closing, an empty hint and the move to ClosedTabsFragment, whose
 * restore result is opened as a URL. On destroy the tabs collected by the view model are published
 * to the activity as the "result" fragment result.
 */
package app.tabs4;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;


import app.anchor.ViewAnchor;
import app.browser.ClosedTabsFragment;
import app.bookmark.list.BookmarkFragment;
import app.cache.DebouncedClickListener;
import k.a.history.ui.HistoryFragment;
import app.offline.pages.OfflineFragment;
import app.progress.GestureHost;
import app.progress.TopBar;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.FragmentUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.url.state.UrlBundles;
import app.util2.InternalUrls;
import inject.AppComponent2;

public class TabsFragment extends BaseListFragment {

    // Page ids: 1 bookmarks, 2 history, 3 offline pages
    private static final int[] PAGE_IDS = {1, 2, 3};

    private TabsViewModel viewModel;
    private GestureHost gestureLayout;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    /**
     * Soft input mode found at attach time, or -1 when the activity had no window.
     */
    private int savedSoftInputMode;

    /**
     * True with no arguments or when "draggable" is absent or true; also decides whether page
     * changes toggle the gesture layout.
     */
    @Override
    public boolean wantsTopInset() {
        return getArguments() == null || getArguments().getBoolean("draggable", true);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // -1 is MATCH_PARENT on both axes, so the pager fills the content area.
        viewPager = new ViewAnchor<>(new ViewPager2(requireContext()),
                new FrameLayout.LayoutParams(-1, -1)).getView();
        return viewPager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gestureLayout = view.findViewById(ViewUtils.containerId);

        ViewUtils.adjustPagerSensitivity(viewPager);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), getViewLifecycleOwner().getLifecycle(), PAGE_IDS));

        if (wantsTopInset()) {
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Only the first page, bookmarks, keeps the container gesture on; the view
                    // model is told the page id, not the position.
                    gestureLayout.setGestureEnabled(position == 0);
                    viewModel.setPageSelection(PAGE_IDS[position]);
                }
            });
        }

        String[] titles = new String[PAGE_IDS.length];
        for (int i = 0; i < PAGE_IDS.length; i++) {
            titles[i] = titleFor(PAGE_IDS[i]);
        }
        // tabLayout is assigned only in configureHeader, so that must have run before this point
        // or this call fails.
        tabLayout.setupWithViewPager(viewPager, titles);

        if (getArguments() != null) {
            // A missing or unknown "page" id gives -1 here and the pager stays on the first page;
            // e.g. id 2 maps to index 1, history, shown without animation.
            int targetPage = pageIndexOf(getArguments().getInt("page", 0));
            if (targetPage >= 0) {
                viewPager.setCurrentItem(targetPage, false);
            }
        }

        // Observers use getViewLifecycleOwner() as owner so they stop with that lifecycle.
        viewModel.pageIdLive.observe(getViewLifecycleOwner(), this::selectPage);
        viewModel.finishLive.observe(getViewLifecycleOwner(), this::onFinishRequested);
        viewModel.emptyLive.observe(getViewLifecycleOwner(), this::showEmptyHint);
        viewModel.refreshLive.observe(getViewLifecycleOwner(), this::registerRestoreListener);
        viewModel.gestureEnabledLive.observe(getViewLifecycleOwner(), this::updateUserInput);
    }

    /**
     * Requests from the view model switch pages with animation; ids outside PAGE_IDS are ignored.
     */
    private void selectPage(Integer pageId) {
        int targetPage = pageIndexOf(pageId);
        if (targetPage >= 0) {
            viewPager.setCurrentItem(targetPage, true);
        }
    }

    private void onFinishRequested(Void value) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Shown for the view model's empty event, which openUrl sends for where 2 and openTabs when no
     * tab has where 0 or 1.
     */
    private void showEmptyHint(Void value) {
        UiMessages.showPopupRes(requireContext(), mark.viz.gp.R.string.str0242);
    }

    private void registerRestoreListener(Void value) {
        // The listener is registered on the parent manager with this fragment as lifecycle owner
        // before ClosedTabsFragment replaces it; a "restore_tabs" result then goes to restoreTabs.
        getParentFragmentManager().setFragmentResultListener("restore_tabs", this, (key, bundle) -> restoreTabs(key, bundle));
        FragmentUtils.replaceWithClass(this, ClosedTabsFragment.class);
    }

    private void updateUserInput(Boolean enabled) {
        viewPager.setUserInputEnabled(enabled);
        if (wantsTopInset()) {
            // Mirrors onPageSelected: the gesture stays on only when input is enabled and the
            // first page is showing.
            gestureLayout.setGestureEnabled(enabled && viewPager.getCurrentItem() == 0);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A selection of 0 means no page applies while the fragment is hidden.
        viewModel.setPageSelection(hidden ? 0 : PAGE_IDS[viewPager.getCurrentItem()]);
    }

    @Override
    public void onPause() {
        // A paused fragment reports selection 0, the same value used while hidden.
        viewModel.setPageSelection(0);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resuming while hidden still reports 0; otherwise the id of the current page, e.g. 3 on
        // the third page.
        viewModel.setPageSelection(isHidden() ? 0 : PAGE_IDS[viewPager.getCurrentItem()]);
        super.onResume();
    }

    @Override
    public void configureHeader(TopBar header) {
        super.configureHeader(header);

        header.setNavigation(app.theme.ThemeDrawables.getIcon(requireContext(), mark.viz.gp.R.drawable.draw0022, mark.viz.gp.R.string.str0329),
                getString(mark.viz.gp.R.string.str0214), this::onBackClicked);

        tabLayout = new ViewAnchor<>(new TabLayout(requireContext()),
                new FrameLayout.LayoutParams(-2, -1)).apply(this::styleTabs).getView();

        // Tapping the header scrolls the first resumed child fragment to its top and stops there;
        // a tap finding none does nothing.
        header.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // Scroll the visible page back to its top
                for (Fragment f : getChildFragmentManager().getFragments()) {
                    if (f != null && f.isResumed()) {
                        ViewUtils.scrollToTop(f.getView());
                        return;
                    }
                }
            }
        });

        header.addToolbarView(tabLayout);
    }

    private void onBackClicked(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void styleTabs(TabLayout tab) {
        tab.setIndicatorColor(Color.TRANSPARENT);
        // The attribute is resolved to a resource id first, then to a colour, so the tab text
        // follows the current theme.
        int colorRes = ThemeUtils.resolveThemeResourceId(requireContext(), mark.viz.gp.R.attr.attr004c);
        tab.setTextColor(ResourceUtils.getColor(requireContext(), colorRes));
        tab.setTextSize(ThemeDrawables.getLargeSize(requireContext()));
        tab.setAllCaps(false);
        tab.setTypeface(TextStyles.getAppTypeface(), Typeface.NORMAL);
    }

    private void restoreTabs(String requestKey, Bundle result) {
        String[] tabs = result.getStringArray("tabs");
        String first = result.getString("selected");

        // Nothing is opened for a missing or empty "tabs" array; otherwise all URLs go into one
        // restore URL together with the "selected" value, and where 0 makes the view model close
        // this screen.
        if (tabs != null && tabs.length > 0) {
            String url = InternalUrls.buildRestoreUrl(tabs, first);
            viewModel.openUrl(url, 0);
        }
    }

    @Override
    public void onDetach() {
        Window window = requireActivity().getWindow();
        // Minus one means no mode was saved in onAttach, so the window is left alone.
        if (savedSoftInputMode != -1 && window != null) {
            window.setSoftInputMode(savedSoftInputMode);
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, so the "result" bundle is sent whether or not any tab was
        // collected.
        requireActivity().getSupportFragmentManager().setFragmentResult("result", UrlBundles.toBundle(viewModel.getTabs()));
        super.onDestroy();
    }

    /**
     * Linear search for a page id; -1 when absent, including 0, the no-selection id.
     */
    private int pageIndexOf(int pageId) {
        for (int i = 0; i < PAGE_IDS.length; i++) {
            if (PAGE_IDS[i] == pageId) {
                return i;
            }
        }
        return -1;
    }

    private String titleFor(int pageId) {
        return switch (pageId) {
            case 1 -> getString(mark.viz.gp.R.string.str0007);
            case 2 -> getString(mark.viz.gp.R.string.str001c);
            case 3 -> getString(mark.viz.gp.R.string.str0031);
            default -> null;
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same instance returns after a configuration change;
        // creation goes through the factory from AppComponent2.
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(TabsViewModel.class);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Window window = requireActivity().getWindow();
        if (window == null) {
            savedSoftInputMode = -1;
            return;
        }
        savedSoftInputMode = window.getAttributes().softInputMode;
        // ADJUST_NOTHING keeps the window from resizing or panning for the keyboard while this
        // fragment is attached; onDetach restores the saved mode.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Builds the arguments read by wantsTopInset and onViewCreated; a pageId of 1, 2 or 3 opens
     * that page, anything else the first page.
     */
    public static Bundle newArguments(boolean userInputEnabled, int pageId) {
        Bundle args = new Bundle();
        args.putBoolean("draggable", userInputEnabled);
        args.putInt("page", pageId);
        return args;
    }

    /**
     * Maps each pager position to a fresh page fragment by its id in pageIds; the array is stored
     * as given, not copied.
     */
    public static class TabPagerAdapter extends FragmentStateAdapter {

        public final int[] pageIds;

        public TabPagerAdapter(FragmentManager fm, Lifecycle lifecycle, int[] pageIds) {
            super(fm, lifecycle);
            this.pageIds = pageIds;
        }

        @Override
        public Fragment createFragment(int position) {
            // Positions wrap by the array length, e.g. position 4 of 3 ids reads index 1; an id
            // other than 1, 2 or 3 ends in the exception below.
            int pageId = pageIds[position % pageIds.length];
            switch (pageId) {
                case 1 -> {
                    return new BookmarkFragment();
                }
                case 2 -> {
                    return new HistoryFragment();
                }
                case 3 -> {
                    return new OfflineFragment();
                }
                default -> {
                    throw new NullPointerException("DataPagerAdapater can not find a fragment for " + pageIds[position]);
                }
            }
        }

        @Override
        public int getItemCount() {
            return pageIds.length;
        }
    }
}
