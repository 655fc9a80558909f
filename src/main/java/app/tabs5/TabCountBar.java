/*
 * Builds a horizontal bar with a content area, then four icon buttons and a tab counter. Every
 * button and the counter share click and long-click forwarders that pass events to listeners set
 * later. showContent puts one view into the content area. Once the bar has a width,
 * updateLayoutWidth sizes that area by weight and hides the first two buttons when the bar is
 * narrow; clearTabContainer undoes this. updateCounter, setTabSize and animateCounter use counter
 * views that init (run by every constructor) creates, so init must finish before they are called.
 */
package app.tabs5;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme.ThemeDrawables;
import app.util2.ViewStyles;
import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import java.util.Locale;

import mark.viz.gp.R;

public class TabCountBar extends LinearLayout {

  /**
   * IDs given to the bar's children so that later code can find the buttons and the counter text
   * with findViewById.
   */
  public static final int ID_CONTAINER = ViewUtils.loadContainerId();
  public static final int ID_FIRST_BUTTON = ViewUtils.loadContainerId();
  public static final int ID_SECOND_BUTTON = ViewUtils.loadContainerId();
  public static final int ID_THIRD_BUTTON = ViewUtils.loadContainerId();
  public static final int ID_COUNTER = ViewUtils.loadContainerId();
  public static final int ID_FIFTH_BUTTON = ViewUtils.loadContainerId();

  /**
   * Set by createCounter. animateCounter moves this whole container, so the icon and the text move
   * together.
   */
  public FrameLayout counterContainer;
  /**
   * Holds at most one child. With width 0 and weight 0 it takes no space until updateLayoutWidth
   * gives it a weight.
   */
  public FrameLayout tabContainer;
  public ImageView counterIcon;
  public TextView counterText;
  /**
   * The forwarders built in init read these at click time, so listeners assigned after
   * construction still take effect. While null, clicks are ignored and long clicks report not
   * handled.
   */
  public View.OnClickListener itemClickListener = null;
  public View.OnLongClickListener itemLongClickListener = null;

  public TabCountBar(Context context) {
    this(context, null);
  }

  public TabCountBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TabCountBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Sets a themed icon and the shared listeners on a button, then tints it with the accent color.
   */
  private void setupButton(
      int iconId,
      int descriptionId,
      View.OnClickListener clickListener,
      View.OnLongClickListener longClickListener,
      ImageView button
  ) {
    button.setImageDrawable(ThemeDrawables.getIcon(getContext(), iconId, descriptionId));
    button.setOnClickListener(clickListener);
    button.setOnLongClickListener(longClickListener);
    ViewStyles.tintImageAccent(button);
  }

  /**
   * The icon sits behind the counter text and is hidden from accessibility on API 16 and later,
   * where that call exists. The text on top carries the content description set in setTabSize.
   */
  private void setupIconView(ImageView counterIcon) {
    counterIcon.setImageDrawable(ThemeDrawables.getIcon(
        getContext(), R.drawable.draw009d, R.string.str0379
    ));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      counterIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    ViewStyles.tintImageAccent(counterIcon);
  }

  /**
   * The text fills the same frame as the icon and is added after it, so it receives the taps. It
   * shows "1" until setTabSize or updateCounter runs.
   */
  private void setupCounterText(
      View.OnClickListener clickListener,
      View.OnLongClickListener longClickListener,
      TextView counterText
  ) {
    counterText.setOnClickListener(clickListener);
    counterText.setOnLongClickListener(longClickListener);
    counterText.setGravity(Gravity.CENTER);
    counterText.setTextColor(ThemeUtils.resolveThemeData(getContext(), R.attr.attr0023));
    counterText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
    counterText.setTypeface(Typeface.DEFAULT_BOLD);
    counterText.setText("1");
  }

  /**
   * Null is ignored. Passing the view already shown changes nothing, and a different view replaces
   * the old one. The width is recomputed here only if the bar is already measured; otherwise
   * onSizeChanged does it after the first layout.
   */
  public void showContent(View contentView) {
    if (contentView == null) {
      return;
    }

    boolean changed = true;

    if (tabContainer.getChildCount() == 0) {
      tabContainer.addView(contentView);
    } else if (tabContainer.getChildAt(0) != contentView) {
      tabContainer.removeAllViews();
      tabContainer.addView(contentView);
    } else {
      changed = false;
    }

    if (changed && getMeasuredWidth() > 0) {
      updateLayoutWidth(getMeasuredWidth());
    }
  }

