package app.date.group;

import app.ui.list.SectionInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Splits a time-ordered list into day sections for date headers. It keeps one local day per list
 * row, so it must be told about every insert and removal to stay in step with the adapter. A
 * section is a run of neighbouring rows on the same day.
 */
public class DateGroups {

    public interface TimeOf<T> {
        long timeOf(T item);
    }

    public interface LabelFormatter {
        /**
         * The header text for the day that contains timeMillis.
         */
        String format(long timeMillis);
    }

    public final List<Long> times = new ArrayList<>();
    public final List<Integer> days = new ArrayList<>();
    public LabelFormatter labelFormatter;

    public void setLabelFormatter(LabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
    }

    public <T> void rebuild(List<T> items, TimeOf<? super T> timeOf) {
        times.clear();
        days.clear();
        for (T item : items) {
            long time = timeOf.timeOf(item);
            times.add(time);
            days.add(dayOf(time));
        }
    }

    /**
     * For a row inserted at the top of the list.
     */
    public void addTimestamp(long timeMillis) {
        times.add(0, timeMillis);
        days.add(0, dayOf(timeMillis));
    }

    public void removeTimestamp(int position) {
        if (position >= 0 && position < times.size()) {
            times.remove(position);
            days.remove(position);
        }
    }

    /**
     * The section of the row: its day as id, the day's label, the run's size and the row's place
     * in it. A position outside the list (a footer row, or no position) gets an untitled section
     * it neither starts nor ends, so no header is drawn for it.
     */
    public SectionInfo getHeaderForPosition(int position) {
        if (position < 0 || position >= days.size()) {
            return new SectionInfo(-1, "", 0, 1);
        }
        int day = days.get(position);
        int start = position;
        while (start > 0 && days.get(start - 1) == day) {
            start--;
        }
        int end = position;
        while (end < days.size() - 1 && days.get(end + 1) == day) {
            end++;
        }
        long time = times.get(position);
        String title = labelFormatter != null ? labelFormatter.format(time) : null;
        return new SectionInfo(day, title, end - start + 1, position - start);
    }

    /**
     * Local calendar day as year * 1000 + day of year.
     */
    public static int dayOf(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
