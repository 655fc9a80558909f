/*
 * Static Android view helpers that callers use directly, with no instance and no shared mutable
 * state apart from the generated containerId. They convert between px, dp and sp, blend and test
 * colours, tint drawables, and run small fade and shake animations. They also manage the
 * compound-drawable slots of EditText fields for password and clear buttons, and read screen,
 * status-bar and navigation-bar sizes. wrapWithSwipeBack tags the GestureHost it builds with
 * containerId, and findSwipeLayout later finds that host through the same id. Several methods post
 * work to the view's queue so that it runs after layout.
 */
package app.ui.util;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import androidx.core.view.ViewCompat;

import app.BackgroundProvider;
import app.anchor.ViewAnchor;
import app.browser.LayeredColorDrawable;
import app.progress.GestureHost;
import app.tabs5.TopCropImageView;
import app.ui.theme.ThemeDrawables;
import app.util2.BlurEffects;

import inject.AppComponent2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mark.viz.gp.R;

public class ViewUtils {

    /**
     * Needs both a large or xlarge screenLayout bucket and a diagonal of at least 7 inches. The
     * diagonal check casts the context to Activity, so callers must pass an Activity here.
     */
    public static boolean isTablet(Context context) {
        int type = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (type == Configuration.SCREENLAYOUT_SIZE_LARGE
                || type == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                && getScreenDiagonalInches(context) >= 7;
    }

    public static void tintImage(ImageView imageView, int color) {
        if (imageView == null) return;

        Drawable drawable = imageView.getDrawable();
        if (drawable == null) return;

        // mutate() gives this view its own drawable state, so the colour filter does not spread to
        // other users of the same resource drawable.
        drawable = drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(drawable);
    }

    /**
     * ratio weights color1 and 1 - ratio weights color2; the int casts truncate. Example: ratio
     * 0.25, red channels 200 and 40, gives 50 + 30 = 80.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        float inverseRatio = 1f - ratio;

        int r = (int) ((Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio));
        int g = (int) ((Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio));
        int b = (int) ((Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio));

        // The result is always fully opaque.
        return Color.argb(255, r, g, b);
    }

    /**
     * Nudges the alpha by one step so the colour differs from the input while staying visually the
     * same: 255 becomes 254, and anything lower goes up by one. Example: 0x80123456 has alpha 128,
     * so it returns 0x81123456. The low 24 RGB bits are kept unchanged.
     */
    public static int toggleAlpha(int color) {
        int alpha = color >> 24 & 255;
        if (alpha < 255) {
            alpha++;
        } else {
            alpha--;
        }
        return (color & 16777215) | ((alpha & 255) << 24);
    }

    public static int pxToDp(Context context, float px) {
        if (px == 0) {
            return 0;
        }
        // Adding 0.5 before the int cast rounds to nearest for positive input. Example: px 45 at
        // density 2.0 gives 22.5 + 0.5, so 23.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    // Multiplies an internal int field of the pager's inner RecyclerView by 4; field names are the shrunk ones.
    public static void adjustPagerSensitivity(ViewPager2 pager) {
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("v");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(pager);
            Field scaledField = RecyclerView.class.getDeclaredField("s0");
            scaledField.setAccessible(true);
            // Any exception, such as a missing field or a wrong type, is swallowed and the pager
            // keeps its current behaviour.
            scaledField.set(recyclerView, ((Integer) scaledField.get(recyclerView)) * 4);
        } catch (Exception ignored) {
        }
    }

    public static void scrollToTop(View target) {
        if (target == null) return;
        // findViewOfType walks the tree depth-first, so the first RecyclerView found wins. A
        // ScrollView is tried only when no RecyclerView exists anywhere under target.
        RecyclerView recyclerView = ViewUtils.findViewOfType(target, RecyclerView.class);
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
            return;
        }

        ScrollView scrollView = ViewUtils.findViewOfType(target, ScrollView.class);
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        if (view == null) return;
        ViewCompat.setBackground(view, drawable);
    }

    public static void setPaddingSymmetric(View view, int hPadding, int vPadding) {
        if (view == null) return;
        view.setPadding(hPadding, vPadding, hPadding, vPadding);
    }

    public static void setPaddingCompat(View view, int start, int topPx, int endPx, int bottom) {
        if (view == null) return;
        ViewCompat.setPaddingRelative(view, start, topPx, endPx, bottom);
    }

