package app.progress;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * a delegate listener used to bind to a method
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {

    private final PageConfig delegate;

    public InsetsListener(final PageConfig delegate) {
        this.delegate = delegate;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Insets are passed to the delegate and returned unchanged, so this listener does not
        // consume them.
        delegate.applyWindowInsets(v, insets);
        return insets;
    }
}
