/*
 * Binds a FolderListItem to a CheckableItemView row: the title comes from the script name, the
 * subtitle from its version, and a checkbox mirrors the script's enabled state. Rows that are
 * disabled or auto-updating are dimmed. Checkbox toggles go to an optional OnItemCheckListener
 * along with the row's current adapter position.
 */
package app.script.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.ui.itemlist.ItemBinder;
import app.script.model.ScriptMeta;
import app.ui.itemlist.CheckableItemView;
import app.ui.list.ItemViewHolder;
import app.ui.util.StringUtils;
import app.ui.util.ViewUtils;

public class ScriptItemBinder extends ItemBinder<FolderListItem> {
    public OnItemCheckListener checkListener;

    private void notifyChecked(ItemViewHolder holder, FolderListItem item, CompoundButton buttonView, boolean isChecked) {
        if (checkListener != null) {
            // The position is read at toggle time, not bind time, so it stays correct after rows
            // above this one move.
            checkListener.onItemChecked(buttonView, holder.getAdapterPosition(), isChecked, item);
        }
    }

    @Override
    public void bind(ItemViewHolder holder, FolderListItem model) {
        super.bindBase(holder, model);

        ScriptMeta script = model.getScript();

        holder.setText2(CheckableItemView.titleId, script.getName());

        boolean hasVersion = !StringUtils.isEmpty(script.getVersion());
        // An empty or null version hides the subtitle view.
        holder.setVisible(CheckableItemView.subtitleId, hasVersion);
        holder.setText2(CheckableItemView.subtitleId, script.getVersion());

        CheckBox checkbox = (CheckBox) holder.findView(CheckableItemView.checkboxId);
        ViewUtils.expandTouchArea(checkbox, ViewUtils.dpToPx(holder.getContext(), 24));
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setClickable(true);
        checkbox.setFocusable(true);
        // Clearing the listener before setChecked keeps a recycled view from reporting this
        // programmatic change to the previous row's listener.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(script.isEnabled());
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> notifyChecked(holder, model, buttonView, isChecked));

        holder.itemView.setEnabled(model.isEnabled());
        // Full opacity needs the row enabled and auto-update off; for example, an enabled row
        // whose script auto-updates is drawn at 0.5.
        float alpha = model.isEnabled() && !script.isAutoUpdate() ? 1.0f : 0.5f;
        holder.setAlpha2(CheckableItemView.titleId, alpha);
        holder.setAlpha2(CheckableItemView.subtitleId, alpha);
        holder.setAlpha2(CheckableItemView.checkboxId, alpha);
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup viewGroup) {
        RelativeLayout view = new CheckableItemView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }

    public void setCheckListener(OnItemCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public interface OnItemCheckListener {
        /**
         * index is the adapter position at the moment of the toggle, and checked is the checkbox's
         * new state.
         */
        void onItemChecked(View v, int index, boolean checked, FolderListItem item);
    }
}
