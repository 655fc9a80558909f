/*
 * Builds a browser page frame entirely in code: a RelativeLayout holds the page content, a
 * progress bar, a dimming scrim, an overlay frame, a list container, a button bar and a logo, and
 * an optional top-cropped wallpaper image can be placed behind them. A single LayeredColorDrawable
 * carries the background colours and image. It is registered with BackgroundProvider and moved
 * between the wallpaper view and the window when the wallpaper is toggled, and each move makes a
 * fresh copy that is registered again. showOverlay and hideOverlay fade the scrim, blur the
 * content and report whether anything changed.
 */
package app.browser;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import app.ui.util.ThemeUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import app.ui.util.ShapeBuilder;

import app.anchor.ViewAnchor;
import app.progress.ProgressAnimator;
import app.ui.theme.ThemeDrawables;
import app.util2.BlurEffects;
import app.tabs5.TopCropImageView;

import app.BackgroundProvider;

import inject.AppComponent2;

import timber.log.Timber;

import mark.viz.gp.R;

public class WallpaperOverlay extends FrameLayout {

    public FrameLayout contentFrame;
    public ProgressBar progressBar;
    public View scrimView;
    public ProgressAnimator progressController;
    public FrameLayout overlayFrame;
    public LinearLayout listContainer;
    public LinearLayout buttonBar;
    public ImageView backgroundImage;
    public ImageView logoImage;
    public RelativeLayout rootLayout;
    /**
     * Reassigned to a copy in setWallpaperEnabled; every copy is registered with
     * BackgroundProvider before it is shown.
     */
    public LayeredColorDrawable backgroundManager = new LayeredColorDrawable();

    /**
     * All child views exist once the constructor returns, so the setters can be called right after
     * construction.
     */
    public WallpaperOverlay(Context context) {
        super(context);
        initViews();
    }

    private void hideScrim() {
        scrimView.setVisibility(View.GONE);
    }

    /**
     * The bar is determinate over 0 to 100 and starts hidden; later updates go through
     * ProgressAnimator.
     */
    private void styleProgress(ProgressBar progressBar) {
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgressDrawable(ThemeDrawables.createTrackDrawable(getContext()));
    }

    private void showScrim() {
        scrimView.setVisibility(View.VISIBLE);
    }

    public boolean hasWallpaperImage() {
        return backgroundManager.hasImageBackground();
    }

    /**
     * Returns false when the scrim is already GONE, so callers know whether anything was hidden. A
     * second call during the fade-out runs again, because the scrim stays VISIBLE until the end
     * action.
     */
    public boolean hideOverlay() {
        if (scrimView.getVisibility() == View.GONE) {
            return false;
        }
        // Lets the content take focus again after showOverlay had changed its focusability.
        contentFrame.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        ViewCompat.animate(scrimView)
                .alpha(0)
                .setDuration(getResources().getInteger(R.integer.integer0003))
                .withEndAction(this::hideScrim)
                .start();
        BlurEffects.clearViewBlur(contentFrame, backgroundImage);
        return true;
    }

    public final void initViews() {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the root fills this frame.
        rootLayout = new ViewAnchor<>(new RelativeLayout(getContext()), new FrameLayout.LayoutParams(-1, -1)).getView();

        contentFrame = new ViewAnchor<>(new FrameLayout(getContext()), new RelativeLayout.LayoutParams(-1, -1))
                .setId(R.id.id0055)
                .setRules(32, R.id.id00e6)
                .setRules(64, R.id.id00bd)
                .setEnabled(true)
                .getView();

        progressBar = new ViewAnchor<>(new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal), new RelativeLayout.LayoutParams(-1, -2))
                .setHeightUnit(1, 3)
                .setRules(32, R.id.id00e6)
                .setEnabled(true)
                .setBackgroundColor(0)
                .apply(this::styleProgress)
                .getView();

        Drawable scrimBackground = new ShapeBuilder()
                .setColor(ResourceUtils.getColor(getContext(), R.color.color0026))
                .setFocusedColor(0x70808080)
                .build();

