package ui.snackbar;

import android.view.View;

import c.e.l.a0;
import c.e.l.q;

/**
 * System window inset listener for
 * {@link Snackbar}.
 *
 */
public final class SnackbarInsetListener implements q {

    public final Snackbar snackbar;


    public SnackbarInsetListener(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    @Override
    public final a0 a(View v, a0 insets) {
        // The inset is handed on unchanged after the bottom margin is adjusted, so other listeners
        // and children still see the full system window inset.
        snackbar.applyWindowInsets(v, insets);
        return insets;
    }

}