  /**
   * Each button has width 0 and weight 1, so the buttons share the leftover width evenly, and each
   * fills the bar's height.
   */
  public final ImageView createButton(
      int viewId,
      int drawableId,
      int descriptionId,
      int titleId,
      View.OnClickListener clickListener,
      View.OnLongClickListener longClickListener
  ) {
    return new ViewAnchor<>(new ImageView(getContext()), new LayoutParams(0, -1))
        .setId(viewId)
        .setWeight(1)
        .setContentDescriptionRes(descriptionId)
        .setPadding(ResourceUtils.getDimen(getContext(), R.dimen.dimen0000))
        .setBackgroundRes(R.drawable.draw000e)
        .apply(view ->
            setupButton(drawableId, titleId, clickListener, longClickListener, view)
        )
        .getView();
  }

  /**
   * Builds a frame with the icon and the text layered on it, both filling it. The text is added
   * last, so it is drawn on top and gets touches first.
   */
  public final View createCounter(
      View.OnClickListener clickListener,
      View.OnLongClickListener longClickListener
  ) {
    counterContainer = new ViewAnchor<>(new FrameLayout(getContext()), new LayoutParams(0, -1))
        .setWeight(1)
        .getView();

    counterIcon = new ViewAnchor<>(new ImageView(getContext()), new FrameLayout.LayoutParams(
        -1, -1
    ))
        .setPadding(ResourceUtils.getDimen(getContext(), R.dimen.dimen0000))
        .apply(this::setupIconView)
        .getView();

    counterText = new ViewAnchor<>(new TextView(getContext()), new FrameLayout.LayoutParams(-1, -1))
        .setId(ID_COUNTER)
        .setBackgroundRes(R.drawable.draw000e)
        .setPaddingBottomUnit(TypedValue.COMPLEX_UNIT_DIP, 1)
        .apply(tv -> setupCounterText(clickListener, longClickListener, tv))
        .getView();

    counterContainer.addView(counterIcon);
    counterContainer.addView(counterText);

    return counterContainer;
  }

