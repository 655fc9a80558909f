package app.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ReloadableFragment extends Fragment implements Reloadable {
    @Override
    public void reload(boolean withArgs) {
        // Does nothing while c1() returns null.
        if (c1() == null) {
            return;
        }

        // A transaction with n(this) and then one with h(this) are committed one after the other,
        // in that order.
        FragmentManager fm = N0();
        fm.k()
                .n(this)
                .i();

        fm.k()
                .h(this)
                .i();
    }
}
