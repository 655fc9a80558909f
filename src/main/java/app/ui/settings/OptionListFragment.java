/*
 * Shows two settings rows backed by ReaderSettings: row 2 picks a zoom level from array0006 in a
 * single-choice dialog, and row 1 toggles the bold flag in the layout flags. Each change is
 * written to the settings at once and only the clicked row is rebound.
 */
package app.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.dialog.DialogBuilder;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import inject.AppComponent2;
import app.progress.TopBar;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.FlagItemListAdapter;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.util2.MenuItemHelper;

import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.List;

public class OptionListFragment extends PlaceholderListFragment implements FlagItemListAdapter.FlagItemClickListener {
    public final ReaderSettings settings;
    public FlagItemListAdapter adapter;

    public OptionListFragment() {
        // Settings are fetched in the constructor, so they are ready before any view exists.
        settings = AppComponent2.getReaderSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        List<FlagItem> items = new ArrayList<>();
        // The subtitle is the entry of array0006 at the stored zoom index.
        items.add(new FlagItem(2, getString(R.string.str02a5),
                ThemeUtils.getStringArrayItem(requireContext(), R.array.array0006, settings.getZoomLevel())));
        items.add(new FlagItem(1, getString(R.string.str02e6), getString(R.string.str02e7), settings.getLayoutFlags().isBold()));

        adapter = new FlagItemListAdapter(items);
        adapter.setItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, notifyItemChanged rebinds the row without a change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str0326);
    }

    @Override
    public void onItemClick(View view, int position, FlagItem item) {
        final int id = item.getId();
        if (id == 1) {
            // toggleChecked returns the new state, which is copied into the layout flags that are
            // then saved back as a whole.
            boolean checked = item.toggleChecked();
            ViewFlags flags = settings.getLayoutFlags();
            flags.setBold(checked);
            settings.setLayoutFlags(flags);
            adapter.notifyItemChanged(position);
        } else if (id == 2) {
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str02a5)
                    .setSingleChoiceItems(R.array.array0006, settings.getZoomLevel(), (parent, itemView, index, rowId) -> onOptionSelected(item, position, parent, itemView, index, rowId))
                    .show();
        }
    }

    private void onOptionSelected(FlagItem item, int position, AdapterView parent, View view, int which, long id) {
        settings.setZoomLevel(which);
        item.setSubtitle(ThemeUtils.getStringArrayItem(requireContext(), R.array.array0006, which));
        adapter.notifyItemChanged(position);
        // Index 0 gets no popup; any other level shows str02a7 after it is saved.
        if (which != 0) {
            UiMessages.showPopupRes(requireContext(), R.string.str02a7);
        }
    }
}
