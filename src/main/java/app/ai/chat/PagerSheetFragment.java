/*
 * Shows a two-page pager inside a dialog window: page 0 is a PageListFragment and page 1 a
 * MessageFragment. A ChatViewModel obtained in onCreate is used from onViewCreated on, where
 * LiveData observers let it switch pages, toggle swiping, post a fragment result, dismiss the
 * sheet and show snackbar text. Factory arguments carry an optional conversation id, an optional
 * share payload and the edge the window is anchored to. The window size, anchor and animation are
 * reapplied on every resume and configuration change, and the child back stack depth decides
 * whether swiping is allowed.
 */
package app.ai.chat;

import android.app.Dialog;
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

import androidx.lifecycle.ViewModelProvider;

import ui.snackbar.Snackbar;
import app.anchor.ViewAnchor;

import app.ui.cell.Shareable;
import app.ui.cell.ShareBundles;
import app.ui2.WidthLimitedDialogFragment;
import app.ui.util.ViewUtils;
import inject.AppComponent2;
import mark.viz.gp.R;

public class PagerSheetFragment extends WidthLimitedDialogFragment {

    /**
     * Edge the window sticks to. It is replaced by the "gravity" argument in onViewCreated, and
     * updateWindowLayout reads it for both lp.gravity and the choice of window animation.
     */
    public int gravity = Gravity.BOTTOM;
    public ViewPager2 pager;
    public ChatViewModel viewModel;

    public static PagerSheetFragment newInstance(String id, int gravity) {
        return newInstanceWith(id, null, gravity);
    }

