/*
 * Controls how an Activity window shows its system bars and how content is padded around them, at
 * every platform level. Most methods get the Window from a Context through getWindowFromContext,
 * then branch on the SDK level: API 30+ uses WindowInsetsController, and older levels use window
 * flags and system UI visibility bits. setFullScreen stores the requested state as a tag on the
 * decor view, and on API 30+ isFullScreen and shouldApplyInsets read that tag before anything
 * else. applyPaddingToViews installs an insets listener that pads the root view and an optional
 * top bar and bottom bar. cornerRadii is static state filled by updateRoundedCorners.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;

import app.ui.util.ViewUtils;
import app.progress.TopBar;
import app.progress.TabBar;

import java.util.List;

import mark.viz.gp.R;

public class SystemBarUtils {

    /**
     * API 29 or higher. Any branch taken at API 30+ therefore always sees this as true.
     */
    public static boolean isAtLeastQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    public static boolean isFullScreen(Context context) {
        Window window = getWindowFromContext(context);

        return isFullScreen(window);
    }

    public static boolean isFullScreen(View view) {
        if (null == view) {
            return false;
        }

        // At API 30+ the tag written by setFullScreen decides; 1 means fullscreen. With no tag,
        // the check falls through to the Window overload via the view's Context. Between API 16
        // and 29, the fullscreen system UI bit on the root view decides.
        if (Build.VERSION.SDK_INT >= 30) {
            View decorView = view.getRootView();
            Object object = decorView.getTag(R.id.id00a2);
            if (object instanceof Integer) {
                return (Integer) object == 1;
            }
        } else if (Build.VERSION.SDK_INT >= 16) {
            View decorView = view.getRootView();
            return (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        return isFullScreen(view.getContext());
    }

    public static boolean isFullScreen(Window window) {
        if (null == window) {
            return false;
        }

        View decorView = window.getDecorView();
        // Order at API 30+: the stored tag, then whether the status bars are visible in the root
        // insets, then the same visibility-bit check used from API 16. Below API 16, only the
        // window's FLAG_FULLSCREEN is left to check.
        if (Build.VERSION.SDK_INT >= 30) {
            Object object = decorView.getTag(R.id.id00a2);
            if (object instanceof Integer) {
                return (Integer) object == 1;
            }

            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            if (null != insets) {
                return !insets.isVisible(WindowInsets.Type.statusBars());
            }
        }

        if (Build.VERSION.SDK_INT >= 16) {
            return (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
    }

    public static void setFullScreen(Window window, boolean isFullScreen) {
        if (null == window) {
            return;
        }
        View decorView = window.getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            // The tag is written before anything else, so isFullScreen reports the requested state
            // even if the controller is null and the legacy path runs.
            decorView.setTag(R.id.id00a2, isFullScreen ? 1 : 0);

            // setDecorFitsSystemWindows has deprecated
            if (Build.VERSION.SDK_INT < 35) {
                // false lets the content draw behind the system bars
                window.setDecorFitsSystemWindows(!isAtLeastQ && !isFullScreen);
            }

            WindowInsetsController controller = window.getInsetsController();
            if (null != controller) {
                if (isFullScreen) {
                    // While hidden, the bars can be swiped back in briefly. On leaving fullscreen,
                    // the default behavior is restored only from API 31.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsets.Type.systemBars());
                } else {
                    if (Build.VERSION.SDK_INT >= 31) {
                        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
                    }
                    controller.show(WindowInsets.Type.systemBars());
                }
                // When a controller exists, the legacy flag path is skipped. Without one, control
                // falls through to it, even on API 30+.
                return;
            }
        }

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (isFullScreen) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        window.setAttributes(layoutParams);

        if (Build.VERSION.SDK_INT >= 19) {
            int mask = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // On Q+ when leaving fullscreen, only the hide bits are cleared. The layout-fullscreen
            // and layout-hide-navigation bits stay set, so the content keeps drawing behind the
            // bars.
            if (!isFullScreen && isAtLeastQ) {
                mask = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            if (isFullScreen) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | mask);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~mask);
            }
        } else if (Build.VERSION.SDK_INT >= 16) {
            int mask = View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (isFullScreen) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | mask);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~mask);
            }
        }
    }

    /**
     * Takes a snapshot that setSystemBarColors can restore: [status color, navigation color,
     * appearance]. Below API 21, or with no window, the result is empty. At API 30+ with no
     * controller, the third entry stays 0.
     */
    public static int[] getSystemBarColors(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return new int[0];
        }

        Window window = getWindowFromContext(context);
        if (null == window) {
            return new int[0];
        }

        int[] result = new int[3];
        result[0] = window.getStatusBarColor();
        result[1] = window.getNavigationBarColor();

        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (null != controller) {
                result[2] = controller.getSystemBarsAppearance();
            }
        } else {
            // Below API 30, the third entry is the whole system UI visibility word, not only the
            // appearance bits.
            result[2] = window.getDecorView().getSystemUiVisibility();
        }
        return result;
    }

    public static void setSystemBarColors(Context context,
                                          int[] colors) {
        // Each entry is applied only if the array is long enough. A one-element array sets just
        // the status bar color.
        if (Build.VERSION.SDK_INT < 21 || null == colors || (colors.length == 0)) {
            return;
        }

        Window window = getWindowFromContext(context);
        if (null == window) {
            return;
        }

        final int size = colors.length;
        if (size >= 1) {
            window.setStatusBarColor(colors[0]);
        }
        if (size >= 2) {
            window.setNavigationBarColor(colors[1]);
            if (Build.VERSION.SDK_INT >= 28) {
                window.setNavigationBarDividerColor(colors[1]);
            }
        }
        if (size >= 3) {
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController controller = window.getInsetsController();
                if (null != controller) {
                    // At API 30+, only the light status and light navigation bits of colors[2] are
                    // applied. Below that, colors[2] replaces the whole visibility word.
                    controller.setSystemBarsAppearance(colors[2],
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(colors[2]);
            }
        }
    }

    public static void applyStatusBarPadding(View rootView) {
        if (Build.VERSION.SDK_INT < 21 || null == rootView) {
            return;
        }

        // Uses the TopBar and TabBar views found under the root; either may be absent, which
        // leaves it null.
        View topBar = ViewUtils.findViewOfType(rootView, TopBar.class);
        View tabBar = ViewUtils.findViewOfType(rootView, TabBar.class);
        applyPaddingToViews(rootView, topBar, tabBar);
    }

    public static void applyPaddingToViews(View rootView, View topBar,
                                           View tabBar) {
        if (Build.VERSION.SDK_INT < 21 || null == rootView) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            // not full screen
            if (!shouldApplyInsets(insets, view)) {
                applyPaddingForInsets(insets, true, view, topBar, tabBar);
                return insets;
            }

            Insets insets1 = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
            // Fullscreen with no system bar or cutout insets: all padding is cleared.
            if (Insets.NONE.equals(insets1)) {
                applyPaddingForInsets(insets, false, view, topBar, tabBar);
                return insets;
            }

            // The orientation comes from the system Resources configuration, not from the view's
            // own resources.
            boolean isLandscapeMode = Resources.getSystem().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
            // landscape: pad only the left and right sides
            if (isLandscapeMode) {
                view.setPadding(insets1.left, 0, insets1.right, 0);
                clearPadding(topBar, tabBar);
                return insets;
            }

            // portrait screen
            if ((null == topBar) && (null == tabBar)) {
                Insets insets2 = insets.getInsets(WindowInsetsCompat.Type.ime());
                // Bottom padding is dropped while the ime inset is non-zero, so that inset is
                // not padded twice.
                view.setPadding(0, insets1.top, 0, (insets2.bottom > 0) ? 0 : insets1.bottom);

                return insets;
            }

            // Without cutout data or a measured size, the listener returns and leaves all padding
            // as it was.
            DisplayCutoutCompat safeInset = insets.getDisplayCutout();
            int viewWidth = view.getMeasuredWidth();
            int viewHeight = view.getMeasuredHeight();
            if ((null == safeInset) || (viewWidth <= 0) || (viewHeight <= 0)) {
                return insets;
            }

            Insets insets2 = insets.getInsets(WindowInsetsCompat.Type.ime());
            List<Rect> safeRects = safeInset.getBoundingRects();
            int[] topPadding = {0, 0},
                    bottomPadding = {0, 0};
            // The edge band is 16dp, and a rect counts as starting or ending at a side within
            // twice that. Example: width 1080 at 3x density gives a band of 48px. Rect
            // (0,0,120,80) sets start padding to 120. Rect (1000,0,1080,80) reaches 1080 ≥ 984, so
            // it sets end padding to 1080−1000=80. A centred cutout matches neither side and adds
            // no padding.
            int fullHeight = ViewUtils.dpToPx(view.getContext(), 16.0F);
            for (Rect rect : safeRects) {
                // top bar
                if (rect.top <= fullHeight) {
                    // from start
                    if (rect.left < (fullHeight << 1)) {
                        topPadding[0] = Math.max(topPadding[0], rect.right);
                    }
                    // from end
                    else if (rect.right >= (viewWidth - (fullHeight << 1))) {
                        topPadding[1] = Math.max(topPadding[1], (viewWidth - rect.left));
                    }
                }

                // bottom edge, only while the bottom inset is empty
                else if ((insets2.bottom <= 0) && rect.bottom >= (viewHeight - fullHeight)) {
                    // from start
                    if (rect.left < (fullHeight << 1)) {
                        bottomPadding[0] = Math.max(bottomPadding[0], rect.right);
                    }
                    // from end
                    else if (rect.right >= (viewWidth - (fullHeight << 1))) {
                        bottomPadding[1] = Math.max(bottomPadding[1], (viewWidth - rect.left));
                    }
                }
            }
            // The cutout padding goes to the bars horizontally, and the root is set to zero
            // padding.
            if (null != topBar) {
                topBar.setPadding(topPadding[0], 0, topPadding[1], 0);
            }
            if (null != tabBar) {
                tabBar.setPadding(bottomPadding[0], 0, bottomPadding[1], 0);
            }
            view.setPadding(0, 0, 0, 0);
            return insets;
        });
    }


    public static boolean setLightStatusBar(Context context, boolean isLight) {
        if (Build.VERSION.SDK_INT < 23) {
            // Below API 23, or with no window, nothing is changed. The result is then !isLight, so
            // a request for light styling reports false. Once the styling is applied, the result
            // is true.
            return !isLight;
        }

        Window window = getWindowFromContext(context);
        if (null == window) {
            return !isLight;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            // Only the light-status bit is changed in the mask, so the navigation appearance is
            // left as it is.
            WindowInsetsController controller = getWindowFromContext(context).getInsetsController();
            if (null != controller) {
                controller.setSystemBarsAppearance(isLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                return true;
            }
        }
        // Also reached at API 30+ when the controller is null.
        int mask = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        View decorView = window.getDecorView();
        if (isLight) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | mask);
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~mask);
        }
        return true;
    }

    public static boolean setLightNavigationBar(Context context, boolean isLight) {
        // Same contract as setLightStatusBar, but light navigation styling needs API 26.
        if (Build.VERSION.SDK_INT < 26) {
            return !isLight;
        }

        Window window = getWindowFromContext(context);
        if (null == window) {
            return !isLight;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindowFromContext(context).getInsetsController();
            if (null != controller) {
                controller.setSystemBarsAppearance(isLight ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                return true;
            }
        }
        int mask = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        View decorView = window.getDecorView();
        if (isLight) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | mask);
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~mask);
        }
        return true;
    }

    public static void setStatusBarColor(Context context, int color) {
        // Returns at API 21 as well, so below the Q guard this path only runs on API 22 through
        // 28.
        if (Build.VERSION.SDK_INT <= 21) {
            return;
        }
        Window window = getWindowFromContext(context);
        if (null == window) {
            return;
        }
        boolean isLight = ViewUtils.isLightColor(color);
        setLightStatusBar(context, isLight);
        // On Q+ only the icon appearance changes; the bar color itself is not set here.
        if (isAtLeastQ) {
            return;
        }

        if (isLight) {
            // Only API 22 gets here. setLightStatusBar cannot switch the icons there, so a light
            // color is first passed through ViewUtils.blendColors with opaque black at 0.2.
            if (Build.VERSION.SDK_INT < 23) {
                color = ViewUtils.blendColors(color, 0xFF000000, 0.2f);
            }
        }
        window.setStatusBarColor(color);
    }

    public static void setNavigationBarColor(Context context, int color) {
        if (Build.VERSION.SDK_INT <= 21) {
            return;
        }
        Window window = getWindowFromContext(context);
        if (null == window) {
            return;
        }

        boolean isLight = ViewUtils.isLightColor(color);
        setLightNavigationBar(context, isLight);

        if (isAtLeastQ) {
            return;
        }

        if (isLight) {
            // Reached on API 22 through 25, where light navigation styling is not available. The
            // divider below matches the bar color from API 28.
            if (Build.VERSION.SDK_INT < 26) {
                color = ViewUtils.blendColors(color, 0xFF000000, 0.2f);
            }
        }
        window.setNavigationBarColor(color);
        if (Build.VERSION.SDK_INT >= 28) {
            window.setNavigationBarDividerColor(color);
        }
    }

    public static Window getWindowFromContext(Context context) {
        if (null == context) {
            return null;
        }
        // Resolves the Activity through ViewUtils.findActivity. It returns null for a null Context
        // or when no Activity is found.
        final Activity activity = ViewUtils.findActivity(context);
        if (null == activity) {
            return null;
        }
        return activity.getWindow();
    }

    /**
     * Returns true when content should extend under the bars, i.e. fullscreen. The tag set by
     * setFullScreen wins; otherwise status-bar visibility from the insets decides, then the window
     * state.
     */
    public static boolean shouldApplyInsets(WindowInsetsCompat rootInsets,
                                            View view) {
        if (Build.VERSION.SDK_INT >= 30 && (null != view)) {
            View decorView = view.getRootView();
            Object object = decorView.getTag(R.id.id00a2);
            if (object instanceof Integer) {
                return (Integer) object == 1;
            }
        }

        if (Build.VERSION.SDK_INT >= 30) {
            if (null != rootInsets) {
                return !rootInsets.isVisible(WindowInsetsCompat.Type.statusBars());
            }
        }

        // Below API 30, or with no insets, the result comes from isFullScreen(view), which returns
        // false for a null view.
        return isFullScreen(view);
    }

    public static void applyPaddingForInsets(WindowInsetsCompat insets, boolean applyPadding,
                                             View view,
                                             View topBarInsetsView,
                                             View bottomBarInsetsView) {
        // Does nothing below Q. With applyPadding false, it clears padding on the root and on both
        // bars.
        if (!isAtLeastQ || (null == insets) || (null == view)) {
            return;
        }
        if (!applyPadding) {
            clearPadding(topBarInsetsView, bottomBarInsetsView, view);
            return;
        }

        // Insets are read ignoring visibility, so the padding stays the same when the bars are
        // hidden or shown.
        Insets bar = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout());

        int topInset = bar.top;
        // A bar view takes its inset and the root's matching side becomes 0. Example: top 80 and
        // bottom 120 with both bars present gives the top bar 80, the bottom bar 120, and the root
        // only left and right padding.
        if (null != topBarInsetsView) {
            topBarInsetsView.setPadding(0, topInset, 0, 0);
            topInset = 0;
        }

        int bottomInset = bar.bottom;
        if (null != bottomBarInsetsView) {
            bottomBarInsetsView.setPadding(0, 0, 0, bottomInset);
            bottomInset = 0;
        }

        view.setPadding(bar.left, topInset, bar.right, bottomInset);
    }

    public static void clearPadding(View... views) {
        for (View v : views) {
            // Null entries are skipped, so absent bars can be passed straight through.
            if (null == v) {
                continue;
            }
            v.setPadding(0, 0, 0, 0);
        }
    }

    public static void enableEdgeToEdge(Context context) {
        // Acts only on API 29 through 34. API 35 and later return at the next check without
        // touching the window.
        if (!isAtLeastQ) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 35) {
            return;
        }
        Window window = getWindowFromContext(context);
        if (null == window) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else if (Build.VERSION.SDK_INT >= 21) {
            // This branch runs only on API 29. It replaces the whole visibility word, dropping any
            // other bits, and makes both bars transparent.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Radii in pixels, ordered top-left, top-right, bottom-right, bottom-left. Shared static state
     * that updateRoundedCorners writes.
     */
    public static final int[] cornerRadii = new int[]{0, 0, 0, 0};

    public static void updateRoundedCorners(WindowInsetsCompat rootInsets) {
        WindowInsets insets = null;
        if (null != rootInsets) {
            insets = rootInsets.toWindowInsets();
        }
        // Below API 31, or with no insets, nothing changes. A corner the insets do not report
        // keeps its previous value, which starts at 0.
        if (Build.VERSION.SDK_INT < 31 || (null == insets)) {
            return;
        }
        RoundedCorner leftTop = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        if (null != leftTop) {
            cornerRadii[0] = leftTop.getRadius();
        }

        leftTop = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
        if (null != leftTop) {
            cornerRadii[1] = leftTop.getRadius();
        }

        leftTop = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
        if (null != leftTop) {
            cornerRadii[2] = leftTop.getRadius();
        }

        leftTop = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
        if (null != leftTop) {
            cornerRadii[3] = leftTop.getRadius();
        }
    }

}
