package mark.via;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the program's background work finishes. */
public final class Waits {

    private Waits() {
    }

    /** Until {@code done} holds, at most 30 s (a loaded machine is slow); the caller asserts. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline. Each round idles the looper so callbacks posted by background work
        // can run.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs work posted just before the condition held or the time ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work run for 5 s, before checking that something did not happen. */
    public static void settle() throws InterruptedException {
        // 200 rounds of 25 ms add up to the 5 s.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
