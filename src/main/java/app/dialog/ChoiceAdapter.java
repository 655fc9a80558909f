/*
 * Read-only list adapter that shows strings and highlights the chosen rows. In multiple mode the
 * choice is a set of positions; otherwise it is one selectedPosition, with -1 meaning none. The
 * selection comes from the constructor and nothing in this class changes it; getSelectedPositions
 * reports it and bindView paints each row from it.
 */
package app.dialog;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.ui.theme.TextStyles;
import mark.viz.gp.R;

public class ChoiceAdapter extends BaseAdapter {

    public List<String> items;

    public HashSet<Integer> selected;

    public boolean multiple;

    public int selectedPosition = -1;

    /**
     * In multiple mode the indices are copied into a set, so duplicates collapse. Otherwise only
     * the first index is kept, and a null or empty array leaves selectedPosition at -1.
     */
    public ChoiceAdapter(List<String> items, int[] selectedIndices, boolean multiple) {
        this.items = items;
        this.multiple = multiple;
        if (multiple) {
            selected = new HashSet<>();
            for (int index : selectedIndices) selected.add(index);
        } else {
            if (selectedIndices != null && selectedIndices.length > 0) {
                selectedPosition = selectedIndices[0];
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Multiple mode returns the set sorted in ascending order, for example {4, 1} gives [1, 4].
     * Single mode always returns one element, and returns [-1] when nothing is chosen.
     */
    public int[] getSelectedPositions() {
        if (multiple) {
            int[] indices = new int[selected.size()];
            int i = 0;
            for (int pos : selected) {
                indices[i++] = pos;
            }
            Arrays.sort(indices);
            return indices;
        } else {
            return new int[]{selectedPosition};
        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The inflated root is cast to TextView, so the layout's root must itself be a TextView.
        // The typeface is set only at inflation, and recycled rows keep it.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.layout0017, parent, false);
            TextStyles.refreshTypeface((TextView) convertView);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(holder, position);
        return convertView;
    }

    public final void bindView(ViewHolder holder, final int position) {
        if (holder == null) {
            return;
        }
        // The view is disabled and made non-clickable and non-focusable, so it does not take the
        // touch away from the list row.
        holder.textView.setEnabled(false);
        holder.textView.setText(items.get(position));
        boolean isChecked = multiple ? selected.contains(position) : (position == selectedPosition);
        // A colour of 0 is fully transparent, which clears any highlight a recycled row may still
        // carry.
        int bgColor = isChecked ? holder.textView.getResources().getColor(R.color.color000f) : 0;
        holder.textView.setBackgroundColor(bgColor);
        holder.textView.setFocusable(false);
        holder.textView.setClickable(false);
    }

    public static class ViewHolder {
        public TextView textView;

        public ViewHolder(View view) {
            this.textView = view.findViewById(R.id.id00c9);
            this.textView.setGravity(Gravity.CENTER);
        }
    }
}
