/*
 * Binds a TextItem2 to a block with a fixed heading above a framed, selectable text box.
 * createViewHolder builds a vertical LinearLayout holding the heading and a FrameLayout that wraps
 * the text view. It also gives the text view a SelectionActionCallback with three custom actions.
 * bind sets the label and points the callback at the current item, so chosen actions reach
 * dispatchSelection. It also wires taps and long presses on the framed box to the binder's
 * clickListener and longClickListener. Selection actions go to the separate listener field, so the
 * two kinds of event can be handled by different objects.
 */
package app.ui.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemLongClickListener;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ShapeBuilder;
import app.ui.util.ViewUtils;

import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.utils.NoCopySpannableFactory;

import java.util.ArrayList;
import java.util.List;

import mark.viz.gp.R;

public class TextItemCell extends ItemBinder<TextItem2> {
    /**
     * Menu ids for the three custom selection actions, drawn once per class load.
     * SelectionActionCallback matches clicked menu entries against them.
     */
    public final static int ID_ONE = ViewUtils.loadContainerId();
    public final static int ID_TWO = ViewUtils.loadContainerId();
    public final static int ID_THREE = ViewUtils.loadContainerId();
    public static final int TITLE_VIEW_ID = ViewUtils.loadContainerId();
    public static final int TEXT_VIEW_ID = ViewUtils.loadContainerId();
    /**
     * Id of the FrameLayout around the text. That frame, not the text view itself, takes taps and
     * long presses.
     */
    public static final int LONG_CLICK_VIEW_ID = ViewUtils.loadContainerId();
    public ItemClickListener listener;

    /**
     * Unlike the other cells here, bind does not call bindBase, and the lint check for the missing
     * super call is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void bind(ItemViewHolder viewHolder, TextItem2 item) {
        TextView textView = viewHolder.findView(TEXT_VIEW_ID);
        textView.setText(item.getLabel());

        ActionMode.Callback existing = textView.getCustomSelectionActionModeCallback();
        // The callback from createViewHolder survives recycling, and only its listener is swapped,
        // so the lambda captures the item now shown. Views without that callback are left alone.
        if (existing instanceof SelectionActionCallback) {
            SelectionActionCallback callback = (SelectionActionCallback) existing;
            callback.setSelectionListener((actionItem, selectedText) ->
                    notifySelection(textView, item, actionItem, selectedText));
        }

        View infoLayout = viewHolder.findView(LONG_CLICK_VIEW_ID);
        // Fresh handlers replace the old ones on every bind, so a recycled row reports its current
        // item. Positions are read at event time and can be NO_POSITION (-1).
        infoLayout.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(v, viewHolder.getAdapterPosition(), item);
                }
            }
        });
        infoLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when no long-click listener is set leaves the long press
                // unconsumed.
                return longClickListener != null
                        && longClickListener.onItemLongClick(v, viewHolder.getAdapterPosition(), item);
            }
        });
    }

    @Override
    public void bindWithPayloads(ItemViewHolder holder, TextItem2 item, List<Object> payloads) {
        // An empty payload list means a full bind. Otherwise only CharSequence payloads refresh
        // the text, and everything wired by the last full bind stays as it was.
        if (payloads.isEmpty()) {
            bind(holder, item);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof CharSequence) {
                    holder.setText2(TEXT_VIEW_ID, item.getLabel());
                }
            }
        }
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {

        LinearLayout root = new ViewAnchor<>(
                new LinearLayout(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                .setPaddingUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 16)
                .apply(v -> v.setOrientation(LinearLayout.VERTICAL))
                .getView();

        // The heading text is set once here from resources and bind never changes it. It is bold,
        // all caps and uses the small text size.
        TextView titleView = new ViewAnchor<>(
                new TextView(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                .setId(TITLE_VIEW_ID)
                .setPaddingBottomUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 4)
                .apply(tv -> {
                    TextStyles.setThemeTextColor(tv);
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setAllCaps(true);
                    TextStyles.setTextSizePx(tv, ThemeDrawables.getSmallSize(context));
                    tv.setText(context.getString(R.string.str0071));
                    TextStyles.refreshTypeface(tv);
                })
                .getView();

        // The frame wraps the text on a rounded translucent background with a ripple, which gives
        // the tap and long-press target visible feedback.
        FrameLayout container = new ViewAnchor<>(
                new FrameLayout(context),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                .setId(LONG_CLICK_VIEW_ID)
                .setPaddingUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 8)
                .setBackgroundDrawable(new ShapeBuilder()
                        .setColor(0x15808080)
                        .setRippleColor(0x30808080)
                        .setRadius(ThemeDrawables.getDefaultCornerRadius(context))
                        .build()).getView();

        TextView messageView = new ViewAnchor<>(
                new TextView(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                .setId(TEXT_VIEW_ID)
                .apply(tv -> {
                    TextStyles.setThemeTextColor(tv);
                    TextStyles.setTextSizePx(tv, ThemeDrawables.getSmallSize(context));
                    // NoCopySpannableFactory keeps setText from copying an already spannable
                    // label.
                    tv.setSpannableFactory(NoCopySpannableFactory.getInstance());
                    tv.setTextIsSelectable(true);
                    // Set after setTextIsSelectable, which installs its own movement method, so
                    // the table-aware one is the one that is kept.
                    tv.setMovementMethod(TableAwareMovementMethod.create());

                    SelectionActionCallback callback = new SelectionActionCallback(tv);
                    ArrayList<SelectionActionCallback.SelectionMenuItem> menuItems = new ArrayList<>();
                    menuItems.add(new SelectionActionCallback.SelectionMenuItem(ID_ONE, context.getString(R.string.str00bd)));
                    menuItems.add(new SelectionActionCallback.SelectionMenuItem(ID_TWO, context.getString(R.string.str002b)));
                    menuItems.add(new SelectionActionCallback.SelectionMenuItem(ID_THREE, context.getString(R.string.str0013)));
                    callback.setItems(menuItems);
                    tv.setCustomSelectionActionModeCallback(callback);
                    TextStyles.refreshTypeface(tv);
                })
                .getView();

        // Order matters: the heading is added first so it sits above the frame, and the text view
        // goes inside the frame that takes the clicks.
        root.addView(titleView);
        container.addView(messageView);
        root.addView(container);

        return new ItemViewHolder(root);
    }

    private void notifySelection(TextView textView,
                                 TextItem2 item,
                                 SelectionActionCallback.SelectionMenuItem actionItem,
                                 CharSequence selectedText) {
        dispatchSelection(textView, actionItem, selectedText, item);
    }

    public final void dispatchSelection(View view,
                                        SelectionActionCallback.SelectionMenuItem actionItem,
                                        CharSequence selectedText,
                                        TextItem2 item) {
        // Copied to a local so that the null check and the call use the same listener. With none
        // set, the action is dropped.
        ItemClickListener listener = this.listener;
        if (listener != null) {
            listener.onItemClick(view, actionItem, selectedText, item);
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * getClickListener and getClickHandler both return the inherited clickListener, and the two
     * long-click accessors below likewise return one shared field.
     */
    public static app.ui.itemlist.ItemClickListener<TextItem2> getClickListener(TextItemCell instance) {
        return instance.clickListener;
    }

    public static app.ui.itemlist.ItemClickListener<TextItem2> getClickHandler(TextItemCell instance) {
        return instance.clickListener;
    }

    public static ItemLongClickListener getLongClickListener(TextItemCell instance) {
        return instance.longClickListener;
    }

    public static ItemLongClickListener getLongClickHandler(TextItemCell instance) {
        return instance.longClickListener;
    }
}
