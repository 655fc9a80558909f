package app.util2;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Relative times such as "5 minutes ago", in the device language.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String formatTimeAgo(Context context, long timeMillis) {
        // Minute resolution with abbreviated units. Times after now read as "in ..." rather than
        // "ago".
        return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
