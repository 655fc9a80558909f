package app.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ReloadableFragment extends Fragment implements Reloadable {
    @Override
    public void reload(boolean withArgs) {
        // Does nothing while getView() returns null.
        if (getView() == null) {
            return;
        }

        // A transaction with detach(this) and then one with attach(this) are committed one after the other,
        // in that order.
        FragmentManager fm = getParentFragmentManager();
        fm.beginTransaction()
                .detach(this)
                .commit();

        fm.beginTransaction()
                .attach(this)
                .commit();
    }
}
