/*
 * Builds the top-level settings menu as a list of ListItems whose ids openItem maps to destination
 * fragments. Five title taps, each within 500 ms of the previous one, toggle a flag in
 * ReaderSettings. That flag adds or removes the row with id 12. updateItems applies the rebuilt
 * list through a DiffUtil diff so that only changed rows animate.
 */
package app.ui.settings;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.progress.TopBar;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.util.FragmentUtils;
import app.util2.MenuItemHelper;
import app.homepage.HomeFragment;
import app.flags.ReaderSettings;
import app.flags.ToggleFlags;
import app.script.list.ScriptListFragment;
import app.sitesettings.ReadingSettingsFragment;
import inject.AppComponent2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class SettingsFragment2 extends PlaceholderListFragment {

    public ReaderSettings settings;
    public ItemAdapter adapter;
    /**
     * Time of the last title tap, from elapsedRealtime, which keeps counting through deep sleep
     * and is not affected by wall-clock changes.
     */
    public long lastTapTime = 0;
    /**
     * Number of taps in the current quick series.
     */
    public int tapCount = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settings = AppComponent2.getReaderSettings();
        adapter = new ItemAdapter(Collections.emptyList());

        ItemBinder binder = new ActionItemAdapter();
        binder.setClickListener((ItemClickListener<ListItem>) (itemView, position, item) -> onItemClick(itemView, position, item));
        adapter.register(ListItem.class, binder);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        updateItems(buildItems());
    }

    @Override
    public void configureHeader(TopBar host) {
        MenuItemHelper.setupItemFromResource(host, R.string.str02d6);
        // The tap handler is attached only if the top bar has a title view.
        View titleView = host.findViewById(TopBar.titleId);
        if (titleView != null) {
            titleView.setOnClickListener(this::onTitleTap);
        }
    }

    private void onItemClick(View view, int position, ListItem item) {
        openItem(item);
    }

    // Five quick taps on the title toggle the hidden entry
    private void onTitleTap(View view) {
        long now = SystemClock.elapsedRealtime();
        // A tap within 500 ms of the previous one extends the series, and a slower one starts a
        // new series at 1. Taps at 0, 300, 600, 900 and 1200 ms reach 5, while a 600 ms gap starts
        // counting again.
        if (now - lastTapTime < 500) {
            tapCount++;
        } else {
            tapCount = 1;
        }
        lastTapTime = now;

        if (tapCount == 5) {
            ToggleFlags flags = settings.getToggleFlags();
            // The flag is flipped on the object and written back with setToggleFlags so the change
            // is stored.
            flags.setFilled(!flags.isFilled());
            settings.setToggleFlags(flags);
            // The count is cleared so that another five taps are needed to toggle back.
            tapCount = 0;
            updateItems(buildItems());
        }
    }

    public final List<Object> buildItems() {
        List<Object> items = new ArrayList<>();
        items.add(new ListItem(1, getString(R.string.str02da)));
        items.add(new ListItem(8, getString(R.string.str02de)));
        items.add(new ListItem(2, getString(R.string.str02dc)));
        items.add(new ListItem(3, getString(R.string.str02d8)));
        items.add(new ListItem(9, getString(R.string.str02dd)));
        // This label is a literal string, not a resource.
        items.add(new ListItem(11, "Proxy"));
        // Row 12 appears only while the flag is set, just before the About row.
        if (settings.getToggleFlags().isFilled()) {
            items.add(new ListItem(12, getString(R.string.str0149)));
        }
        items.add(new ListItem(5, getString(R.string.str02d7)));
        return items;
    }

    public final void openItem(ListItem item) {
        // An id with no mapping leaves target null, and the click is ignored.
        Class<? extends androidx.fragment.app.Fragment> target = null;
        int id = item.getId();
        if (id == 1) {
            target = SettingsFragment5.class;
        } else if (id == 2) {
            target = PermissionSettingsFragment.class;
        } else if (id == 3) {
            target = SettingsFragment3.class;
        } else if (id == 5) {
            target = AboutFragment.class;
        } else if (id == 8) {
            target = HomeFragment.class;
        } else if (id == 9) {
            target = ScriptListFragment.class;
        } else if (id == 10) {
            target = ReadingSettingsFragment.class;
        } else if (id == 11) {
            target = ProxySettingsFragment.class;
        } else if (id == 12) {
            target = PrivacySettingsFragment.class;
        }

        if (target != null) {
            FragmentUtils.replaceWithClass(this, target);
        }
    }

    public final void updateItems(List<Object> items) {
        ItemAdapter adapter = this.adapter;
        // The adapter is null before onViewCreated, so a call made that early does nothing.
        if (adapter == null) {
            return;
        }

        // The diff compares the current items with the new list before setItems replaces them.
        // Diffing after the swap would compare the new list with itself and dispatch no updates.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), items));
        this.adapter.setItems(items);
        result.dispatchUpdatesTo(this.adapter);
    }
}
