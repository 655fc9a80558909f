/*
 * Shows open tabs as a horizontal RecyclerView followed by a new-tab button. Taps on a tab, on its
 * close button and on the new-tab button go to listeners set from outside. onSizeChanged splits
 * the width into columns, gives all but one column to the list and derives a shared tab width.
 * When that width or the colors change, items are rebound with a payload so that only width and
 * colors update. The adapter reads tabWidth, textColor, tintColor and closeIcon from the strip,
 * and the notify methods pass model changes on to it.
 */
package app.tabs5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.theme.ThemeDrawables;
import app.util2.ViewStyles;
import app.tabs2.TabController;
import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.ui.list.BaseAdapter2;
import app.ui.list.ItemViewHolder;
import app.ui.util.DrawableUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

import mark.viz.gp.R;

public class TabStrip extends LinearLayout {

  public interface OnDeleteClickListener {
    void onDeleteClick(int position);
  }

  public interface OnNewTabClickListener {
    void onClick(View view);
  }

  public interface OnTabClickListener {
    void onTabClick(int position);
  }

  /**
   * Created on the first bind, tinted with tintColor and shared by every item that has no favicon.
   * updateColors retints it in place.
   */
  public Drawable closeIcon = null;
  public BaseAdapter2<TabController> adapter;
  public OnDeleteClickListener deleteListener;
  public OnNewTabClickListener newTabListener;
  public OnTabClickListener tabClickListener;
  public RecyclerView tabList;
  public ImageView newTabButton;
  public int tintColor;
  /**
   * Pixel width applied to each tab item. It stays 0 until the first size change.
   */
  public int tabWidth;
  public int textColor;
  /**
   * Last index accepted by scrollToPosition. The list scrolls back to it after tab widths change.
   */
  public int selectedIndex;

  public TabStrip(Context context) {
    this(context, null);
  }

  public TabStrip(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * The list is horizontal and not reversed. Change animations are off, so the payload rebinds for
   * width and color do not cross-fade items. Besides the shared divider helper, a 1 dp square
   * drawable is added as another divider.
   */
  private void configureList(RecyclerView list) {
    RecyclerView.LayoutManager layoutManager
        = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
    SimpleItemAnimator animator = new DefaultItemAnimator();
    animator.setSupportsChangeAnimations(false);
    list.setLayoutManager(layoutManager);
    list.setItemAnimator(animator);
    ViewStyles.addDividerDecoration(list);

    DividerItemDecoration dividerDecoration = new DividerItemDecoration(getContext(), RecyclerView.HORIZONTAL);
    int dividerWidth = ViewUtils.dpToPx(getContext(), 1);
    dividerDecoration.setDrawable(new ShapeBuilder()
        .setColor(0x30808080)
        .setSize(dividerWidth, dividerWidth)
        .build());
    list.addItemDecoration(dividerDecoration);
  }

  private void setupNewTabButton(ImageView button) {
    ViewStyles.tintImage(button, tintColor);

    button.setImageDrawable(ThemeDrawables.getIcon(
        getContext(), R.drawable.draw001e, R.string.str0328
    ));

    button.setOnClickListener(new PerViewClickListener() {
      @Override
      public void onThrottledClick(View view) {
        if (newTabListener != null) {
          newTabListener.onClick(view);
        }
      }
    });
  }

  /**
   * The clicked view is ignored, and only the adapter position is passed on.
   */
  private void onTabClicked(View view, int position) {
    if (tabClickListener != null) {
      tabClickListener.onTabClick(position);
    }
  }

  /**
   * Example at 1080 px with 3 px per dp: 360 dp gives columns of 51 and 7 columns, so the weight
   * sum is 7, with 6 for the list and 1 for the button. targetWidth = (1080 / 7) * 6 - 2 * 3 = 154
   * * 6 - 6 = 918 px. Half of that is 459, which lies between the 300 px floor and the 540 px cap,
   * so each tab is 459 px wide.
   */
  private void setParentWidth(int widthPx) {
    int displayWidth = ViewUtils.pxToDp(getContext(), widthPx);
    // The strip is split into columns; the tab list gets all of them but the one for the new tab button.
    int columnWidth = displayWidth < 420 ? displayWidth / 7 : displayWidth > 900 ? 72 : 60;
    int availableFlexSpace = columnWidth <= 0 ? 6 : displayWidth / columnWidth;

    setWeightSum(availableFlexSpace);

    if (tabList != null) {
      LayoutParams listParams = (LayoutParams) tabList.getLayoutParams();
      listParams.weight = availableFlexSpace - 1;
      tabList.setLayoutParams(listParams);
      tabList.requestLayout();
    }

    int tabSpacing = ViewUtils.dpToPx(getContext(), 1);
    int tabLimit = ViewUtils.dpToPx(getContext(), 180);
    int absoluteMin = ViewUtils.dpToPx(getContext(), 100);
    int targetWidth = (widthPx / availableFlexSpace) * (availableFlexSpace - 1) - tabSpacing * 2;
    int tabWidth = Math.min(tabLimit, Math.max(targetWidth / 2, absoluteMin));

    // Posted so that the new weights are applied in a later layout pass.
    post(this::requestLayout);

    // Items are rebound only when the width changes. The non-empty payload sends them through the
    // partial path in onBindViewHolder, and the list then scrolls back to the remembered tab.
    if (this.tabWidth != tabWidth) {
      this.tabWidth = tabWidth;
      if (adapter != null) {
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new Object());
        scrollToPosition(selectedIndex);
      }
    }
  }

