/*
 * Binds ToggleItem models into ItemRowView rows. The title goes to the label, the subtitle to the
 * detail view (hidden when empty) and checked to the checkbox, while dimmed rows drop to half
 * opacity and are disabled. bindWithPayloads applies Boolean payloads to the checkbox alone, and
 * any other payload forces a full bind. Presses come from a touch listener on the row's image,
 * which calls RowClickListener when a touch starts, provided that image is fully opaque.
 */
package app.ui.rows;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.itemlist.ItemBinder;
import app.ui.list.ItemViewHolder;

import java.util.List;

public class ToggleItemAdapter extends ItemBinder<ToggleItem> {

    public interface RowClickListener {

        void onRowClick(RecyclerView.ViewHolder holder);
    }

    /**
     * Optional: while it is null, onRowTouch ignores touches.
     */
    public RowClickListener clickListener;

    @Override
    public void bind(ItemViewHolder holder, ToggleItem item) {
        super.bindBase(holder, item);

        int itemId;

        itemId = ItemRowView.labelId;
        holder.setText2(itemId, item.getTitle());

        itemId = ItemRowView.detailId;
        holder.setText2(itemId, item.getSubtitle());
        // A null or empty subtitle hides the detail view.
        holder.setVisible(itemId, !TextUtils.isEmpty(item.getSubtitle()));

        itemId = ItemRowView.iconId;
        holder.setChecked2(itemId, item.isChecked());

        holder.findView(ItemRowView.labelId).setAlpha(item.isDimmed() ? .5f : 1);
        holder.findView(ItemRowView.detailId).setAlpha(item.isDimmed() ? .5f : 1);
        holder.findView(ItemRowView.iconId).setAlpha(item.isDimmed() ? .5f : 1);
        // titleId is the ImageView in ItemRowView. Its alpha also acts as the enabled check in
        // onRowTouch.
        holder.findView(ItemRowView.titleId).setAlpha(item.isDimmed() ? .5f : 1);

        holder.itemView.setEnabled(!item.isDimmed());

        // Set again on every bind so the lambda refers to this holder, and the alpha is read when
        // the touch happens.
        holder.findView(ItemRowView.titleId).setOnTouchListener((view, event) -> onRowTouch(holder, view, event));
    }

    @Override
    public void bindWithPayloads(ItemViewHolder holder, ToggleItem item, List<Object> payloads) {
        int itemId;

        // An empty payload list means a full bind.
        if (payloads.isEmpty()) {
            bind(holder, item);
        } else {
            boolean all = false;
            for (Object payload : payloads) {
                // Example: payloads [true] only checks the box, while [true, "x"] stops at the
                // string and rebinds the whole row.
                if (payload instanceof Boolean) {
                    boolean checked = (boolean) payload;
                    itemId = ItemRowView.iconId;
                    ((CheckBox) holder.findView(itemId)).setChecked(checked);
                } else {
                    all = true;
                    break;
                }
            }
            if (all)
                bind(holder, item);
        }
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        RelativeLayout view = new ItemRowView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return new ItemViewHolder(view);
    }

    private boolean onRowTouch(ItemViewHolder holder, View v, MotionEvent event) {
        // Action 0 is MotionEvent.ACTION_DOWN, so the row reacts as soon as a finger lands. The
        // alpha test skips dimmed rows, which sit at 0.5.
        if (event.getAction() == 0 && clickListener != null && v.getAlpha() == 1) {
            clickListener.onRowClick(holder);
        }
        // Returns true even when nothing is called, so the image consumes every touch gesture.
        return true;
    }

    public void setClickListener(RowClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
