/*
 * Builds a full-size fragment container and runs fragment transactions in it. Navigation adds the
 * new fragment over the base one and hides the base, recording the step on the back stack.
 * addFragment swaps the container's content without a back stack entry. Navigation from a fragment
 * is skipped when the base is null, hidden or already state-saved. The shorthand helpers target
 * the shared containerId.
 */
package app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import mark.viz.gp.R;

public class FragmentUtils {

    /**
     * Shared by createContainer and the shorthand helpers, so their transactions find the
     * container built here.
     */
    public final static int containerId = ViewUtils.loadContainerId();


    public static FrameLayout createContainer(Context context) {
        FrameLayout container = new FrameLayout(context);
        container.setId(containerId);
        // Both -1 values are MATCH_PARENT, so the container fills its parent.
        container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        return container;
    }


    public static Fragment findVisibleFragment(Context context) {
        final Activity activity = ViewUtils.findActivity(context);
        if (activity instanceof FragmentActivity) {
            // Only a FragmentActivity has a support fragment manager to search; any other result
            // gives null.
            return findVisibleFragmentIn((FragmentActivity) activity);
        }
        return null;
    }

    /**
     * Returns currently visible fragment, or {@code null} if not found.
     */
    public static Fragment findVisibleFragmentIn(FragmentActivity activity) {
        // Walks the manager's fragments in list order and returns the first visible one. Only the
        // activity's top-level manager is searched, not child managers.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment == null) {
                continue;
            }

            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }


    public static boolean isUnavailable(Fragment fragment) {
        // A fragment whose state is saved can no longer commit transactions without an
        // IllegalStateException, so it counts as unavailable, like a hidden one.
        return (fragment == null || (!fragment.isVisible()) || fragment.isStateSaved());
    }


    /**
     * Replaces fragment with transition.
     */
    public static void replaceFragment(Fragment baseFragment,
                                        int containerId, Class<? extends Fragment> replacementClass,
                                        Bundle args, String tag) {
        if (baseFragment == null) {
            return;
        }

        // The parent manager is the one holding baseFragment, so the new fragment lands beside it.
        replaceFragmentInManager(baseFragment, baseFragment.getParentFragmentManager(),
                containerId, replacementClass, args, tag);
    }


    /**
     * Replaces fragment with transition, using a custom {@link FragmentManager}.
     */
    public static void replaceFragmentInManager(Fragment baseFragment, FragmentManager manager,
                                                 int containerId, Class<? extends Fragment> replacementClass,
                                                 Bundle args, String tag) {
        if (baseFragment == null || isUnavailable(baseFragment)) {
            return;
        }

        // Add plus hide, instead of replace, keeps the base fragment and its view alive. Popping
        // the back stack reverses both steps, removing the new fragment and showing the base
        // again. The four animations are enter, exit, pop enter and pop exit.
        manager.beginTransaction()
                .setReorderingAllowed(true)
                .setCustomAnimations(R.animator.anim0006, R.animator.anim0009,
                        R.animator.anim000a, R.animator.anim000b)
                .add(containerId, replacementClass, args, tag)
                .hide(baseFragment)
                .addToBackStack(null)
                .commit();
    }


    public static void replaceWithClass(Fragment baseFragment, Class<? extends Fragment> replacementClass) {
        // The tag defaults to the class's simple name, and no arguments are passed.
        replaceFragment(baseFragment, containerId, replacementClass, null, replacementClass.getSimpleName());
    }


    public static void replaceWithArgs(Fragment baseFragment, Class<? extends Fragment> replacementClass, Bundle args) {
        // use the fragment class's simple name as its tag
        replaceFragment(baseFragment, containerId, replacementClass, args, replacementClass.getSimpleName());
    }


    public static void replaceWithTag(Fragment baseFragment, Class<? extends Fragment> replacementClass, Bundle args, String tag) {
        replaceFragment(baseFragment, containerId, replacementClass, args, tag);
    }


    public static void addFragment(FragmentActivity activity, Class<? extends Fragment> fragmentClass,
                                   Bundle args, String tag) {
        // Replace clears whatever is in the container and adds no back stack entry, so this sets a
        // root screen rather than a step that back can undo.
        final FragmentManager fm = activity.getSupportFragmentManager();
        // begin and end the current transaction
        fm.beginTransaction()
                .setReorderingAllowed(true)
                .replace(containerId, fragmentClass, args, tag)
                .commit();
    }

}
