package app.ui.prefs.model.option;

import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * A row that opens a seek bar over min..max; the summary shows the value through the format
 * (e.g. "%dpx"), or the default text while the value equals the default value.
 */
public class SliderItem extends SettingItem {

    public String title;
    public int min;
    public int max = 100;
    public int value;
    public String format = "%d";
    /**
     * Integer.MIN_VALUE stands for no default. Whatever the default value is, the summary is
     * always the formatted number while defaultText is null.
     */
    public int defaultValue = Integer.MIN_VALUE;
    public String defaultText;

    public SliderItem(int id) {
        super(id);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSummary() {
        if (value == defaultValue && defaultText != null) {
            return defaultText;
        }
        // The format gets exactly one int. A format that needs more arguments, such as "%d-%d",
        // throws here when the summary is read. Digits follow the device locale.
        return String.format(Locale.getDefault(), format, value);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public static class Builder {
        public final SliderItem item;

        public Builder(int id) {
            item = new SliderItem(id);
        }

        public Builder title(String title) {
            item.title = title;
            return this;
        }

        public Builder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        /**
         * Neither bound is checked against the other, and value is never clamped to them, so
         * callers keep value inside min..max.
         */
        public Builder range(int min, int max) {
            item.min = min;
            item.max = max;
            return this;
        }

        public Builder value(int value) {
            item.value = value;
            return this;
        }

        public Builder format(String format) {
            item.format = format;
            return this;
        }

        /**
         * text is shown instead of the formatted value while the value equals value; a null text
         * always shows the number.
         */
        public Builder defaultValue(int value, String text) {
            item.defaultValue = value;
            item.defaultText = text;
            return this;
        }

        public SliderItem build() {
            return item;
        }
    }
}
