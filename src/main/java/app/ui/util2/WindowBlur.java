/*
 * Gives a window a translucent themed backdrop and blurs behind it on Android 12 and later.
 * applyBackground sets the drawable, then registerBlurListener ties the cross-window blur listener
 * to the decor view's attach and detach. When the system reports cross-window blur as enabled,
 * onBlurEnabledChanged applies the window's own blur radii. When it is disabled, applyBlur blurs
 * the host activity's decor view instead, and detaching undoes that. blurEnabled is read when
 * applyBackground adds the blur flags, and the radii are read when the listener fires.
 */
package app.ui.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import java.util.function.Consumer;

import inject.AppComponent2;
import app.util2.BlurEffects;

import mark.viz.gp.R;

public class WindowBlur {

    public final Window window;
    public int blurRadius = 80;
    public int behindBlurRadius = 20;
    public boolean blurEnabled;
    public boolean blurApplied = false;
    public Drawable background;

    public WindowBlur(Window window) {
        this.window = window;
    }

    public static boolean isBlurSupported() {
        // Blur APIs were added only in Android 12 (API 31)
        return Build.VERSION.SDK_INT >= 31;
    }

    public void applyBackground() {
        if (!isBlurSupported()) return;
        Context context = window.getContext();
        int backdropId = ThemeUtils.resolveThemeResourceId(context, R.attr.attr001f);
        background = ResourceUtils.getDrawable(context, backdropId);
        // Without a backdrop drawable no listener is registered, which keeps background non-null
        // in the listener callbacks.
        if (background == null)
            return;
        window.setBackgroundDrawable(background);
        if (blurEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        registerBlurListener();
    }

    public final void registerBlurListener() {
        Consumer<Boolean> listener = this::onBlurEnabledChanged;
        window.getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The listener is added on each attach and removed on each detach, so it gets
                // updates only while the window is attached.
                window.getWindowManager().addCrossWindowBlurEnabledListener(listener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                window.getWindowManager().removeCrossWindowBlurEnabledListener(listener);
                if (blurApplied) {
                    setBlurApplied(WindowBlur.this, false);
                }
            }
        });
    }

    public final void onBlurEnabledChanged(boolean blurEnabled) {
        if (!blurEnabled) {
            // Cross-window blur is unavailable: fall back to blurring the activity's views
            if (this.blurEnabled) {
                applyBlur(true);
            }
            return;
        }
        int alpha = AppComponent2.getReaderSettings().isAnimating() ? 216 : 204;
        background.setAlpha(alpha);
        window.setDimAmount(0.2f);
        if (isBlurSupported()) {
            window.setBackgroundBlurRadius(blurRadius);
            if (this.blurEnabled) {
                // The blur-behind radius matters only when FLAG_BLUR_BEHIND was added, which
                // applyBackground does only when blurEnabled is true.
                window.getAttributes().setBlurBehindRadius(behindBlurRadius);
            }
            // Setting the attributes again is what makes the window apply the changed radius.
            window.setAttributes(window.getAttributes());
        }
    }

    public final void applyBlur(boolean enable) {
        if (!this.blurEnabled) return;
        if (enable) {
            blurApplied = true;
        }
        Context context = window.getContext();
        Activity activity = ViewUtils.findActivity(context);
        if (activity == null) return;
        // This local window belongs to the host activity and shadows the field; the dim amount
        // below still goes to this.window.
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        BlurEffects.setViewBlur(decorView, enable);
        int backgroundAlpha = enable ?
                (AppComponent2.getReaderSettings().isAnimating() ? 229 : 216) :
                255;
        background.setAlpha(backgroundAlpha);
        this.window.setDimAmount(enable ? 0.2f : 0.4f);
    }

    public static Window getWindow(WindowBlur windowBlur) {
        return windowBlur.window;
    }

    public static boolean isBlurApplied(WindowBlur windowBlur) {
        return windowBlur.blurApplied;
    }

    public static void setBlurApplied(WindowBlur windowBlur, boolean blurApplied) {
        windowBlur.applyBlur(blurApplied);
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    public void setBlurEnabled(boolean blurEnabled) {
        this.blurEnabled = blurEnabled;
    }

    public void setBehindBlurRadius(int behindBlurRadius) {
        this.behindBlurRadius = behindBlurRadius;
    }

}
