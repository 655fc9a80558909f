/*
 * Callback given a fragment manager and a fragment to attach.
 */
package app.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface FragmentAttachListener {
    void attach(FragmentManager manager, Fragment fragment);
}
