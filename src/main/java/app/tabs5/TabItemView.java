/*
 * Lays out one tab row: a fixed-width icon, a title that takes the remaining width, and a close
 * button of the same fixed width. The three views are exposed through getters for an adapter to
 * fill.
 */
package app.tabs5;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme.ThemeDrawables;
import app.util2.ViewStyles;
import app.ui.theme.TextStyles;
import app.anchor.ViewAnchor;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

public class TabItemView extends LinearLayout {
  public TextView textView;
  public ImageView iconView;
  public ImageView closeView;

  public TabItemView(Context context) {
    this(context, null);
  }

  public TabItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TabItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Makes the text single-line, sized from the theme's small size. A 24 dp horizontal fading edge
   * lets long titles fade out rather than end abruptly. Text direction and typeface come from the
   * shared style helpers.
   */
  private void styleText(TextView view) {
    int textSize = app.ui.theme.ThemeDrawables.getSmallSize(getContext());
    TextStyles.setTextSizePx(view, textSize);
    view.setSingleLine();
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setFadingEdgeLength(ViewUtils.dpToPx(getContext(), 24));
    view.setHorizontalFadingEdgeEnabled(true);
    ViewStyles.setTextDirectionRtl(view);
    TextStyles.refreshTypeface(view);
  }

  /**
   * The accent tint is applied first, then the themed close icon is set as the image.
   */
  private void styleCloseButton(ImageView button) {
    ViewStyles.tintImageAccent(button);

    button.setImageDrawable(ThemeDrawables.getIcon(
        getContext(), R.drawable.draw002a, R.string.str032b
    ));
  }

  public final void init() {
    setOrientation(HORIZONTAL);

    // The icon gets horizontal padding and no click handling. It is marked not important for
    // accessibility on API 16 and later, where setImportantForAccessibility exists.
    iconView = new ViewAnchor<>(new ImageView(getContext()), new LayoutParams(
        ResourceUtils.getDimen(getContext(), R.dimen.dimen004b),
        -1
    ))
        .setPaddingHorizontal(ResourceUtils.getDimen(getContext(), R.dimen.dimen004a))
        .apply((view) -> {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
          }
        })
        .getView();

    // Width 0 with weight 1 lets the title take all the space between the two fixed-width images.
    textView = new ViewAnchor<>(new TextView(getContext()), new LayoutParams(0, -1))
        .setWeight(1)
        .apply(this::styleText)
        .getView();

    // The close button carries its own content description and is the only child here given a
    // background drawable.
    closeView = new ViewAnchor<>(new ImageView(getContext()), new LayoutParams(
        ResourceUtils.getDimen(getContext(), R.dimen.dimen004b),
        -1
    ))
        .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 14)
        .setContentDescriptionRes(R.string.str0245)
        .setBackgroundRes(R.drawable.draw000e)
        .apply(this::styleCloseButton)
        .getView();

    addView(iconView);
    addView(textView);
    addView(closeView);
  }

  public ImageView getCloseView() {
    return closeView;
  }

  public ImageView getIconView() {
    return iconView;
  }

  public TextView getTextView() {
    return textView;
  }
}
