package app.util2;

import android.content.Context;

import app.progress.TopBar;
import app.theme.ThemeDrawables;

import mark.viz.gp.R;

/**
 * Sets up a page header: a back arrow that goes back in the activity, and the page title.
 */
public final class MenuItemHelper {

    private MenuItemHelper() {
    }

    public static void setupItem(TopBar topBar, String title) {
        // Icon and strings are resolved through the bar's own context, so they follow that view's
        // theme and configuration rather than a caller's.
        Context context = topBar.getContext();
        topBar.setBackNavigation(ThemeDrawables.getIcon(context, R.drawable.draw0022, R.string.str0329),
                context.getString(R.string.str0214));
        topBar.setTitle(title);
    }

    public static void setupItemFromResource(TopBar topBar, int titleRes) {
        setupItem(topBar, topBar.getContext().getString(titleRes));
    }
}
