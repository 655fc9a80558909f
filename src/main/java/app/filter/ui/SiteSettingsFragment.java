/*
 * Shows a width-limited dialog whose two pages, the per-site script list and the filter page, live
 * in a ViewPager2 and share one SiteSettingsViewModel owned by this fragment. The URL given to
 * newInstance is read back from the arguments in onViewCreated and handed to the view model, which
 * loads the script list for it. Paging follows only the view model's tab index, since swiping is
 * disabled. Actions posted by the pages arrive through the action LiveData, where onActionSelected
 * turns each index into navigation, a toggle or a background save.
 */
package app.filter.ui;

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

import app.ui2.WidthLimitedDialogFragment;
import app.rx.bind.Observables;
import app.util2.DpadKeyHelper;
import app.script.list.ScriptListFragment;
import app.script.list.ScriptEditorFragment;

import androidx.lifecycle.ViewModelProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.script.model.ScriptMeta;
import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder;
import app.ui.util.FragmentUtils;
import app.ui.util.UiMessages;
import app.browser.url.UrlHelper;

import mark.viz.gp.R;
import timber.log.Timber;

public class SiteSettingsFragment extends WidthLimitedDialogFragment {
    /**
     * Receives the selected domain and the action's second text when an action with index -1
     * arrives.
     */
    public interface UrlOpenListener {
        void open(String url, String text);
    }

    public SiteSettingsViewModel viewModel;
    public ViewPager2 pager;
    public SettingsPagerAdapter pagerAdapter;
    public UrlOpenListener listener;

    /**
     * Called on an io thread for action 4; it reads the view model's URL and selection and may
     * write to the script store.
     */
    private Boolean saveCurrentSite() {
        return viewModel.addDomainPermission();
    }

    private void onSiteSaved(Boolean success) {
        // A false result, from no selection, a non-web URL, no host or a failed write, leaves the
        // dialog open with no message.
        if (!success) {
            return;
        }
        dismiss();
        String domain = UrlHelper.instance.getHostname(viewModel.getUrl());
        ScriptMeta selected = viewModel.getSelectedSite();
        // With no selection the name is null and is still passed to the format string.
        String filterName = selected == null ? null : selected.getName();
        UiMessages.showPopup(requireContext(), getString(R.string.str0143, filterName, domain));
    }

    private void setPage(Integer page) {
        pager.setCurrentItem(page, true);
    }

    private void onActionSelected(DialogBuilder.ListItem action) {
        switch (action.getIndex()) {
            case -1 -> {
                String domain = viewModel.getSelectedDomain();
                String permissions = action.getText2();
                // All three values are required; if any is missing the dialog stays open and
                // nothing is opened.
                if (listener != null && domain != null && permissions != null) {
                    dismiss();
                    listener.open(domain, permissions);
                }
            }
            case 1, 0 -> {
                Fragment visible = FragmentUtils.findVisibleFragmentIn(requireActivity());
                // Without a visible fragment to replace, the action is dropped before dismissing,
                // so the dialog stays up.
                if (visible == null) {
                    return;
                }
                dismiss();
                Class<? extends Fragment> clazz;
                Bundle args;
                if (action.getIndex() == 0) {
                    clazz = ScriptEditorFragment.class;
                    args = ScriptEditorFragment.newArguments(viewModel.getUrl());
                } else {
                    // This fully qualified class is a different ScriptListFragment from the
                    // imported one used in case 3.
                    clazz = app.filter.tags.ScriptListFragment.class;
                    args = app.filter.tags.ScriptListFragment.newIdArgs(viewModel.getSelectedSiteId());
                }
                FragmentUtils.replaceWithArgs(visible, clazz, args);
            }
            // The view model also publishes the new state, so the list page updates the selected
            // row.
            case 2 -> viewModel.toggleSelectedSite();
            case 3 -> {
                Fragment visible = FragmentUtils.findVisibleFragmentIn(requireActivity());
                if (visible == null) {
                    return;
                }
                dismiss();
                FragmentUtils.replaceWithArgs(visible, ScriptListFragment.class,
                        ScriptListFragment.newArguments(viewModel.getSelectedSiteId()));
            }
            case 4 -> {
                // The save reads and writes the store, so it runs on an io thread; the result
                // returns on the main thread, tied to the view lifecycle owner, and errors are
                // only logged.
                Single.fromCallable(() -> saveCurrentSite())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .to(Observables.fromLiveData(getViewLifecycleOwner()))
                        .subscribe(success -> onSiteSaved(success), Timber::w);
            }
            default -> {
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        pager = new ViewAnchor<>(new ViewPager2(requireContext()),
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT))
                .getView();
        return pager;
    }

    @Override
    public void onResume() {
        super.onResume();
        DpadKeyHelper.attachDpadListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pages change only when tabIndex is set, e.g. a row click on the first page sets 1 and
        // setPage animates to the second page.
        pager.setUserInputEnabled(false);
        // Using the child fragment manager makes this dialog the parent fragment of each page,
        // which is how the pages obtain the same view model.
        pagerAdapter = new SettingsPagerAdapter(getChildFragmentManager(), getLifecycle());
        pager.setAdapter(pagerAdapter);
        Bundle args = getArguments();
        // A missing or empty argument bundle gives a null URL, which the view model still stores
        // and queries.
        String url = args == null || args.isEmpty() ? null : args.getString("url");
        viewModel.setUrl(url);
        viewModel.tabIndex.observe(getViewLifecycleOwner(), page -> setPage(page));
        viewModel.action.observe(getViewLifecycleOwner(), action -> onActionSelected(action));
    }

    public static SiteSettingsFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        SiteSettingsFragment fragment = new SiteSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(UrlOpenListener listener) {
        this.listener = listener;
    }

    /**
     * Needs the view model, which exists only after onCreate; parsePermissions reads the string as
     * a JSON object of string arrays.
     */
    public void setUrl(String url) {
        viewModel.parsePermissions(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Owned by this fragment, so pages that ask their parent fragment get this same instance.
        viewModel = new ViewModelProvider(this).get(SiteSettingsViewModel.class);
    }

    public static class SettingsPagerAdapter extends FragmentStateAdapter {
        public SettingsPagerAdapter(FragmentManager fragmentManager,
                                    Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return new SitePermissionFragment();
            }
            if (position == 1) {
                return new FilterFragment();
            }
            // Fallback for positions past the two pages. getItemCount() limits the count to 2, so this is not
            // reached.
            return new Fragment();
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
