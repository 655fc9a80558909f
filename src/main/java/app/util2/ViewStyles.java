package app.util2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fastscroll.FastScrollDelegate;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ThemeUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import ui.overscroll.OverscrollEdgeEffectFactory;
import ui.stickyheader.DividerDecoration;

import mark.viz.gp.R;

public class ViewStyles {

  /**
   * Add divider decoration to a {@link RecyclerView} with default color
   */
  public static void addDividerDecoration(RecyclerView recyclerView) {
    if (recyclerView == null) {
      return;
    }
    final int color = ResourceUtils.getColor(
      recyclerView.getContext(), R.color.color0012);
    recyclerView.addItemDecoration(
      new DividerDecoration(color));
  }

  /**
   * Create a {@link TextView} for a placeholder with a predefined style
   */
  public static TextView createPlaceholderText(Context context) {
    final TextView textView = new TextView(context);
    textView.setTextColor(
      ThemeUtils.resolveThemeData(context, R.attr.attr0028));
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
      ThemeDrawables.getExtraLargeSize(context));
    textView.setLayoutParams(
      new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    textView.setGravity(Gravity.CENTER);
    ViewUtils.setPaddingSymmetric(textView,
      0, ViewUtils.dpToPx(context, 20.0f));
    textView.setId(View.NO_ID);
    setShrugPlaceholder(textView);
    return textView;
  }

