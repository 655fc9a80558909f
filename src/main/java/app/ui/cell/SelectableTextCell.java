/*
 * Binds a KeyedLabelItem to a selectable text bubble whose text-selection toolbar carries three
 * extra actions. createViewHolder builds the view once, with a SelectionActionCallback that holds
 * the three menu entries. bind sets the label and points that callback's listener at the current
 * item. A chosen action then reaches forwardSelection with the text view, the menu entry, the
 * selected text and the item. Partial rebinds through bindWithPayloads only refresh the text.
 */
package app.ui.cell;

import android.content.Context;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.ui.list.ItemViewHolder;
import app.ui.itemlist.ItemBinder;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.utils.NoCopySpannableFactory;

import java.util.ArrayList;
import java.util.List;

import mark.viz.gp.R;

public class SelectableTextCell extends ItemBinder<KeyedLabelItem> {

    /**
     * Menu ids for the custom selection actions, drawn once per class load.
     * SelectionActionCallback matches the id of a clicked menu entry against them.
     */
    public final static int ACTION_ID_FIRST = ViewUtils.loadContainerId();
    public final static int ACTION_ID_SECOND = ViewUtils.loadContainerId();
    public final static int ACTION_ID_THIRD = ViewUtils.loadContainerId();
    public static final int TEXT_VIEW_ID = ViewUtils.loadContainerId();

    /**
     * Receives selection actions and is read only when an action fires. It may stay null, in which
     * case actions are dropped.
     */
    public ItemClickListener listener;

    private void notifySelectionAction(TextView textView,
                                       KeyedLabelItem item,
                                       SelectionActionCallback.SelectionMenuItem actionItem,
                                       CharSequence selectedText) {
        forwardSelection(textView, actionItem, selectedText, item);
    }

    @Override
    public void bind(ItemViewHolder holder, KeyedLabelItem item) {
        super.bindBase(holder, item);

        TextView textView = holder.findView(TEXT_VIEW_ID);
        textView.setText(item.getLabel());

        // The callback was created in createViewHolder and survives recycling. Only its listener
        // is replaced here, so the lambda always captures the item now shown. The instanceof check
        // skips text views that lack that callback.
        ActionMode.Callback existing = textView.getCustomSelectionActionModeCallback();
        if (existing instanceof SelectionActionCallback) {
            SelectionActionCallback callback = (SelectionActionCallback) existing;
            callback.setSelectionListener((actionItem, selectedText) ->
                    notifySelectionAction(textView, item, actionItem, selectedText));
        }
    }

    @Override
    public void bindWithPayloads(ItemViewHolder holder, KeyedLabelItem item, List<Object> payloads) {
        // An empty payload list means a full rebind. Otherwise only CharSequence payloads refresh
        // the text, other payload types are ignored, and the selection listener from the last full
        // bind stays in place.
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

        FrameLayout container = new ViewAnchor<>(
                new FrameLayout(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                .setPaddingUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 16)
                .getView();

        // The bubble wraps its text, keeps a 32dp start margin and gets a rounded background in
        // theme colors.
        TextView messageText = new ViewAnchor<>(
                new TextView(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                .setId(TEXT_VIEW_ID)
                .setPaddingUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 8)
                .setGravity(Gravity.END)
                .setStartMarginUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 32)
                .setBackgroundDrawable(new ShapeBuilder()
                        .setColor(ThemeUtils.resolveThemeData(context, R.attr.attr0021))
                        .setRadius(ThemeDrawables.getDefaultCornerRadius(context))
                        .build())
                .apply(tv -> {
                    tv.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0024));
                    TextStyles.setTextSizePx(tv, ThemeDrawables.getSmallSize(context));
                    tv.setSpannableFactory(NoCopySpannableFactory.getInstance());
                    // The movement method is set after setTextIsSelectable, which installs its
                    // own, so the table-aware one is the one that is kept.
                    tv.setTextIsSelectable(true);
                    tv.setMovementMethod(TableAwareMovementMethod.create());

                    SelectionActionCallback callback = new SelectionActionCallback(tv);
                    List<SelectionActionCallback.SelectionMenuItem> menuItems = new ArrayList<>();
                    menuItems.add(new SelectionActionCallback.SelectionMenuItem(ACTION_ID_FIRST, context.getString(R.string.str00bd)));
                    menuItems.add(new SelectionActionCallback.SelectionMenuItem(ACTION_ID_SECOND, context.getString(R.string.str002b)));
                    menuItems.add(new SelectionActionCallback.SelectionMenuItem(ACTION_ID_THIRD, context.getString(R.string.str0013)));
                    callback.setItems(menuItems);
                    // The callback keeps only a weak reference to this view, and its menu list is
                    // fixed here for the holder's whole lifetime.
                    tv.setCustomSelectionActionModeCallback(callback);
                    TextStyles.refreshTypeface(tv);
                })
                .getView();

        container.addView(messageText);

        return new ItemViewHolder(container);
    }

    public final void forwardSelection(View view,
                                       SelectionActionCallback.SelectionMenuItem actionItem,
                                       CharSequence selectedText,
                                       KeyedLabelItem item) {
        // Copied to a local so that the null check and the call use the same listener.
        ItemClickListener listener = this.listener;
        if (listener != null) {
            listener.onItemClick(view, actionItem, selectedText, item);
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