  public final void init() {
    setOrientation(HORIZONTAL);

    // Zero width and weight 0 keep the content area collapsed until updateLayoutWidth assigns a
    // weight.
    tabContainer = new ViewAnchor<>(new FrameLayout(getContext()), new LayoutParams(0, -1))
        .setId(ID_CONTAINER)
        .setWeight(0)
        .setPaddingStartUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
        .setPaddingEndUnit(TypedValue.COMPLEX_UNIT_DIP, 0)
        .getView();
    addView(tabContainer);

    PerViewClickListener clickListener = new PerViewClickListener() {
      @Override
      public void onThrottledClick(View v) {
        if (itemClickListener != null) {
          itemClickListener.onClick(v);
        }
      }
    };

    // Returns false when no listener is set, so the long press is not consumed.
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        return itemLongClickListener != null && itemLongClickListener.onLongClick(view);
      }
    };

    // The content area is followed by five weight-1 slots: three buttons, the counter and a fifth
    // button. updateLayoutWidth's weight arithmetic is based on these slots.
    addView(createButton(
        ID_FIRST_BUTTON, R.drawable.draw0022, R.string.str0246, R.string.str0329,
        clickListener, longClickListener
    ));
    addView(createButton(
        ID_SECOND_BUTTON, R.drawable.draw004e, R.string.str0247, R.string.str0336,
        clickListener, longClickListener
    ));
    addView(createButton(
        ID_THIRD_BUTTON, R.drawable.draw0054, R.string.str00ee, R.string.str0339,
        clickListener, longClickListener
    ));
    addView(createCounter(clickListener, longClickListener));
    addView(createButton(
        ID_FIFTH_BUTTON, R.drawable.draw0065, R.string.str00ef, R.string.str033d,
        clickListener, longClickListener
    ));

    postInvalidate();
  }

  /**
   * Lifts the counter by 30% of its height and brings it back within 280 ms, so a 40 px tall
   * counter peaks at -12 px. Before layout the height is 0, and nothing visibly moves.
   */
  public void animateCounter() {
    Animator pop = ObjectAnimator.ofFloat(
        counterContainer, "translationY", 0f, -.3f * counterContainer.getHeight(), 0f
    )
        .setDuration(280);
    pop.setInterpolator(app.ui.theme.ThemeDrawables.getInterpolator());
    pop.start();
  }

  /**
   * Returns at once when the area is empty. Otherwise it shows the two buttons that
   * updateLayoutWidth may have hidden, collapses the area to weight 0 and removes its content.
   */
  public void clearTabContainer() {
    if (tabContainer.getChildCount() == 0) {
      return;
    }

    findViewById(ID_FIRST_BUTTON).setVisibility(VISIBLE);
    findViewById(ID_SECOND_BUTTON).setVisibility(VISIBLE);
    ((LinearLayout.LayoutParams) tabContainer.getLayoutParams()).weight = 0;
    tabContainer.removeAllViews();
  }

  /**
   * A negative tab shows the total through setTabSize, with the icon fully opaque. Otherwise the
   * text reads position over total, e.g. tab 2 of 5 gives "2/5", and the icon drops to 15% alpha.
   * Locale.ROOT keeps the digit format independent of the device locale.
   */
  public void updateCounter(int tab, int tabCount) {
    if (tab < 0) {
      counterIcon.setAlpha(1f);
      setTabSize(tabCount);
    } else {
      counterText.setText(String.format(Locale.ROOT, "%d/%d", tab, tabCount));
      counterIcon.setAlpha(0.15f);
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateLayoutWidth(w);
  }

  /**
   * Does nothing while the content area is empty, so the buttons keep their current visibility.
   */
  public final void updateLayoutWidth(int parentWidthPx) {
    if (tabContainer.getChildCount() == 0) {
      return;
    }

    // The container takes what is left after the buttons; the first two buttons are hidden when space is short.
    int parentWidthDp = ViewUtils.pxToDp(getContext(), parentWidthPx);
    // Worked examples in dp: 360 gives columns of 360/7 = 51 and 7 columns, so the first two
    // buttons are hidden and the area gets weight 7 - 3 = 4 next to three visible weight-1 slots.
    // 600 gives columns of 60 and 10 columns, so all buttons show and the weight is 10 - 3 - 2 =
    // 5. 1000 gives columns of 72 and 13 columns, so the weight is 8. Below 7 dp the column is 0,
    // so 6 columns are used instead to avoid dividing by zero, and the weight is 3.
    int childWidth = parentWidthDp < 420 ? parentWidthDp / 7
        : parentWidthDp > 900 ? 72
            : 60;
    int childCount = childWidth <= 0 ? 6
        : (parentWidthDp / childWidth);
    boolean showAll = childCount > 8;

    int parentWeight = childCount - 3 - (showAll ? 2 : 0);

    findViewById(ID_FIRST_BUTTON).setVisibility(showAll ? VISIBLE : GONE);
    findViewById(ID_SECOND_BUTTON).setVisibility(showAll ? VISIBLE : GONE);
    ((LinearLayout.LayoutParams) tabContainer.getLayoutParams()).weight = parentWeight;
    // The layout request is posted rather than made directly, because this method also runs from
    // onSizeChanged during a layout pass.
    post(this::requestLayout);
  }

  /**
   * Tints the four buttons and the counter icon with one color and uses the same color for the
   * counter text.
   */
  public void setAccentColor(int color) {
    ImageView icon1 = findViewById(ID_FIRST_BUTTON);
    ImageView icon2 = findViewById(ID_SECOND_BUTTON);
    ImageView icon3 = findViewById(ID_THIRD_BUTTON);
    ImageView icon4 = findViewById(ID_FIFTH_BUTTON);

    ViewUtils.tintAll(color, icon1, icon2, icon3, icon4, counterIcon);

    counterText.setTextColor(color);
  }

  public void setOnItemClickListener(View.OnClickListener listener) {
    itemClickListener = listener;
  }

  public void setOnItemLongClickListener(View.OnLongClickListener listener) {
    itemLongClickListener = listener;
  }

  /**
   * Counts up to 99 show as digits, and larger ones show a fixed short string. The content
   * description still carries the exact number through a plural resource, so 150 is described as
   * 150.
   */
  public void setTabSize(int num) {
    counterText.setText(num <= 99 ? String.valueOf(num) : ":)");
    counterText.setContentDescription(getResources().getQuantityString(
        R.plurals.plurals0004,
        num,
        num
    ));
  }
}