        scrimView = new ViewAnchor<>(new View(getContext()), new RelativeLayout.LayoutParams(-1, -1))
                .setId(R.id.id00e7)
                .setRules(144, R.id.id0055)
                .setContentDescriptionRes(R.string.str0190)
                .setBackgroundDrawable(scrimBackground)
                .apply(view -> {
                    view.setAlpha(0);
                    view.setVisibility(View.GONE);
                })
                .getView();

        overlayFrame = new ViewAnchor<>(new FrameLayout(getContext()), new RelativeLayout.LayoutParams(-1, -1))
                .setId(R.id.id004e)
                .setRules(32, R.id.id00e6)
                .setRules(64, R.id.id00bd)
                .getView();

        listContainer = new ViewAnchor<>(new LinearLayout(getContext()), new RelativeLayout.LayoutParams(-1, -2))
                .setId(R.id.id00e6)
                .apply(view -> view.setOrientation(LinearLayout.VERTICAL))
                .getView();

        buttonBar = new ViewAnchor<>(new LinearLayout(getContext()), new RelativeLayout.LayoutParams(-1, -2))
                .setId(R.id.id00bd)
                .setCenter(128)
                .setBackgroundColor(ThemeUtils.resolveThemeData(getContext(), R.attr.attr001c))
                .apply(view -> view.setOrientation(LinearLayout.VERTICAL))
                .getView();

        logoImage = new ViewAnchor<>(new ImageView(getContext()), new RelativeLayout.LayoutParams(-2, -2))
                .setWidth(ResourceUtils.getDimen(getContext(), R.dimen.dimen002d))
                .setHeight(ResourceUtils.getDimen(getContext(), R.dimen.dimen002f))
                .setMargins(1, 20)
                .setContentDescriptionRes(R.string.str02db)
                .setCenter(144)
                .setMargins(0, ResourceUtils.getDimen(getContext(), R.dimen.dimen002e))
                .setImageResource(R.drawable.draw00ab)
                .apply(this::styleLogo)
                .getView();

        // Children are added in drawing order, so the scrim covers the content and the progress
        // bar, while the overlay frame, list container, button bar and logo stay above it.
        rootLayout.addView(contentFrame);
        rootLayout.addView(progressBar);
        rootLayout.addView(scrimView);
        rootLayout.addView(overlayFrame);
        rootLayout.addView(listContainer);
        rootLayout.addView(buttonBar);
        rootLayout.addView(logoImage);

        addView(rootLayout);

