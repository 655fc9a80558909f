/*
 * Builds a horizontal tab strip whose text tabs sit in a left or right group, split by a Space
 * spacer that init adds as the first child. addLeftItem and addRightItem turn each TabItem into a
 * TextView whose view id is the item id, and insert it among earlier items of its group by order.
 * Later flag changes reach the view only through updateItem or updateItems, and a click on any tab
 * goes to the current ActionListener. The style field picks between a spacer that takes the free
 * width (0) and tabs that share the width equally (1), and onDraw paints a 2-pixel line along the
 * top edge.
 */
package app.progress;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;

import mark.viz.gp.R;

public class TabBar extends LinearLayout {

    /**
     * Read by bindItemView for each new tab, and changed only through setStyle so that existing
     * children are re-laid out too. Any value other than 1 lays tabs out at their wrapped width.
     */
    public int style = 0;

    public Paint paint;

    public Space spacer;
    public TabBar.ActionListener actionListener;

    /**
     * Created on the first add and used only to find the placement of later items. Views are
     * looked up by id, not through these lists.
     */
    public List<TabItem> leftItems;
    public List<TabItem> rightItems;

    /**
     * The id doubles as the Android view id of the tab. The flags are copied to the view only by
     * bindItemView and refreshItemView.
     */
    public static class TabItem {

        public final int id;
        /**
         * Read only when the item is added, so changing it afterwards does not move an existing
         * tab.
         */
        public int order;
        public boolean selected;
        public boolean primary;
        public boolean disabled;
        public boolean hidden;
        public String text;

        public TabItem(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public int getOrder() {
            return order;
        }

        public String getText() {
            return text;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isPrimary() {
            return primary;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public interface ActionListener {

        void onActionClick(View view, TabItem item);

    }


    public TabBar(Context context) {
        this(context, null);
    }

    public TabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // init runs before any subclass or caller can set style, so the spacer always starts with
        // weight 1.
        init();
    }

    public final void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setOrientation(HORIZONTAL);

        spacer = new Space(getContext());
        LinearLayout.LayoutParams params = new LayoutParams(0, ResourceUtils.getDimen(getContext(), R.dimen.dimen0052));
        if (style == 0) {
            params.weight = 1f;
        }
        spacer.setLayoutParams(params);
        addView(spacer);

        // LinearLayout skips onDraw unless this flag is cleared, so the top line would not be
        // drawn without it.
        setWillNotDraw(false);
    }

    public void addLeftItem(TabItem item) {
        if (item == null) {
            return;
        }

        if (leftItems == null) {
            leftItems = new ArrayList<>();
        }

        TextView itemView = new TextView(getContext());
        bindItemView(itemView, item);
        int beforeId = -1;
        int beforeOrder = 0;
        // leftItems is kept in insertion order, not sorted. The new item goes before the earliest
        // added item with the smallest greater order, and equal orders go after existing ones.
        for (TabItem tabItem : leftItems) {
            // Example: left orders added as 2, 7, 4 and a new item of order 3. Order 2 is skipped,
            // 7 becomes the target, then 4 replaces it as a smaller greater order, so the new tab
            // goes just before the order-4 tab.
            if (item.getOrder() < tabItem.getOrder()
                    && (beforeId == -1 || tabItem.getOrder() < beforeOrder)) {
                beforeId = tabItem.getId();
                beforeOrder = tabItem.getOrder();
            }
        }

        // With no later-ordered item, inserting at the spacer index puts the tab at the end of the
        // left group.
        int index = (beforeId == -1 ? indexOfChild(spacer) : indexOfChild(findViewById(beforeId)));
        addView(itemView, index);
        leftItems.add(item);
    }

    public void addRightItem(TabItem item) {
        if (item == null) {
            return;
        }

        if (rightItems == null) {
            rightItems = new ArrayList<>();
        }

        TextView itemView = new TextView(getContext());
        bindItemView(itemView, item);
        int afterId = -1;
        int afterOrder = 0;
        // Same search as for the left group, limited to right items, so the views found here
        // always lie after the spacer.
        for (TabItem tabItem : rightItems) {
            if (item.getOrder() < tabItem.getOrder()
                    && (afterId == -1 || tabItem.getOrder() < afterOrder)) {
                afterId = tabItem.getId();
                afterOrder = tabItem.getOrder();
            }
        }
        // Right items start just after the spacer. With no later-ordered item, the new view is
        // placed at the end of the right group.
        int index = (afterId == -1 ? getChildCount() : indexOfChild(findViewById(afterId)));
        addView(itemView, index);
        rightItems.add(item);
    }

    public final void bindItemView(final TextView itemView, final TabItem item) {
        if (itemView == null)
            return;
        if (item == null)
            return;

        // In style 1 each tab gets width 0 and weight 1, so tabs split the width equally.
        boolean fill = (style == 1);
        LayoutParams params = new LayoutParams(
                fill ? 0 : LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        if (fill) {
            params.weight = 1f;
        }

        itemView.setLayoutParams(params);
        // Setting the id is what lets updateItem and findItemView find this view again.
        itemView.setId(item.getId());
        itemView.setBackgroundResource(R.drawable.draw000e);
        itemView.setText(item.getText());
        itemView.setEnabled(!item.isDisabled());
        itemView.setSelected(item.isSelected());

        int tc = ThemeUtils.resolveThemeData(getContext(), R.attr.attr0027);
        // The theme color is the normal text color. Primary tabs use a fixed color resource when
        // selected, and other tabs use the border color.
        final ColorStateList textColors = createTextColors(tc, item.isPrimary()
                ? ResourceUtils.getColor(getContext(), R.color.color000a)
                : ThemeDrawables.getBorderColor(getContext()));
        itemView.setTextColor(textColors);
        itemView.setVisibility(item.isHidden() ? View.GONE : View.VISIBLE);

        final int sidePadding = ViewUtils.dpToPx(getContext(), 16f);
        itemView.setPadding(sidePadding, 0, sidePadding, 0);
        itemView.setMinHeight(ViewUtils.dpToPx(getContext(), 48f));
        itemView.setGravity(Gravity.CENTER);
        // The listener is read at click time, so a listener set after the tab was added still
        // receives clicks. The captured item is the same object that was passed in.
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActionListener(TabBar.this) != null) {
                    getActionListener(TabBar.this).onActionClick(v, item);
                }
            }
        });

