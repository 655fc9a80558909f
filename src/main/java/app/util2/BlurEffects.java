/*
 * Applies and removes the API 31 blur effects on windows and views, and reports whether the
 * background blur is active. Every method that changes blur first checks the SDK level and then
 * isBlurUnsupported, so switching off the reader setting's blur flag turns those calls into
 * no-ops. View blur always uses a fixed 30 px radius with mirrored edges. Window blur hands fixed
 * radii to WindowBlur and then has it apply the background.
 */
package app.util2;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import app.BackgroundProvider;
import inject.AppComponent2;
import app.browser.LayeredColorDrawable;
import app.ui.util2.WindowBlur;

public class BlurEffects {


    public static void applyWindowBlur(Window window, int blurMode) {
        // A blurMode of 0 does nothing. Any other value still sets the radii and applies the
        // background, but only 1 enables the blur. For example, 2 runs every step with
        // setBlurEnabled(false).
        if (window != null && blurMode != 0 && Build.VERSION.SDK_INT >= 31) {
            if (isBlurUnsupported())
                return;

            WindowBlur wb = new WindowBlur(window);
            boolean isEnabled = blurMode == 1;
            wb.setBlurEnabled(isEnabled);
            wb.setBehindBlurRadius(30);
            wb.setBlurRadius(80);
            wb.applyBackground();
        }
    }

    /**
     * Removes the blur effect from the given views.
     */
    public static void clearViewBlur(View... views) {
        // Because the setting is checked here too, views blurred earlier keep their effect through
        // this call once the reader setting is off.
        if (views != null && Build.VERSION.SDK_INT >= 31) {
            if (isBlurUnsupported())
                return;

            for (View view : views) {
                if (view != null) {
                    view.setRenderEffect(null);
                }
            }
        }
    }

    /**
     * Applies a blur effect to the given views.
     *
     * @return true if at least one view was blurred
     */
    public static boolean applyViewBlur(View... views) {
        if (views != null && Build.VERSION.SDK_INT >= 31) {
            if (isBlurUnsupported())
                return false;

            // Only non-null views are counted, so an empty array or one holding only nulls returns
            // false.
            int enabledCount = 0;
            for (View view : views) {
                if (view != null) {
                    enabledCount++;
                    // MIRROR samples reflected pixels past the view's edges, so the border blurs
                    // into copies of its own content instead of fading out.
                    view.setRenderEffect(RenderEffect.createBlurEffect(30f, 30f, Shader.TileMode.MIRROR));
                }
            }
            return enabledCount > 0;
        }
        return false;
    }

    public static boolean isBlurUnsupported() {
        // Repeating the SDK check keeps this correct when it is called directly from older
        // platforms. It is true when either the platform is below 31 or the user has turned blur
        // off.
        return Build.VERSION.SDK_INT < 31 || !AppComponent2.getReaderSettings().isBlurEnabled();
    }

    /**
     * Fast method for simple view blur.
     *
     * @param view - view to blur
     * @param isOn - true = enable blur, false = disable
     */
    public static void setViewBlur(View view, boolean isOn) {
        if (view != null && Build.VERSION.SDK_INT >= 31) {
            if (isBlurUnsupported())
                return;

            // Passing null removes any render effect on the view, including one that was not set
            // by this class.
            view.setRenderEffect(isOn ?
                    RenderEffect.createBlurEffect(30f, 30f, Shader.TileMode.MIRROR) : null);
        }
    }

    public static boolean isBackgroundBlurred() {
        // This is true only when the feature flag, the user setting and the drawable all agree. A
        // background that is null or of any other drawable type gives false, because instanceof
        // fails on both.
        if (FeatureFlags.backgroundBlur &&
                AppComponent2.getReaderSettings().isBackgroundBlurEnabled()) {
            Drawable bg = BackgroundProvider.getInstance().getBackground();
            if (bg instanceof LayeredColorDrawable) {
                return ((LayeredColorDrawable) bg).hasImageBackground();
            }
        }
        return false;
    }
}
