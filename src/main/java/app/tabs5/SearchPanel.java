/*
 * Builds a vertical search screen in code: a text field on top, then a scrolling result list, a
 * placeholder text for no results, and a tab bar at the bottom. The list's frame and the
 * placeholder both take the remaining height with weight 1. setEmpty shows exactly one of the two,
 * so callers switch between results and the empty message through that method rather than by
 * setting visibility directly.
 */
package app.tabs5;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;

import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.anchor.ViewAnchor;
import app.progress.TabBar;

import app.theme.ThemeDrawables;
import app.ui.theme.TextStyles;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class SearchPanel extends LinearLayout {

    public EditText searchInput;
    public ViewGroup listContainer;
    public RecyclerView resultList;
    public TabBar bottomBar;
    public TextView emptyView;
    /**
     * Mirrors which of the two is visible; false at start matches the placeholder starting GONE.
     */
    public boolean empty;

    public SearchPanel(Context context) {
        this(context, null);
    }

    public SearchPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain to this one, so the views are built whichever is used.
     */
    public SearchPanel(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        buildViews();
    }

    public final void buildViews() {
        this.setOrientation(VERTICAL);
        Context ctx = getContext();

        // -1 is MATCH_PARENT; the list fills the frame it is placed in below, rather than being
        // added to this layout directly.
        resultList = new ViewAnchor<>(new RecyclerView(ctx), new LinearLayout.LayoutParams(-1, -1)).apply((list) -> {
            list.setLayoutManager(new LinearLayoutManager(list.getContext()));
            list.setItemAnimator(new DefaultItemAnimator());
            ViewStyles.styleEdgeEffect(list);
            ViewStyles.applyFastScroll(list);
        }).getView();

        // Height 0 with weight 1 lets this frame take whatever height the field and bottom bar
        // leave.
        listContainer = new ViewAnchor<>(new FrameLayout(ctx), new LinearLayout.LayoutParams(-1, 0)).setWeight(1.0f).getView();
        listContainer.addView(resultList);

        // text as inputview
        searchInput = new ViewAnchor<>(new EditText(ctx), new FrameLayout.LayoutParams(-1, -2)).setHorizontalMargin(ViewUtils.dpToPx(ctx, 14.0f)).setVerticalMargin(ViewUtils.dpToPx(ctx, 10.0f)).setPaddingHorizontal(ViewUtils.dpToPx(ctx, 16.0f)).setPaddingVertical(ViewUtils.dpToPx(ctx, 10.0f)).setBackgroundRes(R.drawable.draw0000).apply((editText) -> {
            TextStyles.disableLocalePreferredLineHeight(editText);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.ui.theme.ThemeDrawables.getSmallSize(ctx));
            editText.setTextColor(ThemeUtils.resolveThemeData(ctx, R.attr.attr0027));
            editText.setHintTextColor(ThemeUtils.resolveThemeData(ctx, R.attr.attr0026));
            editText.setCompoundDrawablePadding(ViewUtils.dpToPx(ctx, 12.0f));
            editText.setHint(R.string.str02c4);
            // Input type 1 is plain text and IME option 6 is the Done action.
            editText.setInputType(1);
            editText.setImeOptions(6);
            ViewUtils.addClearButton(editText, ThemeDrawables.getIcon(ctx, R.drawable.draw002a, R.string.str032b));
            ViewStyles.setTextDirectionRtl(editText);
            TextStyles.refreshTypeface(editText);
        }).getView();

        // Same zero-height, weight-1 sizing as the list frame, starting GONE so the list shows
        // first.
        emptyView = ViewStyles.createPlaceholderText(ctx);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(-1, 0);
        emptyParams.weight = 1.0f;
        emptyView.setLayoutParams(emptyParams);
        emptyView.setVisibility(GONE);

        bottomBar = new ViewAnchor<>(new TabBar(ctx), new FrameLayout.LayoutParams(-1, -2)).setGravity(Gravity.BOTTOM).getView();
        // The order of addView calls sets the top-to-bottom order.
        this.addView(searchInput);
        this.addView(listContainer);
        this.addView(emptyView);
        this.addView(bottomBar);
    }

    public void setEmpty(boolean isEmpty) {
        // Repeated calls with the same state change nothing.
        if (isEmpty == empty) {
            return;
        }
        this.empty = isEmpty;
        emptyView.setVisibility(isEmpty ? VISIBLE : GONE);
        listContainer.setVisibility(isEmpty ? GONE : VISIBLE);
    }
}