        TextStyles.refreshTypeface(itemView);
    }

    public void updateItem(TabItem item) {
        if (item == null) {
            return;
        }

        // If no child has this id, the lookup gives null and refreshItemView returns without doing
        // anything.
        TextView itemView = (TextView) findViewById(item.getId());
        refreshItemView(itemView, item);
    }

    /**
     * Only text, enabled, selected and visibility are reapplied, so a change to primary after
     * adding does not change the tab's colors.
     */
    public final void refreshItemView(TextView itemView, TabItem item) {
        if (itemView == null)
            return;
        if (item == null)
            return;

        itemView.setText(item.getText());
        itemView.setEnabled(!item.isDisabled());
        itemView.setSelected(item.isSelected());
        itemView.setVisibility(item.isHidden() ? View.GONE : View.VISIBLE);
    }

    public void updateItems(TabItem... items) {
        for (TabItem item : items) {
            updateItem(item);
        }
    }

    public final ColorStateList createTextColors(int primaryTextColor, int accentColor) {
        // Keeps the RGB of the primary color and sets alpha to 0x80. For example, 0xFF202020
        // becomes 0x80202020.
        int invalidColor = 0x80000000 | (primaryTextColor & 0xffffff);
        int[][] states = new int[3][];
        int[] colors = new int[3];
        // ColorStateList takes the first matching entry. A disabled tab therefore gets the faded
        // color even when it is selected, and the empty state set at the end matches every
        // remaining case.
        states[0] = new int[]{-android.R.attr.state_enabled};
        colors[0] = invalidColor;
        states[1] = new int[]{android.R.attr.state_enabled, android.R.attr.state_selected};
        colors[1] = accentColor;
        states[2] = new int[0];
        colors[2] = primaryTextColor;

        ColorStateList csl = new ColorStateList(states, colors);
        return csl;
    }

    public TextView findItemView(int id) {
        return (TextView) findViewById(id);
    }

    public static ActionListener getActionListener(TabBar bar) {
        return bar.actionListener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The color is read from resources on every draw, since no field keeps it.
        paint.setColor(ResourceUtils.getColor(getContext(), R.color.color0012));
        paint.setStyle(Paint.Style.FILL);
        // Filled band from y 0 to 2 pixels across the measured width.
        canvas.drawRect(0, 0, getMeasuredWidth(), 2f, paint);
    }

    public void setOnActionClickListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setStyle(int style) {
        // The early return skips the loop when the style is unchanged.
        if (style == this.style) return;
        boolean fill = (style == 1);
        this.style = style;
        ((LayoutParams) spacer.getLayoutParams()).weight = 0f;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // Any Space child counts here, not only the spacer. In fill mode Spaces get weight 0
            // and every other child gets width 0 and weight 1. Otherwise non-Space children go
            // back to wrap content with weight 0, and Spaces get weight 1.
            boolean isSpace = (child instanceof Space);
            if (fill) {
                if (isSpace) {
                    ((LayoutParams) child.getLayoutParams()).weight = 0f;
                    continue;
                } else {
                    child.getLayoutParams().width = 0;
                }
            } else {
                if (!isSpace) {
                    ((LayoutParams) child.getLayoutParams()).weight = 0f;
                    child.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                    continue;
                }
            }
            ((LayoutParams) child.getLayoutParams()).weight = 1f;
        }
    }
}
