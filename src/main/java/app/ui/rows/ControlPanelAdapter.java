/*
 * Builds one list row with a heading text above a draggable TabCountBar, and turns taps, long
 * presses and swipes on that row into calls on a single ActionListener. createViewHolder assembles
 * the view tree once per holder: a vertical LinearLayout holds the TextView on top and a
 * DragLayout that wraps the bar. bind then attaches handlers by id to the bar's five views, and
 * each handler forwards that view's index. Swipes reach onSwipe through the drag listener attached
 * at creation. bind never reads the String item, so every row looks the same.
 */
package app.ui.rows;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.progress.DragLayout;
import app.tabs5.TabCountBar;
import app.ui.itemlist.BaseBinder;
import app.ui.list.ItemViewHolder;
import app.ui.theme.TextStyles;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

public class ControlPanelAdapter extends BaseBinder<String, ItemViewHolder> {

    /**
     * Receives an index from 0 to 4 for a bar view, or 5 or 6 for a swipe. Long presses go to
     * onPrimaryAction, and taps and swipes go to onSecondaryAction.
     */
    public interface ActionListener {

        void onPrimaryAction(int action);

        void onSecondaryAction(int action);
    }

    /**
     * This id is static and shared by every holder's DragLayout, so bind can find that layout
     * again with findViewById.
     */
    public static final int containerId = ViewUtils.loadContainerId();

    /**
     * May be null: each handler checks it first, so with no listener all input is dropped.
     */
    public final ActionListener listener;

    public ControlPanelAdapter(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        final DragLayout dragLayout = new ViewAnchor<>(
                new DragLayout(context),
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
                .setId(containerId)
                .getView();
        // Added once per holder, since bind runs again for every reuse.
        dragLayout.addOnDragListener(this::onSwipe);

        final TabCountBar toolBar = new ViewAnchor<>(
                new TabCountBar(context),
                new FrameLayout.LayoutParams(MATCH_PARENT, ResourceUtils.getDimen(context, R.dimen.dimen0001))
        ).getView();

        dragLayout.addView(toolBar);

        final TextView textView = new ViewAnchor<>(
                new TextView(new ContextThemeWrapper(context, R.style.style0022)),
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
                .setPaddingsUnit(TypedValue.COMPLEX_UNIT_DIP, 16, 10, 16, 10)
                .apply(view -> {
                    view.setText(R.string.str03b7);
                    TextStyles.refreshTypeface(view);
                })
                .getView();

        final LinearLayout container = new ViewAnchor<>(
                new LinearLayout(context),
                new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
                .apply(v -> v.setOrientation(LinearLayout.VERTICAL))
                .getView();

        container.addView(textView);
        container.addView(dragLayout);

        return new ItemViewHolder(container);
    }

    @Override
    public void bind(ItemViewHolder holder, String item) {
        // A view's position in this array becomes the action index it reports, so ID_COUNTER at
        // position 3 reports 3. Each id must resolve to a view inside the TabCountBar, or the
        // listener calls below throw.
        int[] viewIds = {
                TabCountBar.ID_FIRST_BUTTON,
                TabCountBar.ID_SECOND_BUTTON,
                TabCountBar.ID_THIRD_BUTTON,
                TabCountBar.ID_COUNTER,
                TabCountBar.ID_FIFTH_BUTTON
        };

        int[] buttonStates = {0, 1, 2, 3, 4};

        for (int i = 0; i < viewIds.length; ++i) {
            View button = holder.itemView.findViewById(viewIds[i]);
            // This effectively final copy lets each lambda capture its own index, which the loop
            // variable cannot provide.
            int state = buttonStates[i];
            button.setOnClickListener(v -> onButtonClick(state, v));
            button.setOnLongClickListener(v -> onButtonLongClick(state, v));
        }

        DragLayout dragLayout = (DragLayout) holder.itemView.findViewById(containerId);
        dragLayout.setInterceptTouchEvent(true);
    }

    private void onButtonClick(int state, View view) {
        if (listener != null)
            listener.onSecondaryAction(state);
    }

    private boolean onButtonLongClick(int state, View view) {
        if (listener != null)
            listener.onPrimaryAction(state);
        // Returning true consumes the long press, so the button does not also fire its click for
        // the same press.
        return true;
    }

    /**
     * The event is forwarded only once a drag has started and the ratio is at least 0.8 in either
     * direction. Ratio 0.8 sends 5, and ratio -0.9 sends 6. Because the test is negated, NaN also
     * passes and maps to 6.
     */
    private void onSwipe(float ratio, boolean dragStarted) {
        if (listener != null && dragStarted && !(Math.abs(ratio) < .8)) {
            listener.onSecondaryAction(ratio > 0 ? 5 : 6);
        }
    }
}
