package app.util2;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import o.a.a;

public class UiThreads {

    public static void runInBackground(final Runnable r) {
        if (r == null) {
            return;
        }

        // Exceptions from r are logged here instead of reaching the background thread.
        g.b.a.i.a.b().d(() -> {
            try {
                r.run();
            } catch (Exception e) {
                a.j(e);
            }
        });
    }

    public static void runOnActivity(@Nullable Activity activity, Runnable r) {
        // A finishing activity silently drops the task.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(r);
        }
    }

    public static void runOnFragment(@Nullable Fragment fragment, Runnable r) {
        // The task is posted only while the fragment passes both i1() and j1() checks; otherwise
        // it is dropped.
        if (fragment != null && fragment.i1() && !fragment.j1()) {
            fragment.l0().runOnUiThread(r);
        }
    }
}
