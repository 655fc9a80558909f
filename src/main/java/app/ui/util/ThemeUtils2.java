package app.ui.util;

import android.content.Context;
import android.content.res.Configuration;

public class ThemeUtils2 {
    public static boolean isDarkMode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // The mask keeps only the night bits of uiMode, so an undefined night mode counts as
        // light.
        int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }
}