    /**
     * Keys are added only when present: a null id, or a share that ShareBundles turns into null,
     * leaves its key out, so onViewCreated keeps page 0 unless some other key moves the pager.
     * Gravity is always stored.
     */
    public static PagerSheetFragment newInstanceWith(
            String containerId, Shareable shared, int gravity) {
        PagerSheetFragment fragment = new PagerSheetFragment();
        Bundle args = new Bundle();
        if (containerId != null) {
            args.putString("id", containerId);
        }
        Bundle shareArgs = ShareBundles.toBundle(shared);
        if (shareArgs != null) {
            args.putBundle("attachment", shareArgs);
        }
        args.putInt("gravity", gravity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager2 viewPager2 = new ViewPager2(requireContext());
        // ViewAnchor gives the pager MATCH_PARENT frame params, so it fills the dialog content
        // area.
        pager = (ViewPager2) new ViewAnchor<>(
                viewPager2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).getView();
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.adjustPagerSensitivity(pager);

        FragmentManager fragmentManager = getChildFragmentManager();
        // Using the child fragment manager and this fragment's lifecycle nests the page fragments
        // under this dialog, so they are saved and restored with it.
        pager.setAdapter(new SheetPagerAdapter(fragmentManager, getLifecycle()));

        // Each push or pop on the child back stack works out again whether horizontal swiping is
        // allowed.
        getChildFragmentManager().addOnBackStackChangedListener(() -> {
            applyOrientation();
        });

        // A pending-count value animates the pager to that page, a progress value is sent as the
        // result and closes the sheet, and a clear signal just dismisses it.
        viewModel.getPendingCount().observe(getViewLifecycleOwner(), s -> {
            selectPage(s);
        });
        viewModel.getSearchEnabled().observe(getViewLifecycleOwner(), s -> {
            setPagingEnabled(s);
        });
        viewModel.getProgress().observe(getViewLifecycleOwner(), s -> {
            sendResult(s);
        });
        viewModel.getClearSignal().observe(getViewLifecycleOwner(), s -> {
            onFinished(s);
        });
        viewModel.getToastMessage().observe(getViewLifecycleOwner(), s -> {
            showMessage(s);
        });
        viewModel.loadAgentAsync();

        // Gravity is read here, before the first window layout pass in onResume(), so the chosen edge
        // and animation apply from the first show. Both a share payload and a conversation id jump
        // to page 1 without animation.
        if (getArguments() != null) {
            gravity = getArguments().getInt("gravity", Gravity.BOTTOM);
            Bundle shareArgs = getArguments().getBundle("attachment");
            if (shareArgs != null) {
                Shareable shareable = ShareBundles.fromBundle(shareArgs);
                if (shareable != null) {
                    pager.setCurrentItem(1, false);
                    viewModel.setPageContext(shareable);
                }
            }
            String data = getArguments().getString("id");
            if (data != null) {
                pager.setCurrentItem(1, false);
                viewModel.selectConversation(data);
            }
        }
        viewModel.reloadPresets();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the default back handling of the dialog: a back press does not dismiss here but
        // only records the current page index in the view model.
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                viewModel.setBackPressedPage(pager.getCurrentItem());
            }
        };
    }

    /**
     * Swiping is on only while the child back stack is empty, so 0 entries gives true and 1 or
     * more gives false. The value returns through getSearchEnabled to setPagingEnabled.
     */
    private void applyOrientation() {
        int bs = getChildFragmentManager().getBackStackEntryCount();
        viewModel.setSearchEnabled(bs == 0);
    }

    @Override
    public int getSoftInputMode() {
        return 2;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateWindowLayout(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(
                this, AppComponent2.getViewModelFactory()).get(ChatViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWindowLayout(requireContext().getResources().getConfiguration().orientation);
    }

    /**
     * Landscape example: 440dp at density 3 is 1320px, and a 2400x1080 screen gives 2400/2 = 1200,
     * so the width is 1200 and the height fills. Portrait 1080x2400: height = (2400/9)*5 = 266*5 =
     * 1330px and the width fills. When the window already has that size, the method returns before
     * gravity, dim or animation are written.
     */
    public final void updateWindowLayout(int orientation) {
        int height;
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        int displayHeight = ViewUtils.getRealScreenHeight(requireContext());
        int displayWidth = ViewUtils.getRealScreenWidth(requireContext());
        // An undefined orientation falls back to the orientation in the system-wide configuration.
        boolean tabletLandscape = (orientation == Configuration.ORIENTATION_UNDEFINED
                ? Resources.getSystem().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                : orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Landscape: full-height panel capped at 440dp; portrait: full width, 5/9 of the longer side tall
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (tabletLandscape) {
            width = Math.min(
                    ViewUtils.dpToPx(requireContext(), 440.0f),
                    Math.max(displayWidth, displayHeight) / 2);
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Dividing first truncates, which is why 2400 gives 1330 rather than 1333.
            height = (Math.max(displayWidth, displayHeight) / 9) * 5;
        }
        if (lp.width == width && lp.height == height) {
            return;
        }
        lp.width = width;
        lp.height = height;
        lp.gravity = gravity;
        lp.dimAmount = 0.2f;
        // Top-anchored sheets get one animation style and every other gravity gets the other.
        lp.windowAnimations = (gravity & Gravity.TOP) == Gravity.TOP
                ? R.style.style0013
                : R.style.style0012;
        window.setAttributes(lp);
    }

    /**
     * Posts the action under key "action" with request key "result" to the parent fragment
     * manager, then closes the sheet.
     */
    public final void sendResult(int action) {
        Bundle args = new Bundle();
        args.putInt("action", action);
        getParentFragmentManager().setFragmentResult("result", args);
        dismiss();
    }

    private void onFinished(Void s) {
        dismiss();
    }

    private void showMessage(String message) {
        // The snackbar is parented to the content view's parent, so it is drawn inside the dialog
        // window.
        new Snackbar.Builder(requireContext()).setParent((ViewGroup) requireView().getParent()).setText(message).build().show();
    }

    /**
     * A null page index is ignored; any other value scrolls with animation.
     */
    private void selectPage(Integer index) {
        if (index == null) {
            return;
        }
        pager.setCurrentItem(index, true);
    }

    private void setPagingEnabled(Boolean enabled) {
        pager.setUserInputEnabled(enabled);
    }

    public static class SheetPagerAdapter extends FragmentStateAdapter {

        /**
         * Positions are looked up through this array: id 0 is the list page, id 1 the message
         * page, and any other id gets a blank Fragment.
         */
        public final int[] PAGE_IDS = new int[]{0, 1};

        public SheetPagerAdapter(
                FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            int pageId = PAGE_IDS[position];
            if (pageId == 0) {
                return new PageListFragment();
            } else if (pageId == 1) {
                return new MessageFragment();
            } else {
                return new Fragment();
            }
        }

        @Override
        public int getItemCount() {
            return PAGE_IDS.length;
        }
    }
}