    public static void fadeIn(final View view, boolean force) {
        if (view == null) return;
        // Without force, an already visible view is left as is, so repeated calls do not restart
        // the fade.
        if (!force && view.getVisibility() == View.VISIBLE) {
            return;
        }

        // Alpha is zeroed before the view becomes visible so it does not flash at full opacity for
        // one frame.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        ViewCompat.animate(view).alpha(1f)
                .setInterpolator(ThemeDrawables.getInterpolator())
                .setDuration(250)
                .start();
    }

    public static void tintAll(int color, ImageView... imageViews) {
        for (ImageView iv : imageViews) {
            if (iv != null) {
                iv.setColorFilter(color);
            }
        }
    }

    public static void focusFirstItem(final RecyclerView recyclerView) {
        focusItemAt(recyclerView, 0);
    }

    /**
     * Focus is requested 100 ms later so the item has a chance to be laid out. The weak reference
     * lets the RecyclerView be collected while the runnable waits.
     */
    public static void focusItemAt(final RecyclerView root, int position) {
        if (root == null) return;

        final int targetPosition = position;
        WeakReference<RecyclerView> wkRoot = new WeakReference<>(root);
        root.postDelayed(() -> {
            RecyclerView r = wkRoot.get();
            if (r == null) return;

            RecyclerView.ViewHolder holder = r.findViewHolderForLayoutPosition(targetPosition);
            View viewToFocus = holder != null ? holder.itemView : null;
            // When the target position has no bound holder, for example because it is off screen,
            // the first attached child gets focus instead. An empty list does nothing.
            if (viewToFocus == null) {
                viewToFocus = r.getChildAt(0);
            }
            if (viewToFocus == null) return;

            viewToFocus.requestFocus();
            viewToFocus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }, 100);
    }

