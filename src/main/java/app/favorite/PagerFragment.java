/*
 * Shows a bottom panel holding a two-page ViewPager2, with the grid as page 0 and the edit page as
 * page 1, over a full-screen backdrop that pops the back stack when tapped. It owns the
 * PageViewModel that the grid page reaches through its parent. Because user swipes are off,
 * selectedPage alone switches pages, and any editMode value posts a favoriteChanged fragment
 * result and presses back. The panel height comes from the height argument or half the screen, is
 * clamped, and is recomputed on configuration change after the arguments are cleared. The
 * activity's soft-input mode is switched to adjust-pan in onCreate and restored in onDestroy.
 */
package app.favorite;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import app.ui.fragment.ReloadableFragment;
import app.ui.theme.ThemeDrawables;
import app.util2.KeyboardUtils;
import app.util2.SystemBarUtils;
import app.anchor.ViewAnchor;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

public class PagerFragment extends ReloadableFragment {
    public int savedInputMode = -1;
    public PageViewModel viewModel;
    public ViewPager2 pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewAnchor<FrameLayout> rootAnchor = new ViewAnchor<>(new FrameLayout(requireContext()), new FrameLayout.LayoutParams(-1, -1))
            .setBackgroundColor(ResourceUtils.getColor(requireContext(), R.color.color0026));
        FrameLayout root = rootAnchor.apply(this::setupBackButton).getView();
        // The 300 dp height is provisional; updatePagerHeight sets the real height in
        // onViewCreated.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, ViewUtils.dpToPx(requireContext(), 300.0F));
        ViewAnchor<ViewPager2> pagerAnchor = new ViewAnchor<>(new ViewPager2(requireContext()), params).setGravity(Gravity.BOTTOM);
        this.pager = pagerAnchor.getView();
        root.addView(this.pager);
        return root;
    }

    private void setupBackButton(FrameLayout go) {
        go.setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        getParentFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onDestroy() {
        // Tells listeners the favorites may have changed, then restores the soft-input mode that
        // was replaced in onCreate.
        requireActivity().getSupportFragmentManager().setFragmentResult("favoriteChanged", new Bundle());
        if(savedInputMode != -1) {
            Window window = requireActivity().getWindow();
            if(window != null) {
                window.setSoftInputMode(savedInputMode);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        KeyboardUtils.hideKeyboard(pager);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The count argument becomes the grid page's minimum column count; it is set before the
        // pager adapter exists, so the grid page already sees it on its first layout.
        if(getArguments() != null) {
            viewModel.setPassCount(getArguments().getInt("count", 0));
        }
        updatePagerHeight(Resources.getSystem().getConfiguration());
        // An empty click listener makes the pager clickable, so taps on the panel are consumed and
        // do not reach the backdrop's back-stack listener.
        pager.setOnClickListener(vw -> {});
        pager.setUserInputEnabled(false);
        // Pages are built in the child fragment manager, so each page's parent fragment is this
        // one.
        PagerAdapter pagerAdapter = new PagerAdapter(getChildFragmentManager(), getLifecycle());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        ShapeBuilder drawable = new ShapeBuilder()
            .setColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001d))
                .setRadiusXY(ThemeDrawables.getDefaultCornerRadius(requireContext()), 0.0F);
        ViewUtils.setBackground(pager, drawable.build());
        viewModel.selectedPageData.observe(getViewLifecycleOwner(), this::setCurrentPage);
        viewModel.editModeData.observe(getViewLifecycleOwner(), this::onFavoriteChanged);
        ViewCompat.setOnApplyWindowInsetsListener(pager, new InsetsListener(this));
    }

    /**
     * Called by InsetsListener for each insets dispatch on the pager; the returned insets are
     * ignored there.
     */
    public WindowInsetsCompat onWindowInsetsChanged(View view, WindowInsetsCompat insets) {
        applyWindowInsets(view, insets);
        return insets;
    }

    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        // When SystemBarUtils.isAtLeastQ holds, the system bar insets pad the left, right and
        // bottom; top padding stays 0.
        if(SystemBarUtils.isAtLeastQ) {
            Insets mask = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            pager.setPadding(mask.left, 0, mask.right, mask.bottom);
        }
        return insets;
    }

    private void setCurrentPage(Integer integer) {
        pager.setCurrentItem(integer, true);
    }

    /**
     * Ignores the value itself; editMode starts without a value, so this does not run on
     * registration unless setEditMode was already called.
     */
    private void onFavoriteChanged(Boolean edit) {
        requireActivity().getSupportFragmentManager().setFragmentResult("favoriteChanged", new Bundle());
        requireActivity().onBackPressed();
    }

    /**
     * Example with screenHeight 1600 px, dimen0051 at 100 px and density 2: with no height
     * argument, desired is 800 + 100 = 900, inside min 436 and max 1060, and is set at once. An
     * argument of 1100 clamps to 1060, a gap of 40 within 192 px (96 dp), so 1100 is set and then
     * animated to 1060 after 100 ms. An argument of 1400 also clamps to 1060, but the gap of 340
     * is larger, so 1060 is set directly.
     */
    public final void updatePagerHeight(Configuration configuration) {
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        int argHeight = getArguments() != null ? getArguments().getInt("height", 0) : 0;
        int screenHeight = ViewUtils.dpToPx(requireContext(), configuration.screenHeightDp);
        int desiredHeight = argHeight == 0 ? (screenHeight / 2) + ResourceUtils.getDimen(requireContext(), R.dimen.dimen0051) : argHeight;
        int maxHeight = ((screenHeight * 3) / 5) + ResourceUtils.getDimen(requireContext(), R.dimen.dimen0051);
        int minHeight = ResourceUtils.getDimen(requireContext(), R.dimen.dimen0051) + ViewUtils.dpToPx(requireContext(), 168.0F);
        int newHeight = Math.min(Math.max(desiredHeight, minHeight), maxHeight);

        if (newHeight == desiredHeight ||
                Math.abs(newHeight - desiredHeight) > ViewUtils.dpToPx(requireContext(), 96.0F)) {
            params.height = newHeight;
            pager.setLayoutParams(params);
        } else {
            params.height = desiredHeight;
            pager.setLayoutParams(params);
            pager.postDelayed(() -> animateHeight(desiredHeight, newHeight), 100);
        }
    }

    private void animateHeight(int from, int to) {
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        ValueAnimator va = ValueAnimator.ofInt(from, to);
        // 80 ms plus 100 ms per 512 px of change: a 40 px change gives 80 + 7.8, cast to 87 ms.
        int duration = (int) (80 + (Math.abs(from - to) / 512f) * 100);
        va.setDuration(duration);
        va.setInterpolator(ThemeDrawables.getInterpolator());
        // Each frame writes into the same params object and reapplies it so the layout updates.
        va.addUpdateListener(animation -> applyAnimatedHeight(params, animation));
        va.start();
    }

    private void applyAnimatedHeight(ViewGroup.LayoutParams params, ValueAnimator animation) {
        params.height = (int) animation.getAnimatedValue();
        pager.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Clearing the arguments makes later height calculations use the screen size instead of
        // the passed height.
        if(getArguments() != null) {
            getArguments().clear();
        }
        super.onConfigurationChanged(newConfig);
        if(pager != null) {
            updatePagerHeight(newConfig);
        }
    }

    /**
     * Builds the arguments read in onViewCreated and updatePagerHeight; a height of 0 means the
     * height is derived from the screen.
     */
    public static Bundle createArguments(int count, int pagerHeight) {
        Bundle args = new Bundle();
        args.putInt("count", count);
        args.putInt("height", pagerHeight);
        return args;
    }

    public static class PagerAdapter extends FragmentStateAdapter {
        /**
         * Maps page index to page type: type 0 builds the grid page, any other value the edit
         * page; the array length is the page count.
         */
        public final int[] pageTypes = {0, 1};
        public PagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            if(pageTypes[position] != 0) {
                return new BookmarkEditFragment();
            }
            return new ItemGridFragment();
        }

        @Override
        public int getItemCount() {
            return pageTypes.length;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, which is the parent whose provider ItemGridFragment uses, so
        // both get the same instance.
        viewModel = new ViewModelProvider(this).get(PageViewModel.class);
        Window window = requireActivity().getWindow();
        if(window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // The current mode is saved so it can be restored on destroy. Minus one means no mode
            // was saved.
            this.savedInputMode = lp.softInputMode;
            // ADJUST_PAN pans the window to keep the focused input visible instead of resizing it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
}
