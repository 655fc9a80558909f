/*
 * Adapter for settings rows built from a single layout. It routes each click to a Listener by the
 * row's item type and highlights one selected position. The click handler is installed in the
 * constructor, but it reads the listener field at click time, so setListener may be called later.
 * bindItem shows the icon, title and summary, and changes icon tint and text style for the row at
 * selectedPosition.
 */
package app.ui.prefs.swatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.ui.list.ItemViewHolder;
import app.ui.prefs.model.option.ActionItem;
import app.ui.prefs.model.option.SettingItem;
import app.ui.prefs.model.option.SliderItem;
import app.ui.prefs.model.option.ValueItem;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;

import java.util.List;

import mark.viz.gp.R;

public class OptionListAdapter extends SingleLayoutAdapter<SettingItem> {

    /**
     * -1 means no row is highlighted.
     */
    public int selectedPosition = -1;

    /**
     * One callback per item kind; dispatchClick calls at most one of them per click.
     */
    public interface Listener {
        void onActionClick(ActionItem item, int position);

        void onSliderClick(SliderItem item, int position);

        void onValueClick(ValueItem item, int position);
    }

    @SuppressLint("WrongConstant")
    public OptionListAdapter(List<SettingItem> items) {
        super(ViewFactory.layoutResType(R.layout.layout0019), items);

        setClickListener((v, position) -> dispatchClick(v, position));
    }

    public Listener listener = null;

    /**
     * Clicks are dropped while no listener is set. The instanceof checks run in order and the
     * first match wins; an item matching none of the three kinds is ignored.
     */
    private void dispatchClick(View v, int position) {
        if (listener == null) {
            return;
        }

        SettingItem item = getItem(position);
        if (item instanceof SliderItem) {
            listener.onSliderClick((SliderItem) item, position);
        } else if (item instanceof ValueItem) {
            listener.onValueClick((ValueItem) item, position);
        } else if (item instanceof ActionItem) {
            listener.onActionClick((ActionItem) item, position);
        }
    }

    @Override
    public void bindItem(@NonNull ItemViewHolder holder, SettingItem item, int position) {
        boolean checked = (position == selectedPosition);
        Context context = holder.itemView.getContext();

        ImageView icon = (ImageView) holder.findView(R.id.id0068);
        // Rows without an icon collapse it with GONE instead of leaving an empty gap.
        icon.setVisibility((item.getIcon() == null) ? View.GONE : View.VISIBLE);

        icon.setImageDrawable(item.getIcon());
        // The selected row tints its icon with the border colour; other rows use the hint colour.
        icon.setColorFilter(checked
                ? ThemeDrawables.getBorderColor(context)
                : ThemeDrawables.getHintColor(context));
        // 隐藏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TextView tv = (TextView) holder.findView(R.id.id00e4);
        tv.setText(item.getTitle());

        TextView subContent = (TextView) holder.findView(R.id.id00e0);
        subContent.setText(item.getSummary());
        // The summary is hidden only when it is null, so an empty string still keeps the view
        // visible.
        subContent.setVisibility((item.getSummary() == null) ? View.GONE : View.VISIBLE);

        tv.setSelected(checked);
        subContent.setSelected(checked);

        // The selected row passes style 1 to both text views and every other row passes 0.
        TextStyles.setTypefaceStyle(tv, checked ? 1 : 0);
        TextStyles.setTypefaceStyle(subContent, checked ? 1 : 0);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Same pattern as ColorSwatchAdapter: no-op when unchanged, otherwise both the old row and the
     * new row are rebound.
     */
    public void setSelectedPosition(int position) {
        int prev = selectedPosition;
        if (prev == position) {
            return;
        }

        selectedPosition = position;
        notifyItemChanged(prev);
        notifyItemChanged(position);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
