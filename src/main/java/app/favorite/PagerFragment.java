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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import c.e.l.a0;
import c.e.l.t;
import c.k.w;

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

/**
 * Bottom pager holding the favorites grid (page 0) and the edit page (page 1). It owns the view
 * model shared by both pages.
 */
public class PagerFragment extends ReloadableFragment {
    public int savedInputMode;
    public PageViewModel viewModel;
    public ViewPager2 pager;

    @Override
    public View C1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clicking the dimmed backdrop outside the pager closes the fragment.
        ViewAnchor<FrameLayout> rootAnchor = new ViewAnchor<>(new FrameLayout(i0()), new FrameLayout.LayoutParams(-1, -1))
            .setBackgroundColor(ResourceUtils.colorValue(i0(), R.color.color0026));
        FrameLayout root = rootAnchor.apply(this::setupBackButton).getView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, ViewUtils.dpToPx(i0(), 300.0F));
        ViewAnchor<ViewPager2> pagerAnchor = new ViewAnchor<>(new ViewPager2(i0()), params).setGravity(Gravity.BOTTOM);
        this.pager = pagerAnchor.getView();
        root.addView(this.pager);
        return root;
    }

    private void setupBackButton(FrameLayout go) {
        go.setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        N0().f1();
    }

    @Override
    public void D1() {
        // Tells listeners the favorites may have changed, then restores the soft-input mode that
        // was replaced in y1.
        l0().F().w1("favoriteChanged", new Bundle());
        if(savedInputMode != 0) {
            Window window = l0().getWindow();
            if(window != null) {
                window.setSoftInputMode(savedInputMode);
            }
        }
        super.D1();
    }

    @Override
    public void O1() {
        KeyboardUtils.hideKeyboard(pager);
        super.O1();
    }

    @Override
    public void X1(View view, Bundle savedInstanceState) {
        super.X1(view, savedInstanceState);
        if(y0() != null) {
            viewModel.setPassCount(y0().getInt("count", 0));
        }
        updatePagerHeight(Resources.getSystem().getConfiguration());
        // An empty click listener stops pager taps from reaching the backdrop's close handler.
        pager.setOnClickListener(vw -> {});
        pager.setUserInputEnabled(false);
        PagerAdapter pagerAdapter = new PagerAdapter(z0(), f());
        pager.setAdapter(pagerAdapter);
        // Moving to page 1 and back to page 0 without animation makes both pages get created up
        // front.
        pager.j(1, false);
        pager.j(0, false);
        ShapeBuilder drawable = new ShapeBuilder()
            .setColor(ThemeUtils.resolveThemeData(i0(), R.attr.attr001d))
                .setRadiusXY(ThemeDrawables.getDefaultCornerRadius(i0()), 0.0F);
        ViewUtils.setBackground(pager, drawable.build());
        viewModel.selectedPageData.g(d1(), this::setCurrentPage);
        viewModel.editModeData.g(d1(), this::onFavoriteChanged);
        t.d0(pager, new InsetsListener(this));
    }

    public a0 onWindowInsetsChanged(View view, a0 insets) {
        applyWindowInsets(view, insets);
        return insets;
    }

    /**
     * Only on Q and later, the pager is padded by the system bar insets on the left, right and
     * bottom. The top inset is ignored because the sheet sits at the bottom.
     */
    private a0 applyWindowInsets(View view, a0 insets) {
        if(SystemBarUtils.isAtLeastQ) {
            c.e.f.b_2 mask = insets.f(a0.m_2.f());
            pager.setPadding(mask.b, 0, mask.d, mask.e);
        }
        return insets;
    }

    private void setCurrentPage(Integer integer) {
        pager.j(integer, true);
    }

    private void onFavoriteChanged(Boolean edit) {
        l0().F().w1("favoriteChanged", new Bundle());
        l0().onBackPressed();
    }

    /**
     * The height comes from the argument, or defaults to half the screen plus a dimension, then is
     * clamped between a minimum and 3/5 of the screen. A small clamp is animated from the
     * requested height. A clamp larger than 96dp, or no clamp, is applied at once.
     */
    public final void updatePagerHeight(Configuration configuration) {
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        int argHeight = y0() != null ? y0().getInt("height", 0) : 0;
        int screenHeight = ViewUtils.dpToPx(i0(), configuration.screenHeightDp);
        int desiredHeight = argHeight == 0 ? (screenHeight / 2) + ResourceUtils.dimenPixels(i0(), R.dimen.dimen0051) : argHeight;
        int maxHeight = ((screenHeight * 3) / 5) + ResourceUtils.dimenPixels(i0(), R.dimen.dimen0051);
        int minHeight = ResourceUtils.dimenPixels(i0(), R.dimen.dimen0051) + ViewUtils.dpToPx(i0(), 168.0F);
        int newHeight = Math.min(Math.max(desiredHeight, minHeight), maxHeight);

        if (newHeight == desiredHeight ||
                Math.abs(newHeight - desiredHeight) > ViewUtils.dpToPx(i0(), 96.0F)) {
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
        // The duration grows by 100ms for every 512px of travel, starting at 80ms. For example,
        // 256px takes 130ms.
        int duration = (int) (80 + (Math.abs(from - to) / 512f) * 100);
        va.setDuration(duration);
        va.setInterpolator(ThemeDrawables.getInterpolator());
        va.addUpdateListener(animation -> applyAnimatedHeight(params, animation));
        va.start();
    }

    private void applyAnimatedHeight(ViewGroup.LayoutParams params, ValueAnimator animation) {
        params.height = (int) animation.getAnimatedValue();
        pager.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Clearing the arguments makes later height updates use the default sizing, and keeps the
        // passed column count from being applied again.
        if(y0() != null) {
            y0().clear();
        }
        super.onConfigurationChanged(newConfig);
        if(pager != null) {
            updatePagerHeight(newConfig);
        }
    }

    public static Bundle createArguments(int count, int pagerHeight) {
        Bundle args = new Bundle();
        args.putInt("count", count);
        args.putInt("height", pagerHeight);
        return args;
    }

    public static class PagerAdapter extends FragmentStateAdapter {
        public final int[] pageTypes = {0, 1};
        public PagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment J(int position) {
            if(pageTypes[position] != 0) {
                return new BookmarkEditFragment();
            }
            return new ItemGridFragment();
        }

        @Override
        public int g() {
            return pageTypes.length;
        }
    }

    @Override
    public void y1(Bundle savedInstanceState) {
        super.y1(savedInstanceState);
        viewModel = new w(this).a(PageViewModel.class);
        Window window = l0().getWindow();
        if(window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // The current mode is saved so it can be restored on destroy. A saved value of 0 is
            // treated as nothing to restore.
            this.savedInputMode = lp.softInputMode;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
}
