package app.progress;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import app.ui.theme.TextStyles;
import app.util2.ViewStyles;

import mark.viz.gp.R;

/**
 * A {@link TopBar} does not instantiate its child views itself, but call
 * {@link #setNavigation}, {@link #setTitle}, {@link #addToolbarView} or {@link #addMenuItem}
 * to set up its content.
 *
 * <p>
 *     The navigation view is always put at the start. Views added with
 *     {@link #addToolbarView} and the title are put before the spacer, and menu items
 *     are appended at the end.
 * </p>
 * <ul>
 *     <li>
 *         {@link #setTitle}. Only one title is allowed.
 *     </li>
 *     <li>
 *         {@link #setBackNavigation} or {@code setNavigation(icon, title, listener)}.
 *         Only one navigation view is allowed; calling it again updates the existing view.
 *     </li>
 *     <li>
 *         {@link #addMenuItem}. Multiple menu items are allowed. But it might not fit the views
 *         in the empty space if it is overflowed.
 *     </li>
 * </ul>
 */
public class TopBar extends LinearLayout {

    public final List<TopBarItem> items = new ArrayList<>();
    /**
     * These ids are generated once per class load and shared by every TopBar instance. Lookups
     * stay correct only because findViewById searches within this bar.
     */
    public static final int titleId = ViewUtils.loadContainerId();
    public static final int navigationId = ViewUtils.loadContainerId();
    public static final int searchViewId = ViewUtils.loadContainerId();

    public int dividerColor;
    public Paint paint;

    public Space spacer;

    public TopBar(Context context) {
        this(context, null);
    }

    public TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // LinearLayout skips onDraw unless told otherwise, and the divider in onDraw depends on it
        // being called.
        setWillNotDraw(false);
        setOrientation(HORIZONTAL);

