/*
 * Moves tasks between threads: one runs a task on the RxJava io scheduler, the others post it to
 * the UI thread only while the given activity or fragment is still usable, dropping it otherwise.
 */
package app.util2;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import timber.log.Timber;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class UiThreads {

    public static void runInBackground(final Runnable r) {
        if (r == null) {
            return;
        }

        Schedulers.io().scheduleDirect(() -> {
            // Exceptions are logged as warnings instead of propagating out of the scheduled task.
            try {
                r.run();
            } catch (Exception e) {
                Timber.w(e);
            }
        });
    }

    public static void runOnActivity(@Nullable Activity activity, Runnable r) {
        if (activity != null && !activity.isFinishing()) {
            // runOnUiThread runs r at once when already on the UI thread, otherwise posts it.
            activity.runOnUiThread(r);
        }
    }

    public static void runOnFragment(@Nullable Fragment fragment, Runnable r) {
        // The task is posted only while the fragment passes both isAdded() and isDetached() checks; otherwise
        // it is dropped.
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            fragment.requireActivity().runOnUiThread(r);
        }
    }
}
