/*
 * Forwards each window-insets dispatch on its view to PagerFragment.onWindowInsetsChanged and
 * returns the same insets object it received, ignoring that method's result.
 */
package app.favorite;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final PagerFragment fragment;
    public InsetsListener(PagerFragment bottomSheetFrag) {
        this.fragment = bottomSheetFrag;
    }
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        this.fragment.onWindowInsetsChanged(view, insets);
        return insets;
    }
}
