package app.util2;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Built-in feature switches.
 */
public final class FeatureFlags {

    /**
     * Blurring the page behind panels when a background image is set; the user setting decides
     * whether it is used.
     */
    public static boolean backgroundBlur = true;

    private FeatureFlags() {
    }

    /**
     * D-pad focus navigation, on for devices driven by a D-pad (TVs and keypad phones).
     */
    public static boolean isEnabled(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // The mask keeps only the device type bits, since uiMode also holds the night-mode bits.
        // Either test alone turns the feature on.
        return config.navigation == Configuration.NAVIGATION_DPAD
                || (config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
