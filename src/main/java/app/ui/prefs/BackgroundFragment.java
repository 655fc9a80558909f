/*
 * Lets the user set the homepage background to either a solid swatch color or an image picked
 * through GetImageContract. A picked image is copied to a local file off the main thread. It is
 * then decoded at 1/8 scale to check that it is readable and to sample its top-left pixel. After
 * that, prefs, the shared style object and the view model are updated, and the scaled image cache
 * is rebuilt in the background. One horizontal RecyclerView swaps between the swatch adapter
 * (setupPager) and the option list (setupListPager). createItems builds the options from whichever
 * swatch is selected, and style must be set in onCreate before either runs.
 */
package app.ui.prefs;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import common.contract.GetImageContract;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import app.rx.bind.Observables;
import app.util2.UiThreads;
import app.util2.UriFileSaver;
import app.flags.OptionFlags;
import app.homepage.style.BackgroundDesignInfo;
import app.ui.prefs.model.color.ColorItem;
import app.ui.prefs.model.color.DefaultColorItem;
import app.ui.prefs.model.color.NamedColorItem;
import app.ui.prefs.model.option.SettingItem;
import app.ui.prefs.model.option.SliderItem;
import app.ui.prefs.model.option.ValueItem;
import app.ui.prefs.swatch.ColorSwatchAdapter;
import app.wallpaper.BackgroundCache;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import mark.via.common.widget.LinearLayoutPagerManager;
import mark.viz.gp.R;

import timber.log.Timber;

public class BackgroundFragment extends BaseStyleFragment
{
  /**
   * Registered as a field initializer so the launcher exists before the fragment starts, as the
   * AndroidX result API requires. The chosen Uri goes straight to loadBackgroundImage.
   */
  public final ActivityResultLauncher<Void> imagePicker =
    this.registerForActivityResult(new GetImageContract(), this::loadBackgroundImage);

  /**
   * Shared design object from the view model. It is mutated in place and pushed back through
   * applyBackgroundDesign.
   */
  public BackgroundDesignInfo style;
  /**
   * Null until this class's onViewCreated assigns it. The base onViewCreated calls createItems
   * before that, so the first list built is empty.
   */
  public ColorSwatchAdapter adapter;

  private void loadBackgroundImage(final Uri uri)
  {
    // Copies the Uri content to a file using the "bg" and ".png" arguments and delivers the path
    // on the main thread. The subscription is tied to the view's lifecycle owner, and errors are
    // only logged.
    UriFileSaver.saveUriAsync(this.requireContext(), uri, "bg", ".png")
      .observeOn(AndroidSchedulers.mainThread())
      .to(Observables.fromLiveData(this.getViewLifecycleOwner()))
      .subscribe(this::decodeBackground, Timber::e);
  }

  private void clearBackground()
  {
    // Called through UiThreads.runInBackground so cache file work stays off the main thread.
    BackgroundCache.clearCache(this.requireContext());
  }

  private void setBackgroundPath(final String path)
  {
    final Context context = this.requireContext();

    // The old scaled images are cleared first so the rebuilt cache holds images from the new path
    // only.
    BackgroundCache.clearCache(context);
    BackgroundCache.createScaledImages(context, path);
  }

  private void decodeBackground(final String path)
  {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // A sample size of 8 decodes 1/8 of each dimension, so a 4000x3000 image becomes 500x375. That
    // is enough to validate the file and read a pixel cheaply.
    options.inSampleSize = 8;
    final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
    int selectedIndex = 0;

    // An unreadable or empty image reverts to no background: color -1, no profile path, no light
    // override and zero overlay opacity.
    if ((bitmap == null) || (bitmap.getWidth() == 0) || (bitmap.getHeight() == 0)) {
      this.prefs.setHomepageBackgroundColor(-1);
      this.prefs.setProfileName(null);
      this.style.setLightOverride(false);
      this.style.setOverlayOpacity(0);
      this.viewModel.applyBackgroundDesign(this.style, false);

      UiThreads.runInBackground(this::clearBackground);
    }
    else {
      // The top-left pixel becomes the stored homepage color. A fully transparent 0 is replaced
      // with opaque black, because the swatch code maps color 0 to -1.
      int color = bitmap.getPixel(0, 0);

      if (color == 0) {
        color = 0xFF000000;
      }

      this.prefs.setHomepageBackgroundColor(color);
      // A non-empty profile path is what onViewCreated later uses to select the image swatch
      // instead of a named color.
      this.prefs.setProfileName(path);
      this.style.setLightOverride(false);
      this.viewModel.applyBackgroundDesign(this.style, false);

      // The path is captured in the lambda, and the cache is rebuilt off the main thread after the
      // preferences are already saved.
      UiThreads.runInBackground(() -> this.setBackgroundPath(path));
      selectedIndex = 1;
    }

    // Runs on both the success and the failure path, matching the flags applyItem sets for a color
    // change.
    OptionFlags.getInstance().setSansSerif(true).setMonospace(true);
    this.viewModel.signalRefresh();
    this.viewModel.signalChange();
    // Selects index 1 after a successful decode and index 0 after a failure. The option list is
    // then rebuilt and the recycler switched to show it.
    this.adapter.setSelectedIndex(selectedIndex);
    this.refreshItems();
    this.setupListPager();
  }

