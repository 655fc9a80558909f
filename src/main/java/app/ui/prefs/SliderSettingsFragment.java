/*
 * Builds four sliders and one toggle over a ColorScheme taken from the view model in onCreate.
 * Each selection writes its new value into that same object and then applies it with
 * applySearchBarDesign. Three sliders run from 0 to 100 and are shown as percentages; the shadow
 * slider runs from 0 to 7 and is shown in px.
 */
package app.ui.prefs;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.ui.prefs.model.option.SettingItem;
import app.ui.prefs.model.option.SliderItem;
import app.ui.prefs.model.option.ValueItem;
import app.homepage.style.ColorScheme;
import app.ui.util.ResourceUtils;

import mark.viz.gp.R;

/**
 * 使用BaseStyleFragment实现样式调节.
 */
public class SliderSettingsFragment extends BaseStyleFragment {

    /**
     * Search bar design loaded in onCreate; onItemSelected changes it in place before applying it.
     */
    public ColorScheme settings;

    @Override
    public List<SettingItem> createItems() {
        List<SettingItem> items = new ArrayList<>();

        // Slider ids are 1, 2, 4 and 3 in display order, and the toggle is 5; the same ids select
        // the cases in onItemSelected. The pattern follows java.util.Formatter syntax, where "%%"
        // is a literal percent sign, so a value of 40 reads "40%".
        items.add(
                SettingItem.slider(1)
                        .title(getString(R.string.str00c1))
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw0075))
                        .range(0, 100)
                        .value(settings.getSaturation())
                        .format("%d%%")
                        .build()
        );

        items.add(
                SettingItem.slider(2)
                        .title(getString(R.string.str0233))
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw0025))
                        .range(0, 100)
                        .value(settings.getTransparency())
                        .format("%d%%")
                        .build()
        );

        // The shadow is limited to 0 through 7; with "%dpx" a value of 3 reads "3px".
        items.add(
                SettingItem.slider(4)
                        .title(getString(R.string.str030d))
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw009a))
                        .range(0, 7)
                        .value(settings.getBoxShadow())
                        .format("%dpx")
                        .build()
        );

        items.add(
                SettingItem.slider(3)
                        .title(getString(R.string.str030c))
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw0099))
                        .range(0, 100)
                        .value(settings.getBrightness())
                        .format("%d%%")
                        .build()
        );

        // The toggle's checked state maps to the caption placement flag of the scheme.
        items.add(
                SettingItem.toggle(5)
                        .icon(ResourceUtils.getDrawable(requireContext(), R.drawable.draw0026))
                        .checkedText(getString(R.string.str02bf), getString(R.string.str02c0))
                        .uncheckedText(getString(R.string.str02bf), getString(R.string.str02c1))
                        .checked(settings.getCaptionPlacement())
                        .build()
        );

        return items;
    }

    @Override
    public void onItemSelected(SettingItem item, int position) {
        super.onItemSelected(item, position);

        // Each case casts to the item kind built for that id in createItems: SliderItem for ids 1
        // to 4, ValueItem for 5.
        switch (item.getId()) {
            case 4:
                settings.setBoxShadow(((SliderItem) item).getValue());
                break;

            case 2:
                settings.setTransparency(((SliderItem) item).getValue());
                break;

            case 1:
                settings.setSaturation(((SliderItem) item).getValue());
                break;

            case 3:
                settings.setBrightness(((SliderItem) item).getValue());
                break;

            case 5:
                ValueItem vi = (ValueItem) item;
                settings.setCaptionPlacement(vi.isChecked());
                break;

            default:
                // An unknown id returns here, so it never reaches the apply call below.
                return;
        }

        // A single apply after the switch covers all five known ids.
        viewModel.applySearchBarDesign(settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scheme must be loaded here, before createItems reads its values.
        settings = viewModel.getSearchBarDesign();
    }
}
