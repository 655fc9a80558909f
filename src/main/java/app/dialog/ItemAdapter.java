/*
 * Array adapter that renders each DialogBuilder.ListItem as a single text row showing getText2.
 * The colour and alignment flags are read only when a row is inflated, so they take effect only
 * for rows created after they are set. Recycled rows keep the look they were created with.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import mark.viz.gp.R;

/**
 * Adapter over DialogBuilder.ListItem whose item ids come from each item's getIndex rather than
 * position.
 */
public class ItemAdapter extends ArrayAdapter<DialogBuilder.ListItem> {

    public boolean accentColor = false;

    public boolean centerText = false;

    public ItemAdapter(Context context, List<DialogBuilder.ListItem> items) {
        // Resource id 0 is passed because getView inflates its own layout and never calls the
        // ArrayAdapter default view.
        super(context, 0, items);
    }

    public void setCenterText(boolean centerText) {
        this.centerText = centerText;
    }

    /**
     * Swaps the whole contents in place and then notifies observers, so attached lists redraw.
     */
    public void replaceItems(List<DialogBuilder.ListItem> items) {
        this.clear();
        this.addAll(items);
        notifyDataSetChanged();
    }

    public void setAccentColor(boolean accentColor) {
        this.accentColor = accentColor;
    }

    @Override
    public long getItemId(int position) {
        DialogBuilder.ListItem item = getItem(position);
        return item != null ? item.getIndex() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogBuilder.ListItem item = getItem(position);
        final ItemViewHolder holder;
        if (convertView == null) {
            holder = new ItemViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.layout0017, parent, false);
            holder.textView = convertView.findViewById(R.id.id00c9);
            // When accentColor is set, the text uses the theme's border colour; otherwise it uses
            // the theme's text colour.
            holder.textView.setTextColor(accentColor ?
                    ThemeDrawables.getBorderColor(getContext()) :
                    ThemeDrawables.getTextColor(getContext()));
            if (centerText) {
                holder.textView.setGravity(Gravity.CENTER);
            }
            convertView.setTag(holder);
            TextStyles.refreshTypeface(holder.textView);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        // Text is set on every bind, including for recycled rows, while colour and gravity are
        // not.
        holder.textView.setText(item.getText2());
        return convertView;
    }

    public static class ItemViewHolder {
        public TextView textView;
    }
}
