/*
 * Forwards each window insets callback to a PagerFragment's onWindowInsetsChanged and returns the
 * insets unchanged, so they are not marked consumed here.
 */
package app.progress;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.favorite.PagerFragment;

/**
 * a delegate listener used to bind to a method
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {

    private final PagerFragment delegate;

    public InsetsListener(final PagerFragment delegate) {
        this.delegate = delegate;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        delegate.onWindowInsetsChanged(v, insets);
        return insets;
    }
}