  public final void init() {
    setOrientation(HORIZONTAL);

    // Starting colors come from the theme's hint and text colors; updateColors replaces them
    // later.
    tintColor = app.ui.theme.ThemeDrawables.getHintColor(getContext());
    textColor = app.ui.theme.ThemeDrawables.getTextColor(getContext());

    // setParentWidth replaces this list weight once the strip has a size.
    tabList = new ViewAnchor<>(new RecyclerView(getContext()), new LayoutParams(0, -1))
        .apply(this::configureList)
        .setWeight(Math.min(4, getWeightSum() - 1))
        .getView();

    // Half the difference between the two dimensions, used as the new-tab button's top and bottom
    // padding.
    int addButtonPadding =
        (ResourceUtils.getDimen(getContext(), R.dimen.dimen0049)
            - ResourceUtils.getDimen(getContext(), R.dimen.dimen0008)) / 2;

    newTabButton = new ViewAnchor<>(new ImageView(getContext()), new LayoutParams(0, -1))
        .setPaddingVertical(addButtonPadding)
        .setContentDescription(getContext().getString(R.string.str0023))
        .setBackgroundRes(R.drawable.draw000e)
        .setWeight(1)
        .apply(this::setupNewTabButton)
        .getView();

    addView(tabList);
    addView(newTabButton);

    // The adapter starts empty until setTabs supplies tabs.
    adapter = new BaseAdapter2<TabController>(Collections.emptyList()) {
      @Override
      public View createView(Context context, ViewGroup parent) {
        return new ViewAnchor<>(new TabItemView(context), new FrameLayout.LayoutParams(-1, -1))
            .apply(view -> {
              view.getTextView().setEllipsize(TextUtils.TruncateAt.END);
              view.getTextView().setHorizontalFadingEdgeEnabled(false);
            })
            .getView();
      }

      @Override
      public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
          super.onBindViewHolder(holder, position);
        } else {
          updateItemColors(holder, getItem(position));
          updateItemWidth(holder);
        }
      }

      @Override
      public void bindItem(ItemViewHolder holder, TabController item, int position) {
        Context context = holder.itemView.getContext();

        // The drawable is mutated before tinting so the tint stays on this copy. It is sized to a
        // square of the dimen0008 dimension.
        if (closeIcon == null) {
          closeIcon = ThemeUtils.tint(
              ThemeDrawables.getIcon(context, R.drawable.draw00a9, R.string.str037e).mutate(),
              tintColor
          );
          int closeIconSize = ResourceUtils.getDimen(context, R.dimen.dimen0008);
          closeIcon.setBounds(0, 0, closeIconSize, closeIconSize);
        }

        TabItemView tabItem = (TabItemView) holder.itemView;
        String title = item.getTitle();
        String url = item.getUrl();
        // Incognito tabs are drawn fully opaque and other tabs at 45%, applied alike to text, icon
        // and close button.
        float alpha = item.isIncognito() ? 1 : 0.45f;
        // A null or empty title falls back to the URL.
        boolean isReusable = !TextUtils.isEmpty(title);

        tabItem.getTextView().setText(isReusable ? title : url);
        tabItem.getTextView().setAlpha(alpha);
        tabItem.getIconView().setAlpha(alpha);
        tabItem.getCloseView().setAlpha(alpha);

        Bitmap favicon = item.getFavicon();
        // Tabs without a favicon show the shared closeIcon drawable.
        if (favicon == null) {
          tabItem.getIconView().setImageDrawable(closeIcon);
        } else {
          tabItem.getIconView().setImageBitmap(favicon);
        }

        // A new listener is set on every bind. It reads the holder's adapter position at click
        // time, so moves after binding are respected. That position can be -1 (NO_POSITION) while
        // the item is being removed.
        tabItem.getCloseView().setOnClickListener(new PerViewClickListener() {
          @Override
          public void onThrottledClick(View v) {
            if (deleteListener != null) {
              deleteListener.onDeleteClick(holder.getAdapterPosition());
            }
          }
        });

        updateItemColors(holder, item);
        updateItemWidth(holder);
      }

