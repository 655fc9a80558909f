/*
 * Hosts a RecentFilesFragment, created with argument false, inside a full-size FrameLayout that
 * this fragment builds in code and gives a class-wide id.
 */
package app.findbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.anchor.ViewAnchor;
import app.ui.util.ViewUtils;

import app.download.RecentFilesFragment;

public class ContainerFragment extends GravityFragment {

    /**
     * Loaded once when the class is loaded, so every instance's container and the child
     * transaction below use the same id.
     */
    public static final int containerId = ViewUtils.loadContainerId();
    public FrameLayout container2;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout inflate = new ViewAnchor<>(new FrameLayout(requireContext()), lp).setId(containerId).getView();
        container2 = inflate;
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A clickable container consumes touches on its empty area instead of letting them reach
        // views underneath.
        container2.setClickable(true);
        container2.setFocusable(false);
        getChildFragmentManager().beginTransaction()
            .replace(containerId, RecentFilesFragment.class, RecentFilesFragment.createArguments(false), null)
            .commit();
    }
}
