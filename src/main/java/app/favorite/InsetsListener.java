package app.favorite;

import android.view.View;

import c.e.l.a0;
import c.e.l.q;

/**
 * Passes window insets on to the pager fragment and returns them unchanged, so they are not
 * consumed.
 */
public final class InsetsListener implements q {
    public final PagerFragment fragment;
    public InsetsListener(PagerFragment bottomSheetFrag) {
        this.fragment = bottomSheetFrag;
    }
    @Override
    public final a0 a(View view, a0 insets) {
        this.fragment.onWindowInsetsChanged(view, insets);
        return insets;
    }
}
