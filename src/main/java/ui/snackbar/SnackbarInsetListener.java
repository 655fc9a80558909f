/*
 * Forwards each window inset dispatch for the snackbar's view to Snackbar.applyWindowInsets.
 */
package ui.snackbar;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * System window inset listener for
 * {@link Snackbar}.
 *
 */
public final class SnackbarInsetListener implements OnApplyWindowInsetsListener {

    public final Snackbar snackbar;


    public SnackbarInsetListener(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        snackbar.applyWindowInsets(v, insets);
        // The insets are returned unchanged, so other listeners and children still see them.
        return insets;
    }

}