  /**
   * Create a selector rounded on one side; {@code mirror} rounds
   * the right side instead of the left one.
   */
  public static StateListDrawable createRoundedSelector(
    Context context, boolean mirror, int spacing
  ) {
    final int normal = ThemeDrawables.getBorderColor(context);
    // Semi-transparent grey fill for the pressed state, independent of theme.
    final int pressed = 0x80808080;
    // The pressed layer is inset one dp less than the normal one, so it looks one dp wider.
    // Example: spacing 24 gives insets of 18 dp pressed and 19 dp normal.
    final int pressedPadding = ViewUtils.dpToPx(context, spacing - 6);
    final int normalPadding = ViewUtils.dpToPx(context, spacing - 5);
    // A 999 dp radius is larger than any realistic height, so the rounded side becomes a full
    // semicircle.
    final int radius = ViewUtils.dpToPx(context, 999.0f);

    final float[] radii;
    if (mirror) {
      // Radii go in pairs clockwise from top-left; mirror rounds top-right and bottom-right,
      // otherwise top-left and bottom-left.
      radii = new float[]{0, 0, radius, radius, radius, radius, 0, 0};
    } else {
      radii = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
    }

    final GradientDrawable normalDrawable = new GradientDrawable();
    normalDrawable.setShape(GradientDrawable.RECTANGLE);
    normalDrawable.setCornerRadii(radii);
    normalDrawable.setColor(normal);

    final GradientDrawable pressedDrawable = new GradientDrawable();
    pressedDrawable.setShape(GradientDrawable.RECTANGLE);
    pressedDrawable.setCornerRadii(radii);
    pressedDrawable.setColor(pressed);

    final LayerDrawable layer1 = new LayerDrawable(
      new GradientDrawable[]{ normalDrawable });
    final LayerDrawable layer2 = new LayerDrawable(
      new GradientDrawable[]{ pressedDrawable });

    // The inset is on the flat side: right when mirrored, left otherwise, leaving the rounded edge
    // at the view border.
    if (mirror) {
      layer1.setLayerInset(0, 0, 0, pressedPadding, 0);
      layer2.setLayerInset(0, 0, 0, normalPadding, 0);
    } else {
      layer1.setLayerInset(0, pressedPadding, 0, 0, 0);
      layer2.setLayerInset(0, normalPadding, 0, 0, 0);
    }

    final StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[]{ android.R.attr.state_pressed }, layer1);
    // The empty state set matches every state, so it must be added after the pressed entry or it
    // would always win.
    drawable.addState(new int[]{}, layer2);
    return drawable;
  }

  /**
   * Set up the overscroll edge effect of a {@link RecyclerView}
   */
  public static void styleEdgeEffect(RecyclerView recyclerView) {
    if (recyclerView == null) {
      return;
    }
    recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    recyclerView.setEdgeEffectFactory(new OverscrollEdgeEffectFactory());
  }

  /**
   * Set shrug (¯\_(ツ)_/¯) as the text of a {@link TextView}.
   */
  public static void setShrugPlaceholder(TextView textView) {
    if (textView == null) {
      return;
    }
    textView.setText("\u00af\\_(\u30c4)_/\u00af");
    textView.setContentDescription(
      textView.getContext().getString(R.string.str0128));
  }

  /**
   * Apply the default over scroll mode to the given {@link View}.
   */
  public static void applyOverScrollMode(View view) {
    if (view == null) {
      return;
    }
    // RecyclerView gets the overscroll glow from Lollipop on; other views only from API S_V2, and
    // none before that.
    if (view instanceof RecyclerView) {
      view.setOverScrollMode(
        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
          ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    } else {
      view.setOverScrollMode(
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2
          ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    }
  }

  /**
   * Apply the default style to the given {@link SeekBar}.
   */
  public static void applySeekBarStyle(SeekBar seekBar) {
    if (seekBar == null) {
      return;
    }
    seekBar.setProgressDrawable(
      ThemeDrawables.createProgressDrawable(seekBar.getContext()));
    seekBar.setThumb(
      ThemeDrawables.createRoundDrawable(seekBar.getContext()));
  }

  /**
   * Apply the default fast scroll style to the given {@link View}.
   */
  public static void applyFastScroll(View view) {
    if (view == null) {
      return;
    }
    if (view instanceof FastScrollDelegate.FastScrollHost) {
      final FastScrollDelegate delegate =
        ((FastScrollDelegate.FastScrollHost) view).getFastScrollDelegate();
      delegate.setEnabled(true);
      // Thumb size values are passed as plain numbers; the 24 matches the spacing given to
      // createRoundedSelector below.
      delegate.setThumbSize(24, 64);
      final boolean dark = ThemeUtils.isDarkMode(view.getContext());
      delegate.setDarkStyle(dark);
      final int radius = ViewUtils.dpToPx(view.getContext(), 4.0f);
      delegate.setThumbRadius(radius);
      // The dark flag doubles as mirror, so dark themes round the thumb's right side and light
      // themes its left.
      delegate.setThumbDrawable(createRoundedSelector(view.getContext(), dark, 24));
    }
  }

  /**
   * Set recommended style to the given {@link EditText}
   */
  public static void styleEditText(EditText editText) {
    if (editText == null) return;
    if (editText.getContext() == null) return;

    TextStyles.refreshTypeface(editText);
    final int color = ThemeDrawables.getIconColor(editText.getContext());
    editText.setHintTextColor(color);
  }

  /**
   * Style a section header: large, primary-colored text
   */
  public static void applyHeaderStyle(TextView textView) {
    if (textView == null) return;
    final Context context = textView.getContext();
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getLargeSize(context));
    textView.setTextColor(ThemeDrawables.getTextColor(context));
  }

  /**
   * Style the text of a list row: theme text color, one line ending in an ellipsis
   */
  public static void applyListTextStyle(TextView textView) {
    if (textView == null) return;
    textView.setTextColor(ThemeDrawables.getTextColor(textView.getContext()));
    setEndEllipsis(textView);
  }

  /**
   * Tint the cursor and the selection highlight of an {@link EditText} with the accent color
   */
  public static void applyAccent(EditText editText) {
    if (editText == null) return;
    final int accent = ThemeDrawables.getThemeAccentColor(editText.getContext());
    editText.setHighlightColor((accent & 0x00ffffff) | 0x66000000);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && editText.getTextCursorDrawable() != null) {
      editText.getTextCursorDrawable().mutate().setTint(accent);
    }
  }

  /**
   * Set whether a {@link View} is enabled with alpha
   */
  public static void setEnabledAlpha(View view, boolean enabled) {
    if (view == null) {
      return;
    }
    view.setEnabled(enabled);
    view.setAlpha(enabled ? 1.0f : 0.5f);
  }

  /**
   * Set image tint to the given {@link ImageView}
   */
  public static void tintImage(ImageView image, int color) {
    if (image == null) return;
    image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Set the image tint to a color of the current theme
   */
  public static void tintImageAccent(ImageView image) {
    if (image == null) return;
    final int color = ThemeUtils.resolveThemeData(
      image.getContext(), R.attr.attr0023);
    tintImage(image, color);
  }

  /**
   * Set the text direction of a {@link TextView} to follow the locale
   */
  public static void setTextDirectionRtl(TextView textView) {
    ViewStyles.setTextDirection(textView, true);
  }

  /**
   * Set the text direction of a {@link TextView}
   *
   * @param textView the {@link TextView}
   * @param rtl      whether to use the locale's text direction instead of left-to-right
   */
  public static void setTextDirection(TextView textView, boolean rtl) {
    // setTextDirection exists only from API 17, so older devices keep their default direction.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return;
    }
    if (textView == null) return;
    if (textView.getContext() == null) return;

    textView.setTextDirection(rtl
      ? View.TEXT_DIRECTION_LOCALE
      : View.TEXT_DIRECTION_LTR);
  }

  /**
   * Set fading edge effect on the text.
   */
  public static void setFadingEdge(TextView textView) {
    if (textView == null) {
      return;
    }
    final Context context = textView.getContext();
    // Fading edge and ellipsis conflict; the ellipsis is removed so the fade shows at the cut-off.
    textView.setEllipsize(null);
    textView.setSingleLine(true);
    textView.setFadingEdgeLength(ViewUtils.dpToPx(context, 24.0f));
    textView.setHorizontalFadingEdgeEnabled(true);
  }

  /**
   * Set ellipsis at the end of the text.
   */
  public static void setEndEllipsis(TextView textView) {
    if (textView == null) {
      return;
    }
    textView.setEllipsize(TextUtils.TruncateAt.END);
    textView.setSingleLine(true);
    textView.setHorizontalFadingEdgeEnabled(false);
  }
}
