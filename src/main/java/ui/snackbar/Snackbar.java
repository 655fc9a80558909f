/*
 * A transient message bar. The constructor builds a rounded horizontal layout with an optional
 * icon, the text and an optional action button. SnackbarManager then adds this layout to the
 * parent, times it out and removes it. The layout's bottom margin follows the soft keyboard
 * through a window inset listener, so the bar stays above it. The clicked flag ties the action
 * button to dismissal: an action click dismisses the bar and suppresses the Callback, which
 * otherwise fires on every manager dismissal of this bar.
 */
package ui.snackbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class Snackbar {

    public final Context context;
    public final ViewGroup parent;
    public final View view;
    public final Callback callback;
    public final int duration;
    public int maxBottomMargin;
    public boolean clicked = false;

    /**
     * The last keyboard inset seen, so repeated dispatches with the same value leave the layout
     * alone. Because it starts at 0, a first dispatch with no keyboard changes nothing.
     */
    public int lastBottomInset = 0;


    public Snackbar(Context context, ViewGroup parent, Drawable icon, String content, boolean singleLine,
             String actionText, View.OnClickListener action,
             View.OnLongClickListener longClickListener,
             Callback callback, int maxBottomMargin) {

        this.context = context;
        this.parent = parent;

        View view = null;
        // Without a context, a parent or text, no view is built; the snackbar is then invalid and
        // the manager never shows it.
        if (context != null && parent != null &&
                !TextUtils.isEmpty(content)) {

            // maxBottomMargin must be set before createLayout, which uses it as the starting
            // bottom margin. Zero or less means a 120dp default.
            this.maxBottomMargin = (maxBottomMargin <= 0)
                    ? ViewUtils.dpToPx(context, 120f) : maxBottomMargin;

            view = createLayout(context, icon, content, singleLine,
                    actionText, action, longClickListener);
        } else {
            this.maxBottomMargin = Math.max(0, maxBottomMargin);
        }

        this.view = view;
        this.callback = callback;
        // Milliseconds for the manager's dismiss timer: 1600 without action text, 3500 with it. An
        // empty action text still gets an action view but keeps the short duration.
        this.duration = TextUtils.isEmpty(actionText) ? 1600 : 3_500;
    }


    /**
     * Collects options and builds a Snackbar. maxBottomMargin has no setter, so its default of 0
     * selects the 120dp value.
     */
    public static class Builder {

        public ViewGroup parent;
        public Drawable icon;
        public String text;
        public boolean singleLine;
        public String actionText;
        public View.OnClickListener actionListener;
        public View.OnLongClickListener longClickListener;
        public Callback callback;
        public int maxBottomMargin;
        public final Context context;


        public Builder(Context context) {
            this.context = context;
        }


        public Snackbar build() {

            // Without an explicit parent, the activity's content view is used. If no activity is
            // found, parent stays null and the result is invalid.
            if (parent == null) {
                final Activity activity = ViewUtils.findActivity(context);
                if (activity != null) {
                    parent = activity.findViewById(android.R.id.content);
                }
            }

            return new Snackbar(context, parent, icon, text, singleLine, actionText,
                    actionListener, longClickListener, callback, maxBottomMargin);
        }


        public Builder setActionTextResource(int msgResId) {
            return setActionText(context.getString(msgResId));
        }

        public Builder setAction(int textResId, View.OnClickListener listener) {
            return setActionTextResource(textResId)
                    .setActionListener(listener);
        }

        public Builder setActionText(String actionText) {
            this.actionText = actionText;
            return this;
        }

        public Builder setActionListener(View.OnClickListener listener) {
            this.actionListener = listener;
            return this;
        }

        public Builder setLongClickListener(View.OnLongClickListener listener) {
            this.longClickListener = listener;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        public Builder setSingleLine(boolean singleLine) {
            this.singleLine = singleLine;
            return this;
        }

    }


    private void setupAction(Context context, final String actionText,
                             final View.OnClickListener clickListener,
                             final View.OnLongClickListener longClickListener,
                             TextView action) {

        // The width is kept between 56dp and 200dp, with the text centered in bold capitals.
        action.setMinWidth(ViewUtils.dpToPx(context, 56));

        // text color
        action.setTextColor(ThemeDrawables.getBorderColor(context));

        // text size
        TextStyles.setTextSizePx(action, ThemeDrawables.getSmallSize(context));

        action.setMaxWidth(ViewUtils.dpToPx(context, 200));
        action.setGravity(Gravity.CENTER);

        action.setTypeface(Typeface.DEFAULT_BOLD);
        action.setAllCaps(true);
        action.setText(actionText);

        action.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // clicked is set before the listener runs and before dismiss, so notifyDismissed
                // skips the callback for an action click.
                clicked = true;
                if(clickListener != null) {
                    clickListener.onClick(v);
                }
                dismiss();
            }
        });

        // Without a listener the long press returns false and is not consumed.
        action.setOnLongClickListener(v -> longClickListener != null && longClickListener.onLongClick(v));

    }


    private WindowInsetsCompat adjustBottomMargin(View v, WindowInsetsCompat insets) {

        // Only the IME inset type is read, so the margin reacts to the soft keyboard and not to
        // navigation bars.
        final Insets bottomInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        final int bottomInset = (bottomInsets.bottom - bottomInsets.top);

        if (bottomInset == lastBottomInset) {
            return insets;
        }
        lastBottomInset = bottomInset;

        final int max = maxBottomMargin;
        // With the keyboard open, the gap above it shrinks to at most 32dp; when it closes, the
        // margin returns to maxBottomMargin. At density 2, with a max of 240px and a 600px
        // keyboard, the margin is min(240, 64) + 600 = 664px; with the keyboard hidden it is
        // 240px.
        final int bottomMargin = (bottomInset > 0)
                ? (Math.min(max, ViewUtils.dpToPx(v.getContext(), 32f)) + bottomInset)
                : max;

        // The cast needs margin-capable layout params, which the FrameLayout params set in
        // createLayout are.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.bottomMargin = bottomMargin;
        v.setLayoutParams(lp);

        return insets;
    }


    public void notifyDismissed() {
        // The manager calls this on every dismissal, including timeouts and replacement by another
        // snackbar.
        if (callback != null && !clicked) {
            callback.onDismissed();
        }
    }

    public final View createLayout(Context context, Drawable icon, String content,
                              boolean singleLine,
                              String actionText,
                              final View.OnClickListener clickListener,
                              final View.OnLongClickListener longClickListener) {

        // The bottom margin is set in pixels to match the pixel values adjustBottomMargin writes
        // later. The content description carries the message text for accessibility.
        final LinearLayout layout = new ViewAnchor<>(new LinearLayout(context),
                new FrameLayout.LayoutParams(-2, -2))
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setBottomMarginUnit(TypedValue.COMPLEX_UNIT_PX, maxBottomMargin)
                .setHorizontalMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .setContentDescription(content)
                .setBackgroundDrawable(new ShapeBuilder()
                        .setColor(ResourceUtils.getColor(context, R.color.color0023))
                        .setRadius(ViewUtils.dpToPx(context, 30f))
                        .build())
                .apply(v -> {
                    v.setOrientation(LinearLayout.HORIZONTAL);
                    v.setGravity(Gravity.CENTER_VERTICAL);
                })
                .getView();

        if (icon != null) {
            layout.addView(new ViewAnchor<>(new ImageView(context),
                    new LinearLayout.LayoutParams(-2, -2))
                    .setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 22)
                    .setHeightUnit(TypedValue.COMPLEX_UNIT_DIP, 22)
                    .setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                    .apply(v -> {
                        // The icon is 22dp square and uses the same theme color attribute as the
                        // text.
                        ViewStyles.tintImage(v, ThemeUtils.resolveThemeData(context, R.attr.attr0029));
                        v.setImageDrawable(icon);
                    })
                    .getView());
        }

        // Width 0 with weight 1 lets the message take all space left by the icon and the action,
        // up to 360dp.
        layout.addView(new ViewAnchor<>(new TextView(context),
                new LinearLayout.LayoutParams(0, -2))
                .setWeight(1f)
                .setPaddingVerticalUnit(TypedValue.COMPLEX_UNIT_DIP, 14)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                .apply(v -> {
                    // text color
                    v.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0029));

                    // text size
                    TextStyles.setTextSizePx(v, ThemeDrawables.getSmallSize(context));

                    v.setMaxWidth(ViewUtils.dpToPx(context, 360));
                    v.setText(content);

                    if (singleLine) {
                        v.setSingleLine();
                        v.setEllipsize(TextUtils.TruncateAt.END);
                    }
                })
                .getView());

        // Any non-null action text, even an empty one, adds the action view.
        if (actionText != null) {
            layout.addView(new ViewAnchor<>(new TextView(context),
                    new LinearLayout.LayoutParams(-2, -2))
                    .setBackgroundRes(R.drawable.draw000e)
                    .setPaddingUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                    .apply(v -> setupAction(context, actionText, clickListener, longClickListener, v))
                    .getView());
        }

        // Called once every child is in place, so the recursive pass covers the icon, text and
        // action.
        TextStyles.applyTypefaceRecursive(layout);
        setupInsets(layout);
        return layout;
    }


    public final void dismiss() {
        // Dismisses, with animation, whichever snackbar the manager currently holds, which may not
        // be this instance.
        SnackbarManager.getInstance().dismiss(true);
    }


    public final void setupInsets(View v) {
        // Below API 21 no listener is set, so the margin stays at maxBottomMargin.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(v, new SnackbarInsetListener(this));
        // Posting defers the request until the view is attached, so the listener sees the window's
        // real insets.
        v.post(() -> ViewCompat.requestApplyInsets(v));
    }


    public int getDuration() {
        return duration;
    }

    public ViewGroup getParent() {
        return parent;
    }

    public View getView() {
        return view;
    }

    public boolean isInvalid() {
        // If any of the three is missing, the manager skips this snackbar.
        return context == null || parent == null || view == null;
    }


    public boolean isShown() {
        return (view != null) && view.isShown();
    }


    /**
     * The insets are returned unconsumed, so other views still receive them.
     */
    public WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        adjustBottomMargin(v, insets);
        return insets;
    }


    public void show() {
        // If the parent is not on screen, show does nothing and any current snackbar stays in
        // place.
        if (parent != null && parent.isShown()) {
            SnackbarManager.getInstance().show(this);
        }
    }


    public interface Callback {
        void onDismissed();
    }

}
