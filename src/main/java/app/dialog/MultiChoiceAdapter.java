/*
 * Checkbox list adapter that holds either multiple selection, as a set of positions, or single
 * selection in selectedPosition, with -1 for none. setupListView attaches the adapter and a click
 * listener that toggles the clicked position before passing the click on. toggleItem updates the
 * selection and, through getChildViewHolder, rebinds only the affected rows that are on screen
 * instead of notifying the whole list. Rows that are off screen pick up the new state when getView
 * binds them again.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.ui.theme.TextStyles;
import mark.viz.gp.R;

public class MultiChoiceAdapter extends BaseAdapter {

    public List<String> items;

    public HashSet<Integer> selected;

    public boolean multiple;

    public int selectedPosition = -1;

    /**
     * Multiple mode copies the indices into a set, which collapses duplicates. Single mode keeps
     * only the first index, and a null or empty array leaves -1.
     */
    public MultiChoiceAdapter(List<String> items, int[] selectedIndices, boolean multiple) {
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

    public static void handleItemClick(MultiChoiceAdapter adapter, AbsListView parent, int position) {
        adapter.toggleItem(parent, position);
    }

    /**
     * Maps an adapter position to a child view by its offset from the first visible position: with
     * rows 10 to 15 on screen, position 12 is child 2. Off-screen positions, including -1, give
     * null.
     */
    public static CheckViewHolder getChildViewHolder(AbsListView listView, int position) {
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        // 只处理已显示的item
        if (position < firstVisible || position > lastVisible) {
            return null;
        }
        // 获取对应的视图
        View view = listView.getChildAt(position - firstVisible);
        return (CheckViewHolder) view.getTag();
    }

    public void setupListView(AbsListView listView, AdapterView.OnItemClickListener onItemClickListener,
                              AdapterView.OnItemLongClickListener onItemLongClickListener) {
        listView.setAdapter(this);
        // The toggle happens before the caller's listener runs, so that listener already sees the
        // updated selection.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(MultiChoiceAdapter.this, listView, position);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a long-click listener this returns false, which leaves the long press
                // unconsumed.
                return onItemLongClickListener != null && onItemLongClickListener.onItemLongClick(parent, view, position, id);
            }
        });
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
     * Multiple mode returns the positions sorted in ascending order, for example {5, 2} gives [2,
     * 5]. Single mode returns one element, or [-1] if nothing is selected.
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
        CheckViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.layout0016, parent, false);
            // The same id is read here as a TextView for the typeface and in the holder as a
            // CheckBox, so that view must be a CheckBox. The typeface is applied only at
            // inflation.
            TextView cb = convertView.findViewById(R.id.id0033);
            TextStyles.refreshTypeface(cb);
            holder = new CheckViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CheckViewHolder) convertView.getTag();
        }
        bindView(holder, position);
        return convertView;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void refreshItem(AbsListView listView, int position) {
        CheckViewHolder holder = getChildViewHolder(listView, position);
        if (holder != null) {
            bindView(holder, position);
        }
    }

    public final void bindView(CheckViewHolder holder, final int position) {
        if (holder == null) {
            return;
        }
        // The checkbox is disabled, unfocusable and unclickable, so it never takes the touch
        // itself. The checked state it shows comes only from the adapter's selection.
        holder.checkBox.setEnabled(false);
        holder.checkBox.setText(items.get(position));
        boolean isChecked = multiple ? selected.contains(position) : (position == selectedPosition);
        holder.checkBox.setChecked(isChecked);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setClickable(false);
    }

    public final void toggleItem(AbsListView parent, int position) {
        if (multiple) {
            if (selected.contains(position)) {
                selected.remove(position);
            } else {
                selected.add(position);
            }
        } else {
            // Clicking the row that is already selected in single mode does nothing, so a single
            // choice cannot be cleared by clicking.
            if (position == selectedPosition) {
                return;
            }
            int lastSelectedPosition = selectedPosition;
            selectedPosition = position;
            // The old row is rebound as unchecked before the new one is rebound below. When
            // nothing was selected, the old position is -1 and getChildViewHolder returns null, so
            // nothing is rebound for it.
            refreshItem(parent, lastSelectedPosition);
        }
        refreshItem(parent, position);
    }

    public static class CheckViewHolder {
        public CheckBox checkBox;

        public CheckViewHolder(View view) {
            this.checkBox = view.findViewById(R.id.id0033);
        }
    }
}