    /**
     * Sends ACTION_DOWN now and ACTION_MOVE 700 ms later at the same point. The move reuses the
     * down event's down time, so both belong to one gesture. Returns true whenever target is
     * non-null, whatever the view did with the events.
     */
    public static boolean simulateSwipe(View target, final int x, final int y) {
        if (target == null) return false;

        long downTime = SystemClock.uptimeMillis();
        final MotionEvent downEvent = MotionEvent.obtain(downTime, downTime,
                MotionEvent.ACTION_DOWN, x, y, 0);
        target.dispatchTouchEvent(downEvent);
        WeakReference<View> wkTarget = new WeakReference<>(target);
        target.postDelayed(() -> {
            View t = wkTarget.get();
            if (t == null) return;
            t.dispatchTouchEvent(MotionEvent.obtain(downEvent.getDownTime(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }, 700);
        return true;
    }

    public static int dpToPx(Context context, float dp) {
        if (dp == 0) {
            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }


    public static int spToPx(Context context, float sp) {
        if (sp == 0) {
            return 0;
        }
        // scaledDensity includes the user's font-size setting, so the same sp value gives more
        // pixels when system text is enlarged.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }


    @SuppressLint("ClickableViewAccessibility")
    public static void setPasswordToggle(final EditText editText) {
        if (editText == null) return;

        final Context context = editText.getContext();
        final Drawable drawableShow = app.theme.ThemeDrawables.getIcon(context, R.drawable.draw003a, R.string.str0331);
        final Drawable drawableHide = app.theme.ThemeDrawables.getIcon(context, R.drawable.draw0039, R.string.str0330);

        // setCompoundDrawables draws with the drawable's own bounds, so both icons get explicit 22
        // dp bounds before use.
        int size = dpToPx(context, 22);
        drawableShow.setBounds(0, 0, size, size);
        drawableHide.setBounds(0, 0, size, size);

        int color = ThemeUtils.resolveThemeData(context, R.attr.attr0023);
        DrawableUtils.setTint(drawableShow, color);
        DrawableUtils.setTint(drawableHide, color);

        final boolean rtl = LocaleUtils.isRtl(context);

        boolean passwordVisible = (editText.getInputType()
                & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

        // The initial icon follows the current input type: the show drawable when the text is
        // already visible, the hide drawable otherwise.
        setEndDrawable(editText, passwordVisible ? drawableShow : drawableHide, rtl);
        editText.setOnTouchListener(new View.OnTouchListener() {
            boolean pressed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A press counts only when it starts inside the compound padding at the end
                    // edge: the left edge in RTL, the right edge otherwise. The state is kept in
                    // the listener field until ACTION_UP.
                    pressed = rtl ? event.getX() <= editText.getCompoundPaddingLeft() : event.getX() >= (editText.getMeasuredWidth() - editText.getCompoundPaddingRight());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (pressed) {
                        int start = editText.getSelectionStart();
                        int inputType = editText.getInputType();
                        boolean visible = (inputType & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

                        // Swaps the variation bits. Example: 0x81 (text class plus password
                        // variation 0x80) has 0x80 cleared and 0x90 set, giving 0x91; the reverse
                        // path clears 0x90 and sets 0x80.
                        inputType = visible ? (inputType & ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) | InputType.TYPE_TEXT_VARIATION_PASSWORD :
                                ((inputType & ~InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        editText.setInputType(inputType);
                        Drawable d = visible ? drawableHide : drawableShow;
                        applyEndDrawable(editText, d, rtl);
                        // setInputType can move the cursor, so the selection start saved before
                        // the change is put back.
                        editText.setSelection(start);
                    }
                }
                // Returning pressed consumes only touches that began on the icon; all other
                // touches reach the EditText's normal handling.
                return pressed;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void addClearButton(final EditText editText, final Drawable clearButton) {
        if (editText == null || clearButton == null) return;

        final Context context = editText.getContext();
        // Bounds are set once here because setEndDrawable keeps each drawable's existing bounds.
        clearButton.setBounds(0, 0, dpToPx(context, 18), dpToPx(context, 18));
        boolean rtl = LocaleUtils.isRtl(context);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Drawable[] drawables = editText.getCompoundDrawables();
                boolean empty = s.length() <= 0;
                // Index 0 is the left slot and index 2 the right one. The end slot is compared
                // with emptiness so the drawable is set only when it must appear or disappear, not
                // on every keystroke.
                boolean drawableReset = rtl ? drawables[0] == null : drawables[2] == null;

                if (drawableReset != empty) {
                    applyEndDrawable(editText, empty ? null : clearButton, rtl);
                }
            }
        });
        // A View holds a single OnTouchListener. On one field, whichever of this method or
        // setPasswordToggle runs last decides which icon reacts to taps.
        editText.setOnTouchListener(new View.OnTouchListener() {
            boolean pressed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The tap counts only when there is text to clear and the touch starts inside
                    // the end-side compound padding.
                    pressed = editText.getText().length() > 0;
                    pressed = pressed && (rtl ? event.getX() <= editText.getCompoundPaddingLeft() : event.getX() >= (v.getMeasuredWidth() - editText.getCompoundPaddingRight()));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (pressed) {
                        editText.setText("");
                    }
                }
                return pressed;
            }
        });
    }

    public static void setScrollbarThumb(View view, Drawable thumb) {
        // From Android Q the public thumb setters are used; older releases reach the scrollbar
        // drawable through View internals by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setHorizontalScrollbarThumbDrawable(thumb);
            view.setVerticalScrollbarThumbDrawable(thumb);
            return;
        }

        try {
            Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
            scrollCacheField.setAccessible(true);
            Object scrollCache = scrollCacheField.get(view);
            Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);

            Object scrollBar = scrollBarField.get(scrollCache);
            Method verticalMethod = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            verticalMethod.setAccessible(true);
            verticalMethod.invoke(scrollBar, thumb);

            Method horizontalMethod = scrollBar.getClass().getDeclaredMethod("setHorizontalThumbDrawable", Drawable.class);
            horizontalMethod.setAccessible(true);
            horizontalMethod.invoke(scrollBar, thumb);
        } catch (Exception ignored) {
        }
    }

    public static void shakeVertically(View view, boolean shakeDown) {
        if (view == null) return;
        // Moves 10 dp down when shakeDown is true and 10 dp up otherwise, returning to 0 within
        // 280 ms.
        float amp = dpToPx(view.getContext(), 10) * (shakeDown ? 1 : -1);
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", 0, amp, 0);
        anim.setDuration(280L);
        anim.start();
    }

    public static void shakeHorizontally(View view) {
        if (view == null) return;
        @SuppressLint("Recycle")
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", 0, dpToPx(view.getContext(), 24), 0);
        // Two repeats plus the first run give three 24 dp sweeps, about 840 ms in total.
        anim.setRepeatCount(2);
        anim.setRepeatMode(ObjectAnimator.RESTART);
        anim.setDuration(280);
        anim.setInterpolator(ThemeDrawables.getInterpolator());
        anim.start();
    }

    /**
     * Uses absolute slots: index 0 (left) serves as the end in RTL, index 2 (right) in LTR. The
     * top and bottom drawables and the drawable's own bounds are kept.
     */
    public static void setEndDrawable(EditText editText, Drawable drawable, boolean rtl) {
        Drawable[] drawables = editText.getCompoundDrawables();
        if (rtl) {
            editText.setCompoundDrawables(drawable, drawables[1], drawables[2], drawables[3]);
        } else {
            editText.setCompoundDrawables(drawables[0], drawables[1], drawable, drawables[3]);
        }
    }

    public static void applyEndDrawable(EditText editText, Drawable drawable, boolean rtl) {
        setEndDrawable(editText, drawable, rtl);
    }

    /**
     * Puts the drawable in the start slot at its intrinsic bounds; the top, end and bottom
     * drawables are kept.
     */
    public static void setStartDrawable(EditText editText, Drawable drawable) {
        Drawable[] drawables = editText.getCompoundDrawablesRelative();
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }

    /**
     * The page background drawn from a base colour: the same colour made fully opaque.
     */
    public static int toBackgroundColor(int baseColor) {
        // Example: 0x80336699 becomes 0xFF336699, and RGB is never changed.
        return baseColor | 0xFF000000;
    }

    public static void expandTouchArea(final View targetView, final int extraPadding) {
        if (targetView == null) return;

        final View parentView = (View) targetView.getParent();
        if (parentView == null) return;

        // Posted so the hit rectangle is read after layout. getHitRect gives the target's bounds
        // in the parent's coordinates.
        parentView.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                targetView.getHitRect(bounds);

                // Grows the rectangle on every side. Example: a 40x40 view at (10,10) with
                // extraPadding 8 gives (2,2)-(58,58). The parent keeps one TouchDelegate, so a
                // later call on any child of the same parent replaces this one.
                bounds.left -= extraPadding;
                bounds.top -= extraPadding;
                bounds.right += extraPadding;
                bounds.bottom += extraPadding;

                parentView.setTouchDelegate(new TouchDelegate(bounds, targetView));
            }
        });
    }

    /**
     * Alpha is dropped; each channel is padded to two lowercase hex digits. Example: red 10, green
     * 255, blue 0 gives "#0aff00".
     */
    public static String colorToHex(int color) {
        StringBuilder builder = new StringBuilder();
        String rHex = Integer.toHexString(Color.red(color));
        String gHex = Integer.toHexString(Color.green(color));
        String bHex = Integer.toHexString(Color.blue(color));
        if (rHex.length() == 1) rHex = "0" + rHex;
        if (gHex.length() == 1) gHex = "0" + gHex;
        if (bHex.length() == 1) bHex = "0" + bHex;
        builder.append("#");
        builder.append(rHex);
        builder.append(gHex);
        builder.append(bHex);
        return builder.toString();
    }

    public static boolean isLightColor(final int color) {
        // A weighted channel sum, where green counts most; the value rises with brightness and
        // stays within 0 to 255. Example: pure white gives 255 and is light, while pure green
        // gives about 149.7 and is not.
        final double darkness = (
                0.299 * Color.red(color)
                        + 0.587 * Color.green(color)
                        + 0.114 * Color.blue(color)
        );
        return darkness >= 192;
    }

    public static void scrollToPositionAndHighlight(RecyclerView recyclerView, final int position) {
        if (recyclerView == null) return;

        WeakReference<RecyclerView> wkRecyclerView = new WeakReference<>(recyclerView);
        // The first post lets pending adapter and layout work finish before scrolling. Linear
        // layouts place the item 20 px below the top edge.
        recyclerView.post(() -> {
            RecyclerView r = wkRecyclerView.get();
            if (r == null) return;

            RecyclerView.LayoutManager manager = r.getLayoutManager();
            if (manager instanceof LinearLayoutManager) {
                int offset = 20;
                ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, offset);

            } else {
                r.scrollToPosition(position);
            }

            // A second post waits for the layout pass triggered by the scroll, so the holder can
            // exist. If the item is still not on screen, no shake happens.
            r.post(() -> {

                RecyclerView recycler = wkRecyclerView.get();
                if (recycler == null) return;

                RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    shakeHorizontally(holder.itemView);
                }
            });
        });
    }

    public static boolean moveFocus(ViewGroup viewGroup, int keyCode) {
        if (viewGroup == null) return false;
        View content = viewGroup.findFocus();
        // With nothing focused inside, the group itself takes focus and the key counts as handled.
        if (content == null) {
            viewGroup.requestFocus();
            return true;
        }

        int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left and right keys are not claimed while an EditText has focus, so the platform
                // can move the text cursor instead.
                if (content instanceof EditText) return false;
                direction = (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = (keyCode == KeyEvent.KEYCODE_DPAD_UP) ? View.FOCUS_UP : View.FOCUS_DOWN;
                break;
            default:
                return false;

        }
        View focusable = content.focusSearch(direction);
        // A false return tells the caller that no view lies in that direction and the key is not
        // consumed.
        if (focusable == null) return false;
        focusable.requestFocus();
        return true;
    }

    public static View wrapWithSwipeBack(Fragment fragment, View target, boolean swipeBack, boolean blur) {
        Context context = fragment.requireContext();

        // In blurred mode, target is wrapped in a FrameLayout whose first child is a full-size
        // background image. Otherwise the theme's window background is set on target directly.
        if (BlurEffects.isBackgroundBlurred()) {
            FrameLayout container = new ViewAnchor<>(new FrameLayout(context),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )).getView();

            ImageView background = new ViewAnchor<>(new TopCropImageView(context),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )).apply(v -> {
                Drawable drawable = BackgroundProvider.getInstance().getBackground();
                if (drawable instanceof LayeredColorDrawable) {
                    int color = ThemeDrawables.getPrimaryColor(context);
                    LayeredColorDrawable tmp = ((LayeredColorDrawable) drawable).copyWithColor(color);
                    // False while reader settings are animating. Otherwise, with a light override
                    // it is the negation of isLightBackground; without one it is true when the
                    // homepage colour fails isLightColor. True adds a 0x99FFFFFF accent, false
                    // none.
                    boolean isLightTheme = !AppComponent2.getReaderSettings().isAnimating() && (!AppComponent2.getReaderSettings().getBackgroundDesignInfo().hasLightOverride() ? !isLightColor(AppComponent2.getReaderSettings().getHomepageBackgroundColor()) : !AppComponent2.getReaderSettings().getBackgroundDesignInfo().isLightBackground());
                    tmp.setAccentColor(isLightTheme ? 0x99FFFFFF : 0);
                    tmp.setBounds(drawable.getBounds());

                    v.setImageDrawable(tmp);
                    BlurEffects.setViewBlur(v, true);
                }
            }).getView();

            // Index 0 puts the background behind target, which is added after it.
            container.addView(background, 0);
            container.addView(target);
            target = container;
        } else {

            target.setBackgroundResource(getWindowBackgroundId(context));
        }

        // Without swipeBack the possibly wrapped view is returned and no GestureHost is created.
        if (!swipeBack) {
            return target;
        }

        GestureHost host = new GestureHost(context);
        host.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The shared containerId lets findSwipeLayout find this host later inside the fragment's
        // view.
        host.setId(containerId);
        host.attach(fragment, target);
        host.setEdgeSize(-2);
        host.setScrollThresHoldSize(dpToPx(context, 200));

        return host;
    }

    /**
     * Pre-order depth-first search: the view itself is checked first, then children in index
     * order, and the first match is returned.
     */
    public static <T> T findViewOfType(View view, Class<T> cls) {
        if (view == null) return null; //'null' is not an instance of anything
        if (cls.isInstance(view)) {
            return cls.cast(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            for (int i = 0; i < v.getChildCount(); i++) {
                T yourType = findViewOfType(v.getChildAt(i), cls);
                if (yourType != null) {
                    return yourType;
                }
            }
        }

        //Nothing? Return null.
        return null;
    }

    /**
     * Generated once when the class loads, so every GestureHost made by wrapWithSwipeBack carries
     * the same id within a process.
     */
    public static final int containerId = loadContainerId();

    public static int loadContainerId() {
        return ViewCompat.generateViewId();
    }

    public static GestureHost findSwipeLayout(Context context) {
        Fragment f = FragmentUtils.findVisibleFragment(context);
        if (f == null) return null;

        View fragmentView = f.getView();
        if (fragmentView == null) return null;

        View layout = fragmentView.findViewById(containerId);
        if (layout instanceof GestureHost) {
            return (GestureHost) layout;
        }
        return null;
    }

    public static int getStatusBarInset(Context context) {
        // The cast requires an Activity. With FLAG_FULLSCREEN set, no status bar inset applies and
        // 0 is returned.
        Activity activity = ((Activity) context);
        boolean fullScreen = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
        return fullScreen ? 0 : getStatusBarHeight(context);
    }

    public static int getStatusBarHeight(Context context) {
        // On Android R and later the top system-bar inset of the current window is used. Earlier
        // releases use the platform status_bar_height dimen, and 25 dp is the last fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowManager wm = context.getSystemService(WindowManager.class);
            if (wm != null) {
                return wm.getCurrentWindowMetrics()
                        .getWindowInsets()
                        .getInsets(WindowInsets.Type.systemBars()).top;
            }
        }

        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }

        return dpToPx(context, 25);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    /**
     * getRealSize reports the full display, whereas the Resources metrics used by getScreenWidth
     * can be smaller. Releases before KitKat fall back to getSize.
     */
    public static int getRealScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int realWidth;
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        realWidth = point.x;
        return realWidth;
    }

    /**
     * Pixel sizes are divided by the physical dpi on each axis, then combined with Pythagoras.
     * Example: 1080x1920 at 420 dpi gives 2.57 and 4.57 inches, so a diagonal of about 5.24. The
     * context must be an Activity.
     */
    public static double getScreenDiagonalInches(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Point realSize = new Point();
        Activity activity = (Activity) context;
        int widthPixels;
        int heightPixels;
        float widthInches;
        float heightInches;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getRealSize(realSize);
            widthPixels = realSize.x;
            heightPixels = realSize.y;

            widthInches = widthPixels / dm.xdpi;
            heightInches = heightPixels / dm.ydpi;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getSize(realSize);
            widthPixels = realSize.x;
            heightPixels = realSize.y;
            widthInches = widthPixels / dm.xdpi;
            heightInches = heightPixels / dm.ydpi;
        }
        return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    }

    public static int getRealScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int realHeight;
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        realHeight = point.y;
        return realHeight;
    }

    /**
     * Returns 0 below JELLY_BEAN_MR1. On R and later it uses the bottom navigation-bar inset, and
     * otherwise the platform dimen, or 0 when that dimen is absent.
     */
    public static int getNavigationBarHeight(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowManager wm = context.getSystemService(WindowManager.class);
            if (wm != null) {
                return wm.getCurrentWindowMetrics()
                        .getWindowInsets()
                        .getInsets(WindowInsets.Type.navigationBars()).bottom;
            }
        }

        final String RES_NAV_H = "navigation_bar_height";
        int id = context.getResources().getIdentifier(RES_NAV_H, "dimen", "android");
        if (id > 0) {
            return context.getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    public static Activity findActivity(Context context) {
        if (context == null) return null;
        // Activity is itself a ContextWrapper, so it is checked first. Other wrappers are
        // unwrapped one level at a time until an Activity or a non-wrapper is reached.
        if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public static Window getWindowOf(Context context) {
        if (context == null) return null;
        Activity activity = findActivity(context);
        if (activity == null) return null;
        return activity.getWindow();
    }

    public static int getWindowBackgroundId(Context context) {
        // Returns 0 when the theme has no window background resource. recycle() returns the
        // TypedArray to the platform pool and must follow the read.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();
        return background;
    }


    public static int measureHeight(View view, int targetWidth) {
        if (view == null) return 0;
        int[] dimen = measureSize(view, targetWidth);
        return dimen[1];
    }

    public static int[] measureSize(View view, int targetWidth) {
        if (view == null) {
            return new int[]{0, 0};
        }
        // Width is capped at targetWidth with AT_MOST, and height is unconstrained. The result is
        // the height content needs at that width, such as wrapped text lines.
        int MATCH_PARENT = View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.AT_MOST);
        int UNSPECIFIED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(MATCH_PARENT, UNSPECIFIED);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }


    public static int getScreenMinSize(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The shorter side regardless of orientation. Example: 1080x2340 gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean hasActiveItemAnimations(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // A RecyclerView with no item animator counts as having nothing running.
        return itemAnimator != null && itemAnimator.isRunning();
    }
}
