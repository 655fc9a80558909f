/*
 * Horizontal radio group that builds one styled RadioButton for each Filter passed to setFilters
 * and reports each check as the pair of button and Filter. Each filter's key becomes its button's
 * view id. A check change is therefore resolved back through findButton, which looks the button up
 * by id, and getFilter, which searches the stored list in order.
 */
package app.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;

import mark.viz.gp.R;

public class FilterGroup extends RadioGroup {

    /**
     * Kept in the same order as the buttons added to the group.
     */
    private final List<Filter> filters = new ArrayList<>();

    private OnFilterCheckListener filterListener;

    public FilterGroup(Context context) {
        this(context, null);
    }

    public FilterGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Nothing is reported if either lookup fails, for example checkedId -1 after
                // clearCheck.
                if (filterListener != null) {
                    RadioButton button = findButton(checkedId);
                    Filter filter = getFilter(checkedId);
                    if (button != null && filter != null) {
                        filterListener.onFilterChecked(button, filter);
                    }
                }
            }
        });
    }

    public Filter getFilter(int key) {
        for (Filter filter : filters) {
            // With duplicate keys, the first filter in list order is returned.
            if (key == filter.getKey()) {
                return filter;
            }
        }
        return null;
    }

    public RadioButton findButton(int key) {
        return (RadioButton) findViewById(key);
    }

    private void bindButton(RadioButton button, Filter filter) {
        if (button == null || filter == null) {
            return;
        }
        // The key doubles as the view id, which findButton and the check listener rely on.
        button.setId(filter.getKey());
        button.setText(filter.getLabel());
        final float textSize = ResourceUtils.getDimen(getContext(), R.dimen.dimen0026);
        // The dimension is read in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled a
        // second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setTextColor(ThemeDrawables.createColorStateList(getContext(),
                ThemeDrawables.getThemeAccentColor(getContext())));
        // Removing the button drawable hides the radio circle, leaving the text over the themed
        // background.
        button.setButtonDrawable(null);
        final int padding = ViewUtils.dpToPx(getContext(), 8.0F);
        button.setPadding(padding, 0, padding, 0);
        button.setMinWidth(ViewUtils.dpToPx(getContext(), 48.0F));
        button.setMinHeight(ViewUtils.dpToPx(getContext(), 28.0F));
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewUtils.dpToPx(getContext(), 4.0F);
        params.rightMargin = ViewUtils.dpToPx(getContext(), 4.0F);
        params.topMargin = ViewUtils.dpToPx(getContext(), 4.0F);
        params.bottomMargin = ViewUtils.dpToPx(getContext(), 4.0F);
        button.setLayoutParams(params);
        ViewUtils.setBackground(button, ThemeDrawables.getBackgroundDrawable(getContext()));
        TextStyles.applyTypefaceRecursive(button);
    }

    public void setFilters(List<Filter> filters) {
        // Old buttons and filters are removed only when filters were stored before.
        if (this.filters.size() > 0) {
            this.filters.clear();
            this.removeAllViews();
        }
        for (Filter filter : filters) {
            // A null entry ends the method. Filters before it stay added, and later ones are
            // skipped.
            if (filter == null) return;
            RadioButton button = new RadioButton(getContext());
            bindButton(button, filter);
            addView(button);
            this.filters.add(filter);
        }
    }

    public void setOnFilterCheckListener(OnFilterCheckListener listener) {
        this.filterListener = listener;
    }

    public interface OnFilterCheckListener {
        void onFilterChecked(View buttonView, Filter filter);
    }

    public static class Filter {
        private final int key;
        private final String label;

        public Filter(int key, String label) {
            this.key = key;
            this.label = label;
        }

        public int getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }
}