  /**
   * Click listener given to the swatch adapter; it forwards the clicked swatch and its position.
   */
  private void onItemClick(final View view, final int position)
  {
    this.applyItem(this.adapter.getItem(position), position);
  }

  @Override
  public List<SettingItem> createItems()
  {
    final List<SettingItem> items = new ArrayList<>();

    // Both guards return an empty list, which the base class accepts as its first item set.
    if (this.adapter == null) {
      return items;
    }

    final ColorItem color = this.adapter.getSelectedItem();

    if (color == null) {
      return items;
    }

    // type 0 yields only the action row, while type 1 (image background) also adds the light
    // toggle and overlay slider. checked defaults to true when there is no color to judge.
    int type = 0;
    String text = this.getString(R.string.str00dc);
    boolean checked = true;

    if (color instanceof DefaultColorItem) {
      type = 1;
      text = this.getString(R.string.str0076);
      // For an image, lightness is judged from the stored homepage color, which is the sampled
      // top-left pixel.
      checked = ViewUtils.isLightColor(this.prefs.getHomepageBackgroundColor());
    }
    else if ((color instanceof NamedColorItem) && (((NamedColorItem)color).getColor() != 0)) {
      text = this.getString(R.string.str0075);
      checked = ViewUtils.isLightColor(((NamedColorItem)color).getColor());
    }

    // Once the user has used the toggle, their explicit choice replaces the computed lightness.
    if (this.style.hasLightOverride()) {
      checked = this.style.isLightBackground();
    }

    // Action id 1 switches the recycler back to the swatch pager in onItemSelected.
    items.add(SettingItem.action(1)
      .title(this.getString(R.string.str02f1))
      .summary(text)
      .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw0023))
      .build()
    );

    // Named colors stop here with a single row; only image backgrounds get the toggle (id 3) and
    // overlay slider (id 2).
    if (type == 0) {
      return items;
    }

    items.add(SettingItem.toggle(3)
      .checkedText(this.getString(R.string.str0384), this.getString(R.string.str0385))
      .uncheckedText(this.getString(R.string.str0384), this.getString(R.string.str0386))
      .checked(checked)
      .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw009e))
      .build()
    );

    // Overlay opacity is limited to 0–80 percent.
    items.add(SettingItem.slider(2)
      .title(this.getString(R.string.str0233))
      .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw0024))
      .range(0, 80)
      .value(this.style.getOverlayOpacity())
      .format("%d%%")
      .build()
    );

    return items;
  }

  @Override
  public void onItemSelected(final SettingItem item, final int position)
  {
    super.onItemSelected(item, position);

    // Ids 2 and 3 change style and fall through to applyBackgroundDesign. Id 1 and unknown ids
    // return without applying anything.
    switch (item.getId()) {
      case 1:
        this.setupPager();
        return;

      case 2:
        final int opacity = ((SliderItem)item).getValue();

        this.style.setOverlayOpacity(opacity);
        break;

      case 3:
        // Turning on the override makes createItems show isLightBackground instead of the
        // lightness computed from the color.
        this.style.setLightOverride(true);
        this.style.setLightBackground(((ValueItem)item).isChecked());
        break;

      default:
        return;
    }

    this.viewModel.applyBackgroundDesign(this.style, true);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    final ColorItem color;
    final String url = this.prefs.getProfileName();

    // A non-empty profile path means an image background. Otherwise the stored color is wrapped in
    // a NamedColorItem, with -1 turned into 0; for example, a stored -1 gives NamedColorItem(0,
    // "Selected").
    if ((url == null) || url.isEmpty()) {
      int bgColor = this.prefs.getHomepageBackgroundColor();

      if (bgColor == -1) {
        bgColor = 0;
      }

      color = new NamedColorItem(bgColor, "Selected");
    }
    else {
      color = new DefaultColorItem();
    }

    this.adapter = new ColorSwatchAdapter(this.requireContext());
    this.adapter.selectItem(color);
    this.adapter.setClickListener(this::onItemClick);

    // Keep the parent from taking the gesture while the list can still scroll back
    this.recycler.setOnTouchListener((v, event) -> {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // On touch-down the parent is blocked from intercepting only while the list can still
          // scroll left. Touch-up releases it, and returning false leaves normal RecyclerView
          // handling intact.
          v.getParent().requestDisallowInterceptTouchEvent(v.canScrollHorizontally(-1));
          break;

        case MotionEvent.ACTION_UP:
          v.getParent().requestDisallowInterceptTouchEvent(false);
          break;
      }

      return false;
    });

    // An image background opens on its option list. A color background opens on the swatches,
    // posted so the recycler has a measured width when setupPager computes the page size.
    if (color instanceof DefaultColorItem) {
      this.refreshItems();
    }
    else {
      this.recycler.post(this::setupPager);
    }
  }

  /**
   * The image swatch opens the picker, and a missing picker activity is only logged. A color
   * swatch acts only when it differs from the current selection: it clears the image, stores the
   * color (0 becomes -1) and resets override and opacity.
   */
  public final void applyItem(final ColorItem item, final int position)
  {
    if (item instanceof DefaultColorItem) {
      try {
        this.imagePicker.launch(null);
      }
      catch (final ActivityNotFoundException e) {
        Timber.e(e);
      }
      return;
    }

    if ((position != this.adapter.getSelectedIndex()) && (item instanceof NamedColorItem)) {
      final int color = ((NamedColorItem)item).getColor();

      BackgroundCache.clearCache(this.requireContext());
      // An empty path is treated like null by onViewCreated, so the next visit restores the color
      // swatch.
      this.prefs.setProfileName("");
      this.prefs.setHomepageBackgroundColor((color == 0) ? -1 : color);
      this.style.setLightOverride(false);
      this.style.setOverlayOpacity(0);

      OptionFlags.getInstance().setSansSerif(true).setMonospace(true);
      this.viewModel.applyBackgroundDesign(this.style, false);
      this.viewModel.signalRefresh();
      this.viewModel.signalChange();
      this.adapter.setSelectedIndex(position);
      // Rebuilds the option list even though the swatches stay on screen, so the action row
      // summary is current when the user switches back.
      this.refreshItems();
    }
  }

  public final void setupPager()
  {
    if ((this.adapter == null) || (this.recycler == null) || (this.recycler.getLayoutManager() == null)) {
      return;
    }

    // pageSize is the number of 56dp swatches that fit across the width, rounded up. At 1080px
    // width and density 3, 1080/168 = 6.43, which gives 7.
    final int pageSize = (int)Math.ceil((float)this.recycler.getWidth() / ViewUtils.dpToPx(this.requireContext(), 56.0F));
    final LinearLayoutPagerManager layoutManager = (LinearLayoutPagerManager)this.recycler.getLayoutManager();

    // At least 1 so that a zero width before layout does not produce empty pages.
    layoutManager.setItemsPerPage(Math.max(1, pageSize));

    this.recycler.setAdapter(this.adapter);
    // Scrolls so the selection sits near the middle of a page. With selection 10 and page 7, 10 -
    // 3 = 7, and Math.max keeps early indexes at 0.
    this.recycler.scrollToPosition(Math.max(0, this.adapter.getSelectedIndex() - pageSize / 2));
  }

  public final void setupListPager()
  {
    if ((this.listAdapter == null) || (this.recycler == null) || (this.recycler.getLayoutManager() == null)) {
      return;
    }

    final LinearLayoutPagerManager layoutManager = (LinearLayoutPagerManager)this.recycler.getLayoutManager();

    // Five rows per page, the same value the base class uses when it first creates the layout
    // manager.
    layoutManager.setItemsPerPage(5);
    this.recycler.setAdapter(this.listAdapter);
  }

  public final void refreshItems()
  {
    // Requires listAdapter, so it must not run before the base onViewCreated has created it.
    this.listAdapter.setItems(this.createItems());
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // viewModel is assigned in the base onCreate, so this line must follow the super call.
    this.style = this.viewModel.getBackgroundDesign();
  }
}
