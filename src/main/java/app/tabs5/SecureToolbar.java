/*
 * Builds a horizontal toolbar of a shield button, a stretching title, an incognito button hidden
 * at start and a tab button, and keeps their icons in step with a few mode flags. All four views
 * forward clicks and long clicks to listeners set later. setSecureConnection picks the shield icon
 * from secureMode and incognitoEnabled. setModes, setIncognitoModeEnabled and setAutoHide(false)
 * invert secureMode before calling it with the old value, so its same-state check does not skip
 * the redraw. setAutoHide(true) swaps in a temporary icon with a pulse and schedules its own end
 * after 3 s. Any later setSecureConnection that gets past its check cancels that timer and pulse.
 */
package app.tabs5;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.cache.PerViewClickListener;
import app.ui.util.ThemeUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import app.anchor.ViewAnchor;

import java.lang.ref.WeakReference;

import timber.log.Timber;
import app.theme.ThemeDrawables;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class SecureToolbar extends LinearLayout {

    /**
     * Ids created once at class load and shared by every instance; setTint finds the icon buttons
     * through them.
     */
    public static final int shieldId = ViewUtils.loadContainerId();
    public static final int incognitoId = ViewUtils.loadContainerId();
    public static final int tabId = ViewUtils.loadContainerId();
    public static final int titleId = ViewUtils.loadContainerId();
    public ImageView shieldButton;
    public ImageView incognitoButton;
    public ImageView tabButton;
    public TextView titleView;

    /**
     * These flags mirror what the icons show, so setters can return early when nothing changes.
     */
    public boolean secureMode;
    public boolean incognitoEnabled;
    public boolean autoHideActive;
    public boolean tabSelected;
    public boolean alternateTab;
    public OnClickListener itemClickListener;
    public OnLongClickListener itemLongClickListener;

    /**
     * Pending 3 s auto-hide timeout posted on shieldButton, or null when none is scheduled.
     */
    public Runnable hideRunnable = null;
    /**
     * Held weakly; cancelAnimator treats a cleared reference as nothing to cancel.
     */
    public WeakReference<ValueAnimator> animatorRef = null;

    public SecureToolbar(Context context) {
        this(context, null);
    }

    public SecureToolbar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SecureToolbar(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        initViews();
    }

    public final void initViews() {
        this.setOrientation(HORIZONTAL);

        // Both wrappers read the listener fields when an event arrives, so the item listeners can
        // be set after construction or replaced later.
        OnClickListener clickListener = new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(v);
                }
            }
        };
        OnLongClickListener longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (itemLongClickListener != null) {
                    return itemLongClickListener.onLongClick(view);
                }
                // With no listener the long click is not consumed.
                return false;
            }
        };

        // add security button
        shieldButton = createIconButton(shieldId, R.drawable.draw008a, R.string.str02ed, R.string.str0373, clickListener, longClickListener);

        // incoginto button
        incognitoButton = createIconButton(incognitoId, R.drawable.draw007c, R.string.str02a1, R.string.str0371, clickListener, longClickListener);
        // Starts GONE; animateIncognitoButton brings it in or out.
        incognitoButton.setVisibility(GONE);

        // add tab button
        tabButton = createIconButton(tabId, R.drawable.draw0079, R.string.str0251, R.string.str0370, clickListener, longClickListener);

        // center area for setting page title
        titleView = createTitleView(clickListener, longClickListener);

        // The title sits between the shield and the right-hand buttons and takes the spare width.
        this.addView(shieldButton);
        this.addView(titleView);
        this.addView(incognitoButton);
        this.addView(tabButton);
    }

    public boolean isTabSelected() {
        return tabSelected;
    }

    public boolean isAutoHideActive() {
        return autoHideActive;
    }

    public boolean isAlternateTab() {
        return alternateTab;
    }

    public void setModes(boolean isSecure, boolean isIncognito) {
        // When not secure the icon is the same whatever the incognito flag, so only the flag is
        // stored; e.g. secureMode false and setModes(false, true) just sets incognitoEnabled.
        if (secureMode == isSecure && (!isSecure || incognitoEnabled == isIncognito)) {
            incognitoEnabled = isIncognito;
            return;
        }
        incognitoEnabled = isIncognito;
        // store the opposite state first so setSecureConnection does not skip the update
        setSecureConnection(!(secureMode = !isSecure));
    }

    public void setOnItemClickListener(OnClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setSecureConnection(boolean secureMode) {
        // While auto-hide is active the call always proceeds, so it ends auto-hide even with an
        // unchanged value.
        if (!autoHideActive && this.secureMode == secureMode) {
            return;
        }
        this.autoHideActive = false;
        this.secureMode = secureMode;
        this.shieldButton.setContentDescription(this.getContext().getString(R.string.str02ed));
        Timber.d("update sheild icon");
        // Three icons: secure with incognito, secure alone, and not secure.
        if (incognitoEnabled && this.secureMode) {
            shieldButton.setImageDrawable(ThemeDrawables.getIcon(this.getContext(), R.drawable.draw0059, R.string.str033b));
        } else if (this.secureMode) {
            shieldButton.setImageDrawable(ThemeDrawables.getIcon(this.getContext(), R.drawable.draw0061, R.string.str033c));
        } else {
            shieldButton.setImageDrawable(ThemeDrawables.getIcon(this.getContext(), R.drawable.draw008a, R.string.str0373));
        }
        // Stops a pending auto-hide: cancels the pulse, removes the posted timeout and clears the
        // field.
        if (this.hideRunnable != null) {
            this.cancelAnimator();
            this.shieldButton.removeCallbacks(this.hideRunnable);
            this.hideRunnable = null;
        }
    }

    public void setAutoHide(boolean enabled) {
        // Disabling when auto-hide is not active does nothing.
        if (!enabled && !this.autoHideActive) {
            return;
        }
        this.autoHideActive = enabled;
        if (!enabled) {
            // flip the stored state and pass the previous one so the shield icon gets refreshed
            this.setSecureConnection(!(this.secureMode = !this.secureMode));
            return;
        }
        shieldButton.setContentDescription(this.getContext().getString(R.string.str02e4));
        shieldButton.setImageDrawable(ThemeDrawables.getIcon(this.getContext(), R.drawable.draw0077, R.string.str036f));
        // Re-enabling restarts the 3 s countdown instead of stacking a second timeout.
        if (this.hideRunnable != null) {
            this.shieldButton.removeCallbacks(this.hideRunnable);
        }
        this.hideRunnable = () -> {
            onAutoHideTimeout();
        };
        this.shieldButton.postDelayed(this.hideRunnable, 3000L);
        this.startPulseAnimation();
    }

    private void onAutoHideTimeout() {
        setAutoHide(false);
    }

    /**
     * Selected wins over alternate; neither restores the default icon.
     */
    public void updateTabIcon(boolean selected, boolean alternate) {
        if (selected == this.tabSelected && alternate == this.alternateTab) {
            return;
        }
        this.tabSelected = selected;
        this.alternateTab = alternate;
        if (selected) {
            this.tabButton.setImageDrawable(ThemeDrawables.getIcon(this.getContext(), R.drawable.draw002a, R.string.str032b));
            this.tabButton.setContentDescription(this.getContext().getString(R.string.str0251));
        } else if (alternate) {
            this.tabButton.setImageDrawable(ThemeDrawables.getIcon(this.getContext(), R.drawable.draw0086, R.string.str0372));
            this.tabButton.setContentDescription(this.getContext().getString(R.string.str02b4));
        } else {
            tabButton.setImageDrawable(ThemeDrawables.getIcon(this.getContext(), R.drawable.draw0079, R.string.str0370));
            tabButton.setContentDescription(this.getContext().getString(R.string.str0251));
        }
    }

    public void setIncognitoModeEnabled(boolean enabled) {
        if (enabled == this.incognitoEnabled) {
            return;
        }
        this.incognitoEnabled = enabled;
        // The same flip as in setAutoHide, forcing the shield icon to be redrawn for the new
        // incognito flag.
        this.setSecureConnection(!(this.secureMode = !this.secureMode));
    }

    public void setTitle(String title) {
        // Skips setText when the shown text already equals title.
        if (titleView.getText() == null || titleView.getText().equals(title)) {
            return;
        }
        this.titleView.setText(title);
    }

    public final ImageView createIconButton(int id, int iconRes, int descriptionRes, int labelRes, OnClickListener onClickListener, OnLongClickListener onLongClickListener) {
        // Width from a dimension resource, full height, then styleIconButton adds the icon,
        // listeners and tint.
        return new ViewAnchor<>(new ImageView(this.getContext()), new LinearLayout.LayoutParams(ResourceUtils.getDimen(this.getContext(), R.dimen.dimen0054), -1)).setId(id).setContentDescriptionRes(descriptionRes).setPaddingHorizontal(ResourceUtils.getDimen(this.getContext(), R.dimen.dimen0053)).setBackgroundRes(R.drawable.draw0010).apply((imageView) -> this.styleIconButton(iconRes, labelRes, onClickListener, onLongClickListener, imageView)).getView();
    }

    private void styleIconButton(int iconRes, int labelRes, OnClickListener onClickListener, OnLongClickListener onLongClickListener, ImageView imageView) {
        imageView.setImageDrawable(ThemeDrawables.getIcon(getContext(), iconRes, labelRes));
        imageView.setOnClickListener(onClickListener);
        imageView.setOnLongClickListener(onLongClickListener);
        ViewStyles.tintImageAccent(imageView);
    }

    public final TextView createTitleView(OnClickListener onClickListener, OnLongClickListener onLongClickListener) {
        // Width 0 with weight 1 makes the title take the space left by the icon buttons.
        return new ViewAnchor<>(new TextView(this.getContext()), new LinearLayout.LayoutParams(0, -1)).setId(titleId).setWeight(1.0f).setBackgroundRes(R.drawable.draw0001).apply((textView) -> this.styleTitle(onClickListener, onLongClickListener, textView)).getView();
    }

    private void styleTitle(OnClickListener onClickListener, OnLongClickListener onLongClickListener, TextView textView) {
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(ThemeUtils.resolveThemeData(this.getContext(), R.attr.attr0027));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.ui.theme.ThemeDrawables.getLargeSize(this.getContext()));
        textView.setText(R.string.str019b);
        textView.setOnClickListener(onClickListener);
        textView.setOnLongClickListener(onLongClickListener);
        ViewStyles.setTextDirectionRtl(textView);
        ViewStyles.setFadingEdge(textView);
    }

    /**
     * Cancels any running pulse first so only one animator drives the scale.
     */
    public final void startPulseAnimation() {
        this.cancelAnimator();
        // Scales from 1 to 1.15 and back to 1 over 1200 ms.
        ValueAnimator ofFloat = ValueAnimator.ofFloat(1.0f, 1.15f, 1.0f);
        ofFloat.addUpdateListener((valueAnimator) -> {
            this.scaleShield(valueAnimator);
        });
        ofFloat.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                shieldButton.setScaleX(1.0f);
                shieldButton.setScaleY(1.0f);
            }
        });
        ofFloat.setInterpolator(app.ui.theme.ThemeDrawables.getInterpolator());
        ofFloat.setDuration(1200L);
        ofFloat.start();
        this.animatorRef = new WeakReference<>(ofFloat);
    }

    public final void cancelAnimator() {
        if (this.animatorRef == null) {
            return;
        }
        ValueAnimator valueAnimator = this.animatorRef.get();
        if (valueAnimator == null) {
            this.animatorRef = null;
            return;
        }
        valueAnimator.cancel();
        this.animatorRef = null;
    }

    private void scaleShield(ValueAnimator valueAnimator) {
        // Applies the current animated value to both axes so the icon grows evenly.
        float parseFloat = Float.parseFloat(valueAnimator.getAnimatedValue().toString());
        this.shieldButton.setScaleX(parseFloat);
        this.shieldButton.setScaleY(parseFloat);
    }

    public void setTint(final int iconColor, final int textColor) {
        // Gives the three icon buttons, found by id, one color; the title gets its own.
        ViewUtils.tintAll(iconColor, (ImageView) findViewById(incognitoId), (ImageView) findViewById(tabId), (ImageView) findViewById(shieldId));
        this.titleView.setTextColor(textColor);
    }

    public void animateIncognitoButton(boolean hide, boolean animate) {
        // Cancels any running slide so the new request starts from the current position.
        ViewCompat.animate(incognitoButton).cancel();
        // Without animation the final state is set at once, including resetting the translation
        // and alpha left by an earlier animated hide.
        if (!animate) {
            incognitoButton.setTranslationX(0.0f);
            incognitoButton.setAlpha(1.0f);
            incognitoButton.setVisibility(hide ? GONE : VISIBLE);
        } else if (hide) {
            // Slides right by its own width while fading out over 150 ms, and becomes GONE only
            // when done, so it stays visible while moving.
            ViewCompat.animate(incognitoButton).translationX(incognitoButton.getWidth()).alpha(0.0f).setDuration(150L).setInterpolator(app.ui.theme.ThemeDrawables.getInterpolator()).withEndAction(() -> hideIncognitoButton()).start();
        } else {
            // Becomes VISIBLE at the start, then slides back to 0 and fades in.
            ViewCompat.animate(incognitoButton).translationX(0.0f).alpha(1.0f).setDuration(150L).setInterpolator(app.ui.theme.ThemeDrawables.getInterpolator()).withStartAction(() -> showIncognitoButton()).start();
        }
    }

    private void hideIncognitoButton() {
        incognitoButton.setVisibility(GONE);
    }

    private void showIncognitoButton() {
        incognitoButton.setVisibility(VISIBLE);
    }
}
