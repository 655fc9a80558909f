package mark.via;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.script.store.ExtendedScriptStore;
import inject.AppComponent2;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/** Runs the main looper while the program's background work finishes. */
public final class Waits {

    private Waits() {
    }

    /** Until {@code done} holds, at most 30 s (a loaded machine is slow); the caller asserts. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work run for 5 s, before checking that something did not happen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * The script store once its start-up load (AppModule, in the background) has ended: that load
     * replaces the running set, and would drop a script that is added while it runs.
     */
    public static ExtendedScriptStore loadedScriptStore() throws InterruptedException {
        AtomicInteger running = new AtomicInteger();
        RxJavaPlugins.setScheduleHandler(task -> {
            running.incrementAndGet();
            return () -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            };
        });
        ExtendedScriptStore store;
        try {
            store = AppComponent2.getScriptManager().getScriptStore();
        } finally {
            RxJavaPlugins.setScheduleHandler(null);
        }
        waitFor(() -> running.get() == 0);
        return store;
    }
}
