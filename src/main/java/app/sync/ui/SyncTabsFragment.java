/*
 * Dialog that hosts the two-page account editor in a ViewPager2 with swiping off, so pages change
 * only when tabLiveData emits. The WebDavConfig given to newInstance travels as arguments and is
 * loaded into the view model in onViewCreated. Any emission of accountLiveData ends the dialog,
 * and a non-null config is first posted as a "syncingDialogResult" fragment result on the
 * activity.
 */
package app.sync.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import androidx.lifecycle.ViewModelProvider;

import app.anchor.ViewAnchor;
import app.sync.storage.WebDavConfig;
import app.sync.storage.WebDavConfigBundle;
import app.ui2.WidthLimitedDialogFragment;
import app.util2.DpadKeyHelper;

public class SyncTabsFragment extends WidthLimitedDialogFragment {
    public ViewPager2 viewPager;
    public SyncViewModel viewModel;

    private void onPageSelected(Integer num) {
        this.viewPager.setCurrentItem(num, true);
    }

    /**
     * A null config, as clearResult sends, or one whose bundle comes back null, dismisses the
     * dialog with no result.
     */
    private void onSyncResult(WebDavConfig syncingActivity) {
        if (syncingActivity != null) {
            Bundle bundle = WebDavConfigBundle.toBundle(syncingActivity);
            if (bundle != null) {
                requireActivity().getSupportFragmentManager().setFragmentResult("syncingDialogResult", bundle);
            }
        }
        dismiss();
    }

    public static SyncTabsFragment newInstance(WebDavConfig syncingActivity) {
        SyncTabsFragment syncingDialogFragment = new SyncTabsFragment();
        syncingDialogFragment.setArguments(WebDavConfigBundle.toBundle(syncingActivity));
        return syncingDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 is MATCH_PARENT for width and height; the pager is kept in a field for onViewCreated.
        return this.viewPager = (ViewPager2) new ViewAnchor<>(new ViewPager2(requireContext()), new FrameLayout.LayoutParams(-1, -1)).getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        DpadKeyHelper.attachDpadListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on each view creation, so the flag and path in the view model are reset from the
        // arguments each time.
        this.viewModel.setAccount(WebDavConfigBundle.fromBundle(getArguments()));
        this.viewPager.setUserInputEnabled(false);
        this.viewPager.setAdapter(new FragmentStateAdapter(getChildFragmentManager(), getLifecycle()) {
            @Override
            public int getItemCount() {
                return 2;
            }

            @Override
            public Fragment createFragment(int i) {
                // 0 is the account form and 1 the path page; getItemCount keeps positions to these
                // two.
                return i != 0 ? i != 1 ? new Fragment() : new RemotePathFragment() : new AccountFormFragment();
            }
        });
        // setTab on either page scrolls here, with animation.
        this.viewModel.getTabLiveData().observe(this, num -> onPageSelected(num));
        this.viewModel.getAccountLiveData().observe(this, syncingActivity -> onSyncResult(syncingActivity));
    }

    @Override
    public int getSoftInputMode() {
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this dialog; the child pages reach the same instance through getParentFragment().
        this.viewModel = new ViewModelProvider(this).get(SyncViewModel.class);
    }
}
