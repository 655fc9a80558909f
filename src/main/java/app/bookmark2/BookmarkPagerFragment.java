/*
 * Hosts the bookmark dialog: a non-swipeable two-page ViewPager2 with the edit page and a folder
 * page, both sharing this fragment's BookmarkViewModel. The factory methods pack an id, or a URL
 * and title, plus a list position into arguments, and onCreate reads them and starts loading the
 * bookmark. After that the view model drives the dialog: its tab index moves the pager and its
 * height event resizes it. Its save and delete events post a fragment result to the activity, and
 * its finish event dismisses the dialog.
 */
package app.bookmark2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import androidx.lifecycle.ViewModelProvider;

import app.anchor.ViewAnchor;
import app.bookmark.BookmarkItem;
import app.ui.util.UiMessages;
import app.ui2.WidthLimitedDialogFragment;
import app.util2.DpadKeyHelper;
import inject.AppComponent2;

import mark.viz.gp.R;

public class BookmarkPagerFragment extends WidthLimitedDialogFragment  {

    public ViewPager2 viewPager;
    public BookmarkViewModel viewModel;

    /**
     * Opens an existing bookmark and stores position -1.
     */
    public static BookmarkPagerFragment newInstanceWithId(String id) {
        return newInstanceWithIdAndPosition(id, -1);
    }

    public static BookmarkPagerFragment newInstanceWithIdAndPosition(String id, int position) {
        return newInstance(id, null, null, position);
    }

    public static BookmarkPagerFragment newInstanceWithUrl(String url, String title) {
        return newInstance(null, url, title, -1);
    }

    /**
     * Null values are left out of the arguments, so onCreate reads them back as null. Position is
     * always stored, and it is -1 when the caller gives none.
     */
    public static BookmarkPagerFragment newInstance(String id, String url, String title, int position) {
        Bundle args = new Bundle();
        BookmarkPagerFragment fragment = new BookmarkPagerFragment();
        if(id != null) {
            args.putString("id", id);
        }
        if(title != null) {
            args.putString("title", title);
        }
        if(url != null) {
            args.putString("url", url);
        }
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two -1 values are MATCH_PARENT for width and height. The pager is kept in a field
        // because selectPage and setPagerHeight reach it later.
        return viewPager = (ViewPager2) new ViewAnchor<>(new ViewPager2(requireContext()), new FrameLayout.LayoutParams(-1, -1))
                .getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        DpadKeyHelper.attachDpadListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Swiping is off, so pages change only when the view model's tab index changes.
        viewPager.setUserInputEnabled(false);
        // With the child fragment manager this fragment becomes the parent of both pages, which is
        // how requireParentFragment() in the pages reaches the same view model.
        FragmentManager fm = getChildFragmentManager();
        FragmentStateAdapter adapter = new PagesAdapter(fm, getLifecycle());
        viewPager.setAdapter(adapter);

        viewModel.getTabIndexLiveData().observe(getViewLifecycleOwner(), this::selectPage);
        viewModel.getFinishEvent().observe(getViewLifecycleOwner(), this::onFinishRequest);
        viewModel.getSaveEvent().observe(getViewLifecycleOwner(), this::onSaveSucceeded);
        viewModel.getMessageEvent().observe(getViewLifecycleOwner(), this::onDeleteRequested);
        viewModel.getHeightEvent().observe(getViewLifecycleOwner(), height -> this.setPagerHeight((int) height));
    }


    private void selectPage(Integer integer) {
        // Smooth scrolling is on, so moving between the edit and folder page is animated.
        viewPager.setCurrentItem(integer, true);
    }

    private void onFinishRequest(Void aVoid) {
        dismiss();
    }

    /**
     * This runs before the finish event that follows a save, so the view model still holds the
     * item. For a new bookmark, its id here is the UUID just assigned.
     */
    private void onSaveSucceeded(Void aVoid) {
        UiMessages.showPopupRes(requireContext(), R.string.str01ee);
        BookmarkItem item = viewModel.getCurrentItem();
        Bundle result = new Bundle();
        result.putString("id", item.getId());
        result.putInt("position", viewModel.getPosition());
        requireActivity().getSupportFragmentManager().setFragmentResult("bookmarkDialogResult2", result);
    }

    /**
     * This runs only after deleteItem has reported success. The item's title and id are still read
     * from the view model for the popup and the result.
     */
    private void onDeleteRequested(Void aVoid) {
        BookmarkItem item = viewModel.getCurrentItem();
        UiMessages.showPopup(requireContext(), getString(R.string.str01c7, item.getTitle()));
        Bundle result = new Bundle();
        result.putString("id", item.getId());
        result.putInt("position", viewModel.getPosition());
        requireActivity().getSupportFragmentManager().setFragmentResult("bookmarkDialogResult2", result);
    }

    /**
     * Heights of 0 or less are ignored, and an unchanged height returns early so no new layout is
     * requested. Example: the edit page reports 480, so lp.height becomes 480, and a second report
     * of 480 does nothing.
     */
    public final void setPagerHeight(int height) {
        ViewGroup pager = viewPager;
        if(pager != null) {
            if(height > 0) {
                ViewGroup.LayoutParams lp = pager.getLayoutParams();

                if (lp.height == height) {
                    return;
                }
                lp.height = height;
                viewPager.setLayoutParams(lp);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the child pages get it through requireParentFragment().
        // onCreate runs before onViewCreated, so the field is set when the observers are added
        // there.
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(BookmarkViewModel.class);

        // Falls back to 0 only when there are no arguments or no key. newInstance always stores a
        // position, -1 by default.
        int position = getArguments() == null ? 0 : getArguments().getInt("position", 0);
        viewModel.setPosition(position);
        String id = getArguments() == null ? null : getArguments().getString("id");
        String url = getArguments() == null ? null : getArguments().getString("url");
        String title = getArguments() == null ? null : getArguments().getString("title");
        // When both are given, the id takes priority over the URL (see resolveBookmarkItem).
        viewModel.loadBookmark(id, url, title);
    }



    public static class PagesAdapter extends FragmentStateAdapter {

        /**
         * Page types by position: 0 builds the edit page and any other value the folder search
         * page. The array length is the page count.
         */
        public final int []pageTypes = new int[] {0, 1};

        public PagesAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            if(pageTypes[position] == 0) {
                return new BookmarkEditFragment();
            } else {
                return new SearchFragment();
            }
        }

        @Override
        public int getItemCount() {
            return pageTypes.length;
        }
    }
}
