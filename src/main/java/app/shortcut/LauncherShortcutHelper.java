package app.shortcut;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Sizes for icons placed on the home screen launcher.
 */
public class LauncherShortcutHelper {

    /**
     * The launcher's large icon size in pixels, the size a shortcut icon is drawn at.
     */
    public static int getIconSize(Context context) {
        // Read from the system on each call; nothing is cached here.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLauncherLargeIconSize();
    }
}
