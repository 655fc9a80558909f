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
import app.browser.filter.ScriptListFragment;
import app.browser.filter.ScriptUrlFragment;
import app.browser.filter.list.ScriptEntryFragment;

import c.k.w;

import g.b.a.a.d.b_2;
import g.b.a.b.r;

import app.script.model.ScriptMeta;
import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder;
import app.ui.util.FragmentUtils;
import app.ui.util.UiMessages;
import app.browser.url.UrlHelper;

import mark.viz.gp.R;

/**
 * Dialog with two pages that cannot be swiped, driven by the shared view model's tabIndex and
 * action events.
 */
public class SiteSettingsFragment extends WidthLimitedDialogFragment {
    public interface UrlOpenListener {
        void open(String url, String text);
    }

    public SiteSettingsViewModel viewModel;
    public ViewPager2 pager;
    public SettingsPagerAdapter pagerAdapter;
    public UrlOpenListener listener;

    /**
     * Runs on a worker scheduler from action 4. It returns the store result of adding an exclusion
     * for this host.
     */
    private Boolean saveCurrentSite() {
        return viewModel.addDomainPermission();
    }

    /**
     * The dialog closes only after a successful save. The popup names the selected script (null if
     * none is selected) and the page's domain.
     */
    private void onSiteSaved(Boolean success) {
        if (!success) {
            return;
        }
        X2();
        String domain = UrlHelper.instance.getHostname(viewModel.getUrl());
        ScriptMeta selected = viewModel.getSelectedSite();
        String filterName = selected == null ? null : selected.getName();
        UiMessages.showPopup(i0(), a1(R.string.str0143, filterName, domain));
    }

    private void setPage(Integer page) {
        pager.j(page, true);
    }

    private void onActionSelected(DialogBuilder.ListItem action) {
        switch (action.getIndex()) {
            // Index -1 carries permissions in text2. It opens them through the listener only when
            // a listener, a domain and permissions are all present.
            case -1 -> {
                String domain = viewModel.getSelectedDomain();
                String permissions = action.getText2();
                if (listener != null && domain != null && permissions != null) {
                    X2();
                    listener.open(domain, permissions);
                }
            }
            case 1, 0 -> {
                // Every navigating action first finds the visible host fragment. If there is none,
                // the action is dropped and the dialog stays open.
                Fragment visible = FragmentUtils.findVisibleFragmentIn(l0());
                if (visible == null) {
                    return;
                }
                X2();
                Class<? extends Fragment> clazz;
                Bundle args;
                if (action.getIndex() == 0) {
                    clazz = ScriptUrlFragment.class;
                    args = ScriptUrlFragment.newArguments(viewModel.getUrl());
                } else {
                    clazz = ScriptEntryFragment.class;
                    args = ScriptEntryFragment.newIdArgs(viewModel.getSelectedSiteId());
                }
                FragmentUtils.replaceWithArgs(visible, clazz, args);
            }
            case 2 -> viewModel.toggleSelectedSite();
            case 3 -> {
                Fragment visible = FragmentUtils.findVisibleFragmentIn(l0());
                if (visible == null) {
                    return;
                }
                X2();
                FragmentUtils.replaceWithArgs(visible, ScriptListFragment.class,
                        ScriptListFragment.newArguments(viewModel.getSelectedSiteId()));
            }
            case 4 -> {
                // Runs the save off the main thread, delivers the result on the main thread, and
                // is bound to the view's lifecycle so the result is not delivered after the view
                // is destroyed.
                r.g(() -> saveCurrentSite())
                        .l(g.b.a.i.a.b())
                        .j(b_2.b())
                        .m(Observables.fromLiveData(d1()))
                        .a(success -> onSiteSaved(success), o.a.a::j);
            }
            default -> {
            }
        }
    }

    @Override
    public View C1(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        pager = new ViewAnchor<>(new ViewPager2(i0()),
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT))
                .getView();
        return pager;
    }

    @Override
    public void T1() {
        super.T1();
        DpadKeyHelper.attachDpadListener(this);
    }

    @Override
    public void X1(View view, Bundle savedInstanceState) {
        super.X1(view, savedInstanceState);
        // Swiping is disabled, so pages change only through tabIndex.
        pager.setUserInputEnabled(false);
        pagerAdapter = new SettingsPagerAdapter(z0(), f());
        pager.setAdapter(pagerAdapter);
        Bundle args = y0();
        // A missing or empty argument bundle gives a null URL, which is still passed to the view
        // model and used to load sites.
        String url = args == null || args.isEmpty() ? null : args.getString("url");
        viewModel.setUrl(url);
        viewModel.tabIndex.g(d1(), page -> setPage(page));
        viewModel.action.g(d1(), action -> onActionSelected(action));
    }

    public static SiteSettingsFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        SiteSettingsFragment fragment = new SiteSettingsFragment();
        fragment.H2(args);
        return fragment;
    }

    public void setListener(UrlOpenListener listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        viewModel.parsePermissions(url);
    }

    @Override
    public void y1(Bundle savedInstanceState) {
        super.y1(savedInstanceState);
        // Scoped to this fragment. Child pages get the same instance by asking for the parent's
        // scope.
        viewModel = new w(this).a(SiteSettingsViewModel.class);
    }

    public static class SettingsPagerAdapter extends FragmentStateAdapter {
        public SettingsPagerAdapter(FragmentManager fragmentManager,
                                    Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment J(int position) {
            if (position == 0) {
                return new SitePermissionFragment();
            }
            if (position == 1) {
                return new FilterFragment();
            }
            // Fallback for positions past the two pages. g() limits the count to 2, so this is not
            // reached.
            return new Fragment();
        }

        @Override
        public int g() {
            return 2;
        }
    }
}