        // Created after the bar is styled. The initial drawable is registered here, and later
        // copies are registered in setWallpaperEnabled.
        progressController = new ProgressAnimator(progressBar);
        BackgroundProvider.getInstance().register(backgroundManager);
    }

    /**
     * INVISIBLE hides the logo but keeps its space in the layout. Elevation is applied only on API
     * 21 and later, where setElevation exists.
     */
    private void styleLogo(ImageView logo) {
        logo.setVisibility(View.INVISIBLE);
        ViewUtils.tintAll(-1, logo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logo.setElevation(ViewUtils.dpToPx(getContext(), 12));
        }
    }

    public void setBackgroundColors(int topLeft, int topLeftMiddle, int topRightMiddle, int topRight) {
        backgroundManager.setInsets(topLeft, topLeftMiddle, topRightMiddle, topRight);
    }

    /**
     * The accent colour is always stored, but the window is repainted only when skipWindow is
     * false and a wallpaper image view exists. A colour of 0 falls back to the homepage background
     * setting, and a setting of -1 falls back to the theme primary colour. For example, 0 with a
     * setting of -1 paints the primary colour.
     */
    public void setWindowBackgroundColor(int color, boolean skipWindow) {
        backgroundManager.setAccentColor(color);
        if (skipWindow || backgroundImage == null) {
            return;
        }
        Window window = ViewUtils.getWindowOf(getContext());
        if (window == null) {
            return;
        }
        int backgroundColor = color;
        if (backgroundColor == 0) {
            backgroundColor = AppComponent2.getReaderSettings().getHomepageBackgroundColor();
            if (backgroundColor == -1) {
                backgroundColor = ThemeDrawables.getPrimaryColor(getContext());
            }
        }
        window.setBackgroundDrawable(new ColorDrawable(backgroundColor));
    }

    /**
     * Returns false if the scrim is already visible, which includes a fade-out still in progress.
     */
    public boolean showOverlay() {
        if (scrimView.getVisibility() == View.VISIBLE) {
            return false;
        }
        contentFrame.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS | ViewGroup.FOCUS_AFTER_DESCENDANTS);
        contentFrame.clearFocus();
        // The scrim fades to half opacity when the blur was applied and to full opacity otherwise;
        // withStartAction makes it visible before the fade begins.
        float startAlpha = 1;
        if (BlurEffects.applyViewBlur(contentFrame, backgroundImage)) {
            startAlpha = 0.5f;
        }
        ViewCompat.animate(scrimView)
                .alpha(startAlpha)
                .setDuration(getResources().getInteger(R.integer.integer0003))
                .withStartAction(this::showScrim)
                .start();
        return true;
    }

    /**
     * Enabling inserts the image view at index 0, behind the root layout, only once, and moves the
     * drawable into it unless it is already there. Disabling removes that view and moves the
     * drawable onto the window's decor background. The identity checks keep repeated calls from
     * copying and re-registering the drawable.
     */
    public void setWallpaperEnabled(boolean enabled) {
        if (enabled) {
            if (backgroundImage == null) {
                backgroundImage = new TopCropImageView(getContext());
                backgroundImage.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                addView(backgroundImage, 0);
            }
            if (backgroundManager != backgroundImage.getDrawable()) {
                // backgroundImage is already set at this point, so the window receives the current
                // accent colour before the drawable moves.
                setWindowBackgroundColor(backgroundManager.getAccentColor(), false);
                backgroundManager = backgroundManager.copyWithColor(ThemeDrawables.getPrimaryColor(getContext()));
                BackgroundProvider.getInstance().register(backgroundManager);
                backgroundImage.setImageDrawable(backgroundManager);
                Timber.d("set view background");
            }
        } else {
            if (backgroundImage != null) {
                // The view's background is cleared and the view detached before the field is
                // nulled, so later disabling calls skip this branch.
                ViewUtils.setBackground(backgroundImage, null);
                ViewGroup parent = (ViewGroup) backgroundImage.getParent();
                if (parent != null) {
                    parent.removeView(backgroundImage);
                }
                backgroundImage = null;
            }
            Window window = ViewUtils.getWindowOf(getContext());
            // Without a window, the drawable stays where it was.
            if (window == null) {
                return;
            }
            if (backgroundManager != window.getDecorView().getBackground()) {
                backgroundManager = backgroundManager.copyWithColor(ThemeDrawables.getPrimaryColor(getContext()));
                BackgroundProvider.getInstance().register(backgroundManager);
                window.setBackgroundDrawable(backgroundManager);
                Timber.d("set window background");
            }
        }
    }

    public void setBlurEnabled(boolean enabled) {
        BlurEffects.setViewBlur(this, enabled);
    }

    public void setNightModeEnabled(boolean enabled) {
        progressBar.setProgressDrawable(ThemeDrawables.createTrackDrawable(getContext()));
        // Night mode dims the page by the darkness set in the night mode settings.
        contentFrame.setForeground(enabled ? new ColorDrawable(android.graphics.Color.argb(AppComponent2.getReaderSettings().getFontSize(), 0, 0, 0)) : null);
    }

    /**
     * Forwarded to the ProgressAnimator built around the progress bar.
     */
    public void setProgress(int progress) {
        progressController.setProgress2(progress);
    }

    /**
     * A TopCropImageView recomputes its crop matrix so the new image is fitted at once; without a
     * wallpaper view, the image is still stored on the shared drawable.
     */
    public void setWindowBackgroundImage(Drawable drawable) {
        backgroundManager.setContentDrawable(drawable);
        if (backgroundImage instanceof TopCropImageView) {
            ((TopCropImageView) backgroundImage).refreshMatrix();
        }
    }

    /**
     * Stored on the shared drawable, so it applies wherever that drawable is currently shown.
     */
    public void setWindowFilterColor(int color) {
        backgroundManager.setContentColor(color);
    }
}
