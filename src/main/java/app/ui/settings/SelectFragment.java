/*
 * Shows a single-choice list of action ids grouped under text headers and returns the picked id to
 * the parent with setFragmentResult under TAG. Arguments made by createArguments preselect an id
 * and set disposable mode. In disposable mode a tap submits and closes at once; otherwise a tap
 * only checks the row and a top-bar item confirms. selectedPosition tracks the checked row, and
 * selectPosition keeps at most one SimpleItem checked.
 */
package app.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.cache.BundleBuilder;
import app.progress.TopBar;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.CheckItemBinder;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.SimpleItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.util2.MenuItemHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class SelectFragment extends PlaceholderListFragment {

    /**
     * TAG is the result key, so a parent listening for the choice must use the same key.
     */
    public static final String TAG = SelectFragment.class.getName();

    public ItemAdapter adapter;
    public TopBar host;
    public boolean disposable = false;
    public int selectedPosition = -1;

    /**
     * A negative id and a false flag are left out of the bundle, and loadItems reads missing keys
     * as id 0 and false. For example, createArguments(-1, false) gives an empty bundle that
     * preselects the row with id 0.
     */
    public static Bundle createArguments(int id, boolean disposable) {
        Bundle args = new Bundle();
        if (id >= 0) {
            args.putInt("id", id);
        }
        if (disposable) {
            args.putBoolean("disposable", true);
        }
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ItemAdapter(Collections.emptyList());

        ItemBinder binder = new CheckItemBinder();
        binder.setClickListener((ItemClickListener<SimpleItem>) (itemView, position, item) -> onItemClick(itemView, position, item));
        adapter.register(SimpleItem.class, binder);
        adapter.register(TextItem2.class, new TextItemBinder2());

        recyclerView.setAdapter(adapter);
        loadItems();
    }

    @Override
    public void configureHeader(TopBar host) {
        super.configureHeader(host);
        MenuItemHelper.setupItem(host, getString(R.string.str02cc));
        // loadItems adds its confirm item to host, so host must be set before loadItems runs in
        // non-disposable mode.
        this.host = host;
    }

    public final void loadItems() {
        List<Object> items = new ArrayList<>();
        // The row with id 0 comes first and is also the fallback selection.
        items.add(new SimpleItem(0, getString(R.string.str024c), false));
        items.add(new TextItem2(getString(R.string.str0324)));

        // Each array sets the display order of its group, and ActionTitles supplies each row's
        // title.
        int[] tabActions = new int[] {5, 10, 11, 12, 13, 9, 16, 27};
        for (int tabAction : tabActions) {
            items.add(new SimpleItem(tabAction, ActionTitles.titleFor(requireContext(), tabAction), false));
        }

        items.add(new TextItem2(getString(R.string.str0163)));

        int[] windowActions = new int[] {7, 8, 28, 26, 14, 15, 24, 25, 29};
        for (int windowAction : windowActions) {
            items.add(new SimpleItem(windowAction, ActionTitles.titleFor(requireContext(), windowAction), false));
        }

        items.add(new TextItem2(getString(R.string.str004a)));

        int[] urlActions = new int[] {4};
        for (int urlAction : urlActions) {
            items.add(new SimpleItem(urlAction, ActionTitles.titleFor(requireContext(), urlAction), false));
        }

        items.add(new TextItem2(getString(R.string.a0x)));

        int[] pageActions = new int[] {19, 1, 20, 6, 18, 17, 2, 3};
        for (int pageAction : pageActions) {
            items.add(new SimpleItem(pageAction, ActionTitles.titleFor(requireContext(), pageAction), false));
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();

        // An absent bundle or key gives id 0.
        int selectedId = getArguments() == null ? 0 : getArguments().getInt("id", 0);
        disposable = getArguments() != null && getArguments().getBoolean("disposable", false);

        int selectedIndex = 0;
        // Headers are skipped by the instanceof test, and the first SimpleItem with a matching id
        // wins. Id 4 lands at index 21, after the header, 8 tab rows, a header, 9 window rows and
        // another header. An unknown id stays at index 0.
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof SimpleItem && ((SimpleItem) item).getId() == selectedId) {
                selectedIndex = i;
                break;
            }
        }

        selectPosition(selectedIndex);
        recyclerView.scrollToPosition(selectedIndex);

        // The confirm item is added only in non-disposable mode, because disposable mode confirms
        // on tap.
        if (!disposable) {
            host.addMenuItem(new TopBar.TopBarItem(0, 0, null, getString(R.string.str002e)), this::onBackClick);
        }
    }

    private void onItemClick(View view, int position, SimpleItem item) {
        // Only SimpleItem rows have a click listener, so header rows never reach this. In
        // disposable mode a tap on the already-selected row still confirms.
        selectPosition(position);
        if (disposable) {
            confirmSelection();
        }
    }

    private void onBackClick(View view) {
        confirmSelection();
    }

    public final boolean submitSelection() {
        // The method returns false and sets no result when nothing is selected, when the position
        // is out of range, or when the row is a header.
        if (selectedPosition < 0 || selectedPosition >= adapter.getItemCount()) {
            return false;
        }

        Object item = adapter.getItems().get(selectedPosition);
        if (!(item instanceof SimpleItem)) {
            return false;
        }

        int result = ((SimpleItem) item).getId();
        Bundle data = BundleBuilder.create().putInt("id", result).getBundle();
        // The result is published to the parent manager before the screen is popped, so the
        // listener gets it.
        getParentFragmentManager().setFragmentResult(TAG, data);
        return true;
    }

    public final void confirmSelection() {
        if (submitSelection()) {
            // The screen closes only after a result was actually set.
            requireActivity().onBackPressed();
        }
    }

    public final void selectPosition(int position) {
        // Re-selecting the same row or passing an out-of-range position changes nothing.
        if (selectedPosition == position || position < 0 || position >= adapter.getItemCount()) {
            return;
        }

        int previousPosition = selectedPosition;
        selectedPosition = position;

        // The old row is unchecked and rebound before the new one is checked, so moving from 2 to
        // 5 notifies both rows.
        if (previousPosition >= 0) {
            Object previousObj = adapter.getItems().get(previousPosition);
            if (previousObj instanceof SimpleItem) {
                ((SimpleItem) previousObj).setChecked(false);
                adapter.notifyItemChanged(previousPosition);
            }
        }

        Object currentObj = adapter.getItems().get(position);
        if (currentObj instanceof SimpleItem) {
            ((SimpleItem) currentObj).setChecked(true);
            adapter.notifyItemChanged(position);
        }
    }
}
