/*
 * Hosts one of two child fragments in a full-size FrameLayout: AccountFragment when the stored
 * getMinimumWidth value is 0, and SecurityFragment otherwise. Two toolbar buttons switch between
 * them and store the choice as 0 or 1, and only the button leading to the other tab is visible.
 * updateButtons uses toolbar, so configureHeader must have run before onViewCreated.
 */
package app.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;


import app.flags.ReaderSettings;
import inject.AppComponent2;
import app.progress.TopBar;
import app.security.SecurityFragment;
import app.ui.fragment.BaseListFragment;
import app.util2.MenuItemHelper;

import mark.viz.gp.R;

public class TabHostFragment extends BaseListFragment {
    /**
     * Static ids are generated once per process, so every instance and every restore uses the same
     * container id that the child transactions replace into.
     */
    public static final int containerId = View.generateViewId();
    public static final int enableButtonId = View.generateViewId();
    public static final int disableButtonId = View.generateViewId();
    public TopBar toolbar;
    public ReaderSettings settings;

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        settings = AppComponent2.getReaderSettings();
        // 0 selects AccountFragment and any other value selects SecurityFragment.
        int tab = settings.getMinimumWidth();
        if (state != null) {
            // fragment was restored by fragment manager
            updateButtons(tab == 0);
        } else {
            if (tab == 0) {
                showTabOne();
            } else {
                showTabTwo();
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup group) {
        FrameLayout container = new FrameLayout(requireContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setId(containerId);
        return container;
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        this.toolbar = toolbar;
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str030f);
        // The enable button leads to tab two and the disable button leads to tab one.
        TopBar.TopBarItem item = new TopBar.TopBarItem(enableButtonId, 1, null, getString(R.string.str031e));
        toolbar.addMenuItem(item, this::onTabTwoClick);

        item = new TopBar.TopBarItem(disableButtonId, 1, null, getString(R.string.str02d9));
        toolbar.addMenuItem(item, this::onTabOneClick);
    }

    private void onTabOneClick(View v) {
        settings.setMinimumWidth(0);
        showTabOne();
    }

    private void onTabTwoClick(View v) {
        settings.setMinimumWidth(1);
        showTabTwo();
    }

    public final void showTabOne() {
        updateButtons(true);
        getChildFragmentManager().beginTransaction()
                .replace(containerId, AccountFragment.class, null, null)
                .commit();
    }

    public final void showTabTwo() {
        updateButtons(false);
        getChildFragmentManager().beginTransaction()
                .replace(containerId, SecurityFragment.class, null, null)
                .commit();
    }

    public final void updateButtons(boolean visible) {
        // visible is true while tab one is shown: for example, showTabOne hides the disable button
        // and shows the enable button.
        toolbar.setItemVisible(disableButtonId, !visible);
        toolbar.setItemVisible(enableButtonId, visible);
    }
}
