package app.webviewerror;

import app.progress.TopBar;
import app.ui.fragment.PlaceholderListFragment;
import app.util2.MenuItemHelper;
import mark.viz.gp.R;

/**
 * The error-page screen opened from the gesture settings (row 3). Nothing in the code gives it
 * content, so it shows its title over an empty list.
 */
public class ErrorFragment extends PlaceholderListFragment {
    @Override
    public void configureHeader(TopBar host) {
        // The super call runs first, so the title set next replaces whatever the placeholder
        // header shows.
        super.configureHeader(host);
        MenuItemHelper.setupItemFromResource(host, R.string.str01d0);
    }
}