      // Returns at once when the title already uses the current textColor. Otherwise it retints
      // the close button and sets the text color. For tabs without a favicon it also reapplies
      // closeIcon.
      public final void updateItemColors(ItemViewHolder holder, TabController item) {
        TabItemView tabView = (TabItemView) holder.itemView;

        if (tabView.getTextView().getTextColors().getDefaultColor() == textColor) {
          return;
        }

        ViewStyles.tintImage(tabView.getCloseView(), tintColor);
        tabView.getTextView().setTextColor(textColor);

        if (item == null) {
          return;
        }

        Bitmap favicon = item.getFavicon();
        if (favicon == null) {
          // Clearing first makes ImageView attach closeIcon again, since ImageView ignores a call
          // with the drawable it already holds.
          tabView.getIconView().setImageDrawable(null);
          tabView.getIconView().setImageDrawable(closeIcon);
        }
      }

      // Sets the layout params only when the width differs, so a bind with an unchanged width
      // triggers no relayout. The height is forced to match the parent.
      public final void updateItemWidth(ItemViewHolder holder) {
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if (layoutParams.width != tabWidth) {
          layoutParams.width = tabWidth;
          layoutParams.height = -1;
          holder.itemView.setLayoutParams(layoutParams);
        }
      }
    };

    adapter.setClickListener(this::onTabClicked);

    tabList.setAdapter(adapter);
  }

  /**
   * Each notify method logs the change and forwards it to the adapter, using adapter positions.
   */
  public void notifyItemChanged(int pos) {
    Timber.d("notify item changed: %d", pos);
    adapter.notifyItemChanged(pos);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    setParentWidth(w);
  }

  public void notifyItemInserted(int pos) {
    Timber.d("notify item inserted: %d", pos);
    adapter.notifyItemInserted(pos);
  }

  public void notifyItemMoved(int before, int after) {
    Timber.d("notify item moved: %d -> %d", before, after);
    adapter.notifyItemMoved(before, after);
  }

  public void notifyItemRemoved(int pos) {
    Timber.d("notify item removed: %d", pos);
    adapter.notifyItemRemoved(pos);
  }

  /**
   * Positions out of range, including any position while the adapter is empty, are ignored and
   * leave selectedIndex unchanged.
   */
  public void scrollToPosition(int position) {
    Timber.d("scroll to position: %d", position);
    if (tabList == null || position < 0 || position >= adapter.getItemCount()) {
      return;
    }
    selectedIndex = position;
    tabList.scrollToPosition(position);
  }

  public void setOnDeleteItemClickListener(OnDeleteClickListener listener) {
    deleteListener = listener;
  }

  public void setOnNewTabButtonClickListener(OnNewTabClickListener listener) {
    newTabListener = listener;
  }

  public void setOnTabItemClickListener(OnTabClickListener listener) {
    tabClickListener = listener;
  }

  public void setTabs(List<TabController> tabs) {
    adapter.setItems(tabs);
  }

  /**
   * Returns when neither color changed. Otherwise it retints the shared closeIcon in place and the
   * new-tab button. It then rebinds every item with a payload so that updateItemColors applies the
   * new text color.
   */
  public void updateColors(int color, int textColor) {
    if (newTabButton == null || (tintColor == color && this.textColor == textColor)) {
      return;
    }

    this.tintColor = color;
    this.textColor = textColor;

    if (closeIcon != null) {
      DrawableUtils.setTint(closeIcon, color);
    }

    ViewStyles.tintImage(newTabButton, color);

    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new Object());
  }
}
