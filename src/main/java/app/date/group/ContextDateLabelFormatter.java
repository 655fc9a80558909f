package app.date.group;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Day labels in the device language: "Today", "Yesterday" and "N days ago" within a week, then
 * the date, with the year only when it is not the current one.
 */
public class ContextDateLabelFormatter implements DateGroups.LabelFormatter {

    public final Context context;

    public ContextDateLabelFormatter(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String format(long timeMillis) {
        long now = System.currentTimeMillis();
        int days = DateGroups.dayOf(now) / 1000 == DateGroups.dayOf(timeMillis) / 1000
                ? DateGroups.dayOf(now) - DateGroups.dayOf(timeMillis)
                : Integer.MAX_VALUE;
        if (days >= 0 && days < 7) {
            return DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.DAY_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }
}
