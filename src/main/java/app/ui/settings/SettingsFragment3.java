/*
 * Builds a settings list of checkable toggles and one action row, backed by ReaderSettings and the
 * reading and layout flag objects it returns. Which toggles appear depends on the Android version,
 * so clicks are routed by item id, not by position. A toggle flips the item, writes the new state
 * into the held flags object and saves that object back; changes to reading flags also set
 * OptionFlags highlighted. The action row opens FlagOptionsFragment directly when getFontHeight is
 * non-zero, and otherwise after a confirmation dialog.
 */
package app.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.dialog.DialogBuilder;
import app.flags.OptionFlags;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import inject.AppComponent2;
import app.progress.TopBar;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.ui.util.FragmentUtils;
import app.ui.util.UiMessages;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;


import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment3 extends PlaceholderListFragment {
    public final ReaderSettings settings;
    public final ReaderOptions generalPrefs;
    public final ViewFlags featurePrefs;
    public ItemAdapter itemAdapter;

    public SettingsFragment3() {
        settings = AppComponent2.getReaderSettings();
        // Both flag objects are read once and then kept; each toggle mutates them and saves them
        // again, so later toggles build on earlier ones.
        generalPrefs = settings.getReadingFlags();
        featurePrefs = settings.getLayoutFlags();
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ViewStyles.styleEdgeEffect(recyclerView);

        List<Object> items = new ArrayList<>();
        items.add(new CheckableItem(4, getString(R.string.str02ae), getString(R.string.str02af), generalPrefs.isUseSerif()));
        items.add(new CheckableItem(1, getString(R.string.str02e5), settings.isNightMode()));
        // Rows 3, 7 and 5 exist only from KitKat, Lollipop and O onward, so row positions differ
        // between devices while ids stay fixed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            items.add(new CheckableItem(3, getString(R.string.a0t), generalPrefs.isShowLineNumbers()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The row is checked when paging is off, so its checked state is the inverse of
            // isPagingEnabled.
            items.add(new CheckableItem(7, getString(R.string.str00fe), getString(R.string.str00ff), !featurePrefs.isPagingEnabled()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            items.add(new CheckableItem(5, getString(R.string.str038f), getString(R.string.str0390), generalPrefs.isAllowSelect()));
        }
        items.add(new ListItem(6, getString(R.string.str0397), getString(R.string.str0399)));

        itemAdapter = new ItemAdapter(items);
        ItemBinder binder = new ActionItemAdapter();
        // The adapter picks a binder by item class: ListItem rows go to onRowClick and
        // CheckableItem rows to onToggleClick; the cast fixes the lambda's generic item type.
        binder.setClickListener((ItemClickListener<ListItem>) (v, i, item) -> onRowClick(v, i, item));
        itemAdapter.register(ListItem.class, binder);

        binder = new CheckableItemAdapter();
        binder.setClickListener((ItemClickListener<CheckableItem>) (v, i, item) -> onToggleClick(v, i, item));
        itemAdapter.register(CheckableItem.class, binder);

        recyclerView.setAdapter(itemAdapter);
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str02d8);
    }

    private void onRowClick(View view, int position, ListItem item) {
        final int id = item.getId();
        if (id == 6) {
            showClearDialog();
        }
    }

    public final void onToggleClick(View v, int position, CheckableItem item) {
        final int id = item.getId();
        if (id == 4) {
            // Each toggle flips the item first and then stores item.getChecked(), so the saved
            // value always matches the visible box.
            item.setChecked(!item.getChecked());
            generalPrefs.setUseSerif(item.getChecked());
            settings.setReadingFlags(generalPrefs);
            // Reading-flag changes also set the OptionFlags highlight; the night mode and paging
            // toggles do not.
            OptionFlags.getInstance().setHighlighted(true);
        } else if (id == 1) {
            item.setChecked(!item.getChecked());
            settings.setNightMode(item.getChecked());
        } else if (id == 2) {
            item.setChecked(!item.getChecked());
            generalPrefs.setKerning(item.getChecked());
            settings.setReadingFlags(generalPrefs);
            OptionFlags.getInstance().setHighlighted(true);
        } else if (id == 3) {
            item.setChecked(!item.getChecked());
            generalPrefs.setShowLineNumbers(item.getChecked());
            settings.setReadingFlags(generalPrefs);
            OptionFlags.getInstance().setHighlighted(true);
            // The explanation is shown only when line numbers are turned on.
            if (item.getChecked()) {
                UiMessages.showMessageRes(requireContext(), R.string.a0t, R.string.a0u);
            }
        } else if (id == 5) {
            item.setChecked(!item.getChecked());
            generalPrefs.setAllowSelect(item.getChecked());
            settings.setReadingFlags(generalPrefs);
            OptionFlags.getInstance().setHighlighted(true);
        } else if (id == 6) {
            showClearDialog();
        } else if (id == 7) {
            item.setChecked(!item.getChecked());
            // A checked row means paging off, so the inverse is passed on: checking the box calls
            // setFeatureEnabled(false).
            setFeatureEnabled(!item.getChecked());
        }
        // Runs after every branch, so the clicked row is rebound even when only a dialog was
        // opened.
        itemAdapter.notifyItemChanged(position);
    }

    public final void showClearDialog() {
        // A non-zero font height skips the confirmation and goes straight to FlagOptionsFragment.
        if (settings.getFontHeight() != 0) {
            FragmentUtils.replaceWithClass(this, FlagOptionsFragment.class);
        } else {
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str0397)
                    .setMessage(R.string.str01fa)
                    .setCheckbox(R.string.str0398, false)
                    .setCheckboxRequired(true)
                    .setPositiveButton(android.R.string.ok, this::onClearConfirmed)
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void onClearConfirmed(View view, final DialogBuilder.DialogResult result) {
        // The checkbox state in result is not read; confirming always opens FlagOptionsFragment.
        FragmentUtils.replaceWithClass(this, FlagOptionsFragment.class);
    }

    /**
     * true turns paging on; the layout flags are saved right after they change.
     */
    public final void setFeatureEnabled(boolean value) {
        featurePrefs.setPagingEnabled(value);
        settings.setLayoutFlags(featurePrefs);
    }
}
