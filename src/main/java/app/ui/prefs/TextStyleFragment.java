/*
 * Panel for the view model's favorite button layout, edited in place: two size sliders, a percent
 * slider and two toggles, each pushed at once with applyFavoriteDesign. A size of 0 in the layout
 * means default. It is shown as 24, the slider minimum, and turned back into 0 when saved.
 */
package app.ui.prefs;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.ui.util.ResourceUtils;

import app.flags.OptionFlags;
import app.homepage.style.ButtonLayout;
import app.ui.prefs.model.option.SettingItem;
import app.ui.prefs.model.option.SliderItem;
import app.ui.prefs.model.option.ValueItem;

import mark.viz.gp.R;

public class TextStyleFragment extends BaseStyleFragment
{
  public ButtonLayout style;

  @Override
  public List<SettingItem> createItems()
  {
    final List<SettingItem> items = new ArrayList<>();

    // A stored width of 0 is shown as 24, the value labeled as default.
    final int fontSize = (this.style.getWidth() != 0) ? this.style.getWidth() : 24;
    final String textFmt = this.getString(R.string.str003c);

    items.add(SettingItem.slider(1)
      .title(this.getString(R.string.a11))
      .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw00aa))
      .range(24, 80)
      .value(fontSize)
      .defaultValue(24, textFmt)
      .format("%dpx")
      .build()
    );

    // Height follows the same rule: 0 is shown as 24.
    final int iconSize = (this.style.getHeight() != 0) ? this.style.getHeight() : 24;

    items.add(SettingItem.slider(2)
      .title(this.getString(R.string.str018c))
      .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw0051))
      .range(24, 80)
      .value(iconSize)
      .defaultValue(24, textFmt)
      .format("%dpx")
      .build()
    );

    // Percent has no explicit default here and shows the stored value as is.
    items.add(SettingItem.slider(3)
      .title(this.getString(R.string.str00c1))
      .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw0075))
      .range(0, 100)
      .value(this.style.getPercent())
      .format("%d%%")
      .build()
    );

    items.add(SettingItem.toggle(4)
      .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw003e))
      .checkedText(this.getString(R.string.str0160), this.getString(R.string.str0162))
      .uncheckedText(this.getString(R.string.str0160), this.getString(R.string.str0161))
      .checked(this.style.isLabelVisible())
      .build()
    );

    items.add(SettingItem.toggle(5)
      .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw003c))
      .checkedText(this.getString(R.string.str015d), this.getString(R.string.str015f))
      .uncheckedText(this.getString(R.string.str015d), this.getString(R.string.str015e))
      .checked(this.style.isHidden())
      .build()
    );

    return items;
  }

  @Override
  public void onItemSelected(final SettingItem item, final int position)
  {
    super.onItemSelected(item, position);

    // Slider rows set value, and toggle rows set checked. The other field keeps its 0 or false
    // fallback, which the switch does not read for that row.
    int value = 0;
    boolean checked = false;

    if (item instanceof SliderItem) {
      // A slider at 24 saves as 0, and one at 30 saves as 30.
      value = ((SliderItem)item).getValue();

      // The default value is stored as 0
      if (value == ((SliderItem)item).getDefaultValue()) {
        value = 0;
      }
    }
    else if (item instanceof ValueItem) {
      checked = ((ValueItem)item).isChecked();
    }

    switch (item.getId()) {
      case 1:
        this.style.setWidth(value);
        this.viewModel.applyFavoriteDesign(this.style);
        break;

      case 2:
        this.style.setHeight(value);
        this.viewModel.applyFavoriteDesign(this.style);
        break;

      case 3:
        this.style.setPercent(value);
        this.viewModel.applyFavoriteDesign(this.style);
        break;

      case 4:
        this.style.setLabelVisible(checked);
        // Only the two toggles set this flag; the sliders apply the design without it.
        OptionFlags.getInstance().setSansSerif(true);
        this.viewModel.applyFavoriteDesign(this.style);
        break;

      case 5:
        this.style.setHidden(checked);
        OptionFlags.getInstance().setSansSerif(true);
        this.viewModel.applyFavoriteDesign(this.style);
        break;
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // viewModel is assigned in the base onCreate, so this must follow the super call.
    this.style = this.viewModel.getFavoriteDesign();
  }
}
