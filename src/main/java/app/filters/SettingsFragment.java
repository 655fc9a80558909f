/*
 * Shows a list of toggle rows for filtering settings and acts on taps. onViewCreated builds up to
 * five FlagItem rows from ReaderSettings, with ids 1 to 5. onItemClick switches on that id: some
 * rows flip a setting and redraw, and two open other screens. Only the row with id 2 sets the
 * changed flag; onPause then pushes that setting to the FilterEngine on a background thread.
 */
package app.filters;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.features.AppConfigs;
import app.filter.FilterEngine;
import app.flags.OptionFlags;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import app.progress.TopBar;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.FlagItemListAdapter;
import app.ui.util.FragmentUtils;
import app.util2.AppChannels;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.SettingsHelper;
import app.util2.SizeFormatter;
import app.util2.UiThreads;
import inject.AppComponent2;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PlaceholderListFragment implements FlagItemListAdapter.FlagItemClickListener {
    public FlagItemListAdapter adapter;
    public FilterEngine prefs;
    public ReaderSettings settings;
    public boolean changed = false;

    /**
     * Runs off the main thread from onPause and copies the system-font setting into
     * prefs.setEnabled.
     */
    private void applyChanges() {
        prefs.setEnabled(settings.isSystemFont());
    }

    @Override
    public void onItemClick(View view, int position, FlagItem item) {
        switch (item.getId()) {
            case 1:
                // The flags object is read, changed and written back as a whole, so the other
                // flags in it are kept.
                ReaderOptions readingFlags = this.settings.getReadingFlags();
                readingFlags.setPrimary(item.toggleChecked());
                this.settings.setReadingFlags(readingFlags);
                OptionFlags.getInstance().setHighlighted(true);
                // When on, the subtitle shows the rule count and load time; when off, it shows a
                // fixed string. This matches the subtitle onViewCreated builds.
                item.setSubtitle(item.isChecked() ? getString(R.string.str003f, Integer.valueOf(this.settings.getFilterRuleCount()), SizeFormatter.formatTime(this.settings.getFilterLoadTime())) : getString(R.string.str00fd));
                break;
            case 2:
                this.changed = true;
                this.settings.setSystemFont(item.toggleChecked());
                break;
            case 3:
                // Navigation rows return early because their own row state did not change, so no
                // redraw is needed.
                FragmentUtils.replaceWithClass(this, CustomFiltersFragment.class);
                return;
            case 4:
                FragmentUtils.replaceWithClass(this, SubscriptionsFragment.class);
                return;
            case 5:
                ViewFlags layoutFlags = this.settings.getLayoutFlags();
                layoutFlags.setCompact(item.toggleChecked());
                this.settings.setLayoutFlags(layoutFlags);
                SettingsHelper.setEnabled(this.getContext(), layoutFlags.isCompact(), false);
                break;
            default:
                return;
        }

        // Redraws the toggled row. The item animator is set to null in onViewCreated, so the
        // redraw runs without a change animation.
        this.adapter.notifyItemChanged(position);
    }

    @Override
    public void onPause() {
        // changed is set only by the row with id 2, so other toggles never trigger the background
        // apply.
        if (this.changed) {
            UiThreads.runInBackground(() -> this.applyChanges());
        }

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<FlagItem> items = new ArrayList<>();
        boolean primary = this.settings.getReadingFlags().isPrimary();
        String subtitle;
        if (primary) {
            subtitle = this.getString(R.string.str003f, Integer.valueOf(this.settings.getFilterRuleCount()), SizeFormatter.formatTime(this.settings.getFilterLoadTime()));
        }
        else {
            subtitle = this.getString(R.string.str00fd);
        }

        items.add(new FlagItem(1, this.getString(R.string.str007b), subtitle, primary));
        items.add(new FlagItem(2, this.getString(R.string.str012b), this.getString(R.string.str012c), this.settings.isSystemFont()));
        items.add(new FlagItem(3, this.getString(R.string.str00c9), this.getString(R.string.str00ca)));
        items.add(new FlagItem(4, this.getString(R.string.str016c), this.getString(R.string.str016d)));
        // Row 5 is added only when a channel is supported or available and the config flags are
        // not off. It is shown but disabled unless the reading flags are local-only.
        boolean featureEnabled = !AppConfigs.getConfig().getFlags().isOff();
        if ((AppChannels.isSupported() || AppChannels.isAvailable()) && featureEnabled) {
            boolean localOnly = this.settings.getReadingFlags().isLocalOnly();
            FlagItem compactItem = new FlagItem(5, this.getString(R.string.str0147), this.getString(R.string.str0148), featureEnabled && SettingsHelper.isEnabled());
            boolean enabled;
            if (localOnly && featureEnabled) {
                enabled = true;
            }
            else {
                enabled = false;
            }

            compactItem.setEnabled(enabled);
            items.add(compactItem);
        }

        this.adapter = new FlagItemListAdapter(items);
        this.adapter.setItemClickListener(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str007b);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppComponent2.get(context).inject(this);
    }
}