        // The spacer takes all leftover width at weight 1, which pushes menu items to the end and
        // keeps navigation, title and toolbar views at the start. Its fixed height also keeps a
        // minimum bar height when the bar wraps its content.
        spacer = new Space(getContext());
        LinearLayout.LayoutParams params = new LayoutParams(0, ResourceUtils.getDimen(getContext(), R.dimen.dimen0051));
        params.weight = 1f;
        spacer.setLayoutParams(params);
        addView(spacer);
        dividerColor = ResourceUtils.getColor(getContext(), R.color.color0012);
    }

    /**
     * Set the content color for all child views in this {@code TopBar}.
     * The effect is as follows:
     * <ul>
     *     <li>
     *         For {@link ImageView} or its derived classes, a {@code ColorFilter} with color
     *         is set using {@link ImageView#setColorFilter(int)}.
     *     </li>
     *     <li>
     *         For {@link TextView} or its derived classes, color is set using {@link TextView#setTextColor(int)}
     *     </li>
     *     <li>
     *         Other views will be ignored.
     *     </li>
     * </ul>
     *
     */
    public void setContentColor(int color) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(color);
            }
        }
    }


    /**
     * Add {@link TopBarItem} to this {@code TopBar}.
     * @param item    An instance of {@link TopBarItem}.
     * @param listener The listener which will be called when user clicks on the action item.
     */
    public void addMenuItem(TopBarItem item, OnClickListener listener) {
        // findViewById also checks this bar and every descendant, so an id already used by the
        // title, navigation or search view is rejected too.
        if (findViewById(item.id) != null) {
            throw new IllegalArgumentException("The menu item id must be unique");
        }
        // The item is recorded before its view is created. setItemVisible and setGroupVisible find
        // it through this list.
        items.add(item);

        View actionView = createItemView(item.icon, item.title, listener);
        actionView.setId(item.id);
        actionView.setVisibility(item.visible ? View.VISIBLE : View.GONE);

        appendView(actionView);
    }

    /**
     * For the simplicity, only one navigation view is allowed.
     * @see #setBackNavigation(Drawable, String)
     */
    public void setNavigation(Drawable icon, String title, OnClickListener listener) {
        // The view type is fixed by the first call. A later call with a null icon on an ImageView
        // clears the drawable rather than switching to text. A later call with an icon on a
        // TextView ignores the icon.
        View navView = findViewById(navigationId);
        if (navView == null) {
            navView = createItemView(icon, title, listener);
            navView.setId(navigationId);
            setNavigationView(navView);
        } else {
            if (navView instanceof ImageView) {
                ((ImageView) navView).setImageDrawable(icon);
                navView.setContentDescription(title);
            } else if (navView instanceof TextView) {
                ((TextView) navView).setText(title);
            }
            navView.setOnClickListener(listener);
        }
    }

    public void setBackNavigation(Drawable icon, String title) {
        setNavigation(icon, title, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no Activity can be resolved from the context, the click does nothing.
                Activity activity = ViewUtils.findActivity(v.getContext());
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    public void setItemVisible(int viewId, boolean visible) {
        View childView = findViewById(viewId);
        if (childView == null) {
            return;
        }

        // INVISIBLE counts as not visible here. A request to hide an INVISIBLE view therefore
        // returns early and leaves it INVISIBLE rather than GONE.
        if (visible == (childView.getVisibility() == VISIBLE)) {
            return;
        }

        childView.setVisibility(visible ? VISIBLE : GONE);
        // Views not added through addMenuItem, such as the title or navigation, only have their
        // view changed. No item state is updated for them.
        for (TopBarItem item : items) {
            if (item.id == viewId) {
                item.visible = visible;
                return;
            }
        }
    }

    public final void insertAtStart(View view) {
        addView(view, 0);
    }

    public final void appendView(View v) {
        addView(v);
    }

    public final void insertBeforeSpacer(View view) {
        // The spacer index is looked up on every call, so each new view lands just before the
        // spacer, after the views added earlier.
        int spacerPos = indexOfChild(spacer);
        addView(view, spacerPos);
    }

    public void addToolbarView(View v) {
        insertBeforeSpacer(v);
    }

    /**
     * Create an item view for either left or right view;
     * If icon is provided, ImageView is used; otherwise, TextView is used.
     * @param icon     An icon drawable for ImageView.
     * @param text     A text for TextView.
     * @param listener Listener for the action view.
     * @return A View of either ImageView or TextView.
     */
    public final View createItemView(Drawable icon, String text, OnClickListener listener) {
        View actionView;
        // When an icon is given it wins. The text then serves only as the content description and
        // is never shown.
        if (icon != null) {
            ImageView v = new ImageView(getContext());
            actionView = v;
            v.setImageDrawable(icon);
            v.setColorFilter(ThemeUtils.resolveThemeData(getContext(), R.attr.attr0023));
            v.setContentDescription(text);
        } else {
            TextView v = new TextView(getContext());
            actionView = v;

            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(getContext(), R.dimen.dimen0024));
            v.setTextColor(ThemeUtils.resolveThemeData(getContext(), R.attr.attr0027));
            v.setText(text);
            v.setSingleLine();
            v.setMaxLines(1);
            v.setLines(1);
            v.setEllipsize(TextUtils.TruncateAt.END);
            v.setGravity(Gravity.CENTER);
            // All caps is applied only on API 17 and above, so older devices show the text as
            // given.
            if (Build.VERSION.SDK_INT >= 17) {
                v.setAllCaps(true);
            }

            TextStyles.refreshTypeface(v);
        }

        int padding = ResourceUtils.getDimen(getContext(), R.dimen.dimen0004);
        ViewUtils.setPaddingSymmetric(actionView, padding, 0);

        ViewUtils.setBackground(actionView, ResourceUtils.getDrawable(actionView.getContext(), R.drawable.draw000e));
        actionView.setOnClickListener(listener);

        // Icon views get a fixed width from the dimension. Text views grow with their label.
        int w = (icon == null ? LayoutParams.WRAP_CONTENT : ResourceUtils.getDimen(getContext(), R.dimen.dimen0006));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);

        // One dp is used on every side, for example 2 px at density 2.0. The cast truncates
        // fractional pixels.
        int margin = (int) dpToPx(1);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;

        actionView.setLayoutParams(params);

        return actionView;
    }

    public final float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void setNavigationView(View navView) {
        insertAtStart(navView);
    }

    /**
     * Set color for the line at the bottom of the {@link TopBar}.
     */
    public void setDividerColor(int dividerColor) {
        // Skipping an unchanged color avoids a needless redraw.
        if (dividerColor == this.dividerColor) {
            return;
        }
        this.dividerColor = dividerColor;
        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(dividerColor);
        paint.setStyle(Paint.Style.FILL);
        // The divider is a 2 px strip in raw pixels, not dp, drawn across the bottom edge using
        // the measured size.
        canvas.drawRect(0, getMeasuredHeight() - 2, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    /**
     * Set the visibility of all items in the group.
     */
    public void setGroupVisible(int groupId, boolean visible) {
        // Each match goes through setItemVisible, which keeps TopBarItem.visible in step with its
        // view.
        for (TopBarItem item : items) {
            if (item.groupId == groupId) {
                setItemVisible(item.id, visible);
            }
        }
    }

    public void setTitle(CharSequence title) {
        // The title is created lazily on the first call and reused afterwards, so only one title
        // view ever exists.
        TextView textView = (TextView) findViewById(titleId);
        if (textView == null) {
            textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(getContext(), R.dimen.dimen0022));
            textView.setTextColor(ThemeUtils.resolveThemeData(getContext(), R.attr.attr0027));
            textView.setSingleLine();
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            // The title has width 0 and weight 24, against the spacer's weight 1. Leftover width
            // is split 24:1, for example 250 px gives the title 240 and the spacer 10.
            params.weight = 24;
            textView.setLayoutParams(params);
            textView.setId(titleId);

            ViewStyles.setTextDirectionRtl(textView);
            TextStyles.refreshTypeface(textView);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

            insertBeforeSpacer(textView);
        }
        // A null title hides the view but keeps it, so a later non-null title shows it again in
        // the same place.
        if (title == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(title);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public void setSearchViewVisible(boolean visible) {
        // This bar never creates a view with searchViewId. The call only has an effect once such a
        // view has been added from outside.
        View searchView = findViewById(searchViewId);
        if (searchView == null) {
            return;
        }

        if (visible == (searchView.getVisibility() == VISIBLE)) {
            return;
        }

        searchView.setVisibility(visible ? VISIBLE : GONE);
    }

    public String getSearchViewContent() {
        EditText editText = (EditText) findViewById(searchViewId);
        // Returns null when no search view exists, and an empty string when one exists but is
        // empty.
        return editText != null ? editText.getText().toString() : null;
    }

    /**
     * A {@link TopBarItem} represents a menu item for {@link TopBar}.
     *
     * <p>
     *     After calling {@link TopBar#addMenuItem(TopBarItem, OnClickListener)} to add
     *     a {@link TopBarItem}, it is possible to use {@link TopBar#findViewById(int)} to find
     *     the corresponding child view. Use {@link TopBar#setItemVisible(int, boolean)}
     *     or {@link TopBar#setGroupVisible(int, boolean)} to change the visibility of the {@link View}.
     * </p>
     */
    public static class TopBarItem {

        public final int id;
        public final int groupId;
        public final Drawable icon;
        public final String title;
        public final boolean selectable;
        public final boolean enabled;
        public boolean visible;

        public TopBarItem(int id, int groupId, Drawable icon, String title) {
            // This goes through the six-argument constructor, which makes the item visible.
            this(id, groupId, icon, title, false, false);
        }

        public TopBarItem(int id, int groupId, Drawable icon, String title, boolean visible) {
            this(id, groupId, icon, title, false, false, visible);
        }

        public TopBarItem(int id, int groupId, Drawable icon, String title, boolean selectable, boolean enabled) {
            this(id, groupId, icon, title, selectable, enabled, true);
        }

        public TopBarItem(int id, int groupId, Drawable icon, String title, boolean selectable, boolean enabled, boolean visible) {
            this.id = id;
            this.groupId = groupId;
            this.icon = icon;
            this.title = title;
            this.selectable = selectable;
            this.enabled = enabled;
            this.visible = visible;
        }

        public static TopBarItem create(Drawable icon, String title) {
            // The id is freshly generated, so it cannot clash with earlier items. Group 0 is
            // shared by every item made this way.
            return new TopBarItem(ViewUtils.loadContainerId(), 0, icon, title);
        }
    }
}
