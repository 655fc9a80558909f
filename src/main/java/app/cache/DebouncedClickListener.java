package app.cache;

import android.os.SystemClock;
import android.view.View;

/**
 * One timestamp shared by every view this listener is attached to.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    public long lastClickTime;

    // Fires only when a second click follows the first within 300 ms.
    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime >= 300) {
            lastClickTime = currentTime;
        } else {
            // Reset to 0 so a third quick click starts a new pair instead of firing again.
            lastClickTime = 0;
            onDebouncedClick(v);
        }
    }

    public abstract void onDebouncedClick(View v);
}
