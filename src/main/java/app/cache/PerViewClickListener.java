/*
 * Click listener that forwards at most one click per view in each throttle window, 300 ms by
 * default. It keeps each view's last forwarded click time in a weak-keyed map, so entries for
 * discarded views can be collected.
 */
package app.cache;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class PerViewClickListener implements View.OnClickListener {

    public final long throttleMillis;
    public final Map<View, Long> lastClickTimes;

    public PerViewClickListener() {
        this(300);
    }

    public PerViewClickListener(long throttleMillis) {
        this.throttleMillis = throttleMillis;
        this.lastClickTimes = new WeakHashMap<>();
    }

    @Override
    public void onClick(View v) {
        Long lastClickTime = lastClickTimes.get(v);
        long currentClickTime = SystemClock.elapsedRealtime();
        // Ignored clicks leave the stored time unchanged, so the window counts from the last
        // forwarded click. With 300 ms, a click at 1000 fires, one at 1300 does not, and one at
        // 1301 does.
        if (lastClickTime == null ||
                Math.abs(currentClickTime - lastClickTime) > throttleMillis) {
            lastClickTimes.put(v, currentClickTime);
            onThrottledClick(v);
        }
    }

    public abstract void onThrottledClick(View v);
}
