/*
 * Shows the hosts held in a SiteRepository as a sorted list of titles, with a placeholder when the
 * list is empty. A tap on a row opens DomainOptionsFragment for that host. A long press offers a
 * one-entry menu that deletes the host from the store and from the adapter. The toolbar add button
 * asks for a host or URL, reduces it to an ASCII host and opens the same options page. The list is
 * reloaded from the store only when that page posts a result whose changed flags have bit 0 set.
 */
package app.ui.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.url.UrlHelper;
import app.dialog.DialogBuilder;
import inject.AppComponent2;
import app.site.config.SiteConfs;
import app.site.config.store.SiteRepository;
import app.sitesettings.DomainOptionsFragment;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.list.ItemDiffCallback;
import app.ui.list.ItemViewHolder;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.ui.util.ThemeUtils;
import app.ui2.ClassNameComparator;
import app.progress.TopBar;
import app.theme.ThemeDrawables;
import app.util2.MenuItemHelper;
import app.ui.util.FragmentUtils;


import mark.viz.gp.R;

import java.util.Collections;
import java.util.List;

/**
 * bookmarkStore must be assigned before onViewCreated runs, because reloadList reads it there.
 */
public class BookmarkFragment extends PlaceholderListFragment {
    public SingleLayoutAdapter<String> adapter;
    public SiteRepository bookmarkStore;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onViewCreated in the fragment lifecycle, so this runs before the
        // first reloadList.
        AppComponent2.get(context).inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter starts with an empty list and each item is bound as the title text only;
        // reloadList supplies the real hosts.
        adapter = new SingleLayoutAdapter<String>(ViewFactory.emptyType(), Collections.emptyList()) {
            @Override
            public void bindItem(ItemViewHolder holder, String item, int position) {
                holder.setText2(ViewFactory.TITLE_ID, item);
            }
        };
        adapter.setClickListener((v, i) -> onItemClick(v, i));
        adapter.setLongClickListener((v, i) -> onItemLongClick(v, i));
        recyclerView.setAdapter(adapter);
        // Fills the list and sets the placeholder in one step, so a store with no hosts shows the
        // placeholder straight away.
        reloadList();
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str005e);
        final String title = getString(R.string.str0022);
        Drawable icon = ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328);
        TopBar.TopBarItem item = new TopBar.TopBarItem(0, 0, icon, title);
        toolbar.addMenuItem(item, this::onAddClick);
    }

    private void onAddClick(View view) {
        showAddDialog();
    }

    public final void showAddDialog() {
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0022)
                .setCanceledOnTouchOutside(false)
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, this::onUrlEntered)
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    private void onUrlEntered(View view, DialogBuilder.DialogResult result) {
        // Leaves the dialog result unused when the single edit field is judged empty by
        // hasEmptyEntry.
        if (ThemeUtils.hasEmptyEntry(result.edit, 1)) {
            return;
        }
        String input = result.edit[0].trim();
        String url = SiteConfs.toAsciiHost(
                input.contains("://") ? UrlHelper.instance.getAuthority(input) : input);
        // Nothing is written to the store here; the host only shows up in the list if the options
        // page reports a change.
        openUrl(url);
    }

    public final void openUrl(String url) {
        openPage(url);
    }

    private void onItemClick(View view, int position) {
        String item = adapter.getItem(position);
        openPage(item);
    }

    private boolean onItemLongClick(View view, int position) {
        showItemMenu(position, view);
        return true;
    }

    public final void openPage(String url) {
        Bundle args = DomainOptionsFragment.newArgs(url);
        // The listener is registered again on each open with this fragment as its lifecycle owner;
        // the key "result" has to match the one the options page posts under.
        getParentFragmentManager().setFragmentResultListener("result", this, (key, result) -> onResultChanged(key, result));
        FragmentUtils.replaceWithArgs(this, DomainOptionsFragment.class, args);
    }

    private void onResultChanged(String key, Bundle result) {
        // Only bit 0 of "changed" counts: changed 3 gives 3 & 1 = 1 and reloads, changed 2 gives
        // 0, and a missing key defaults to 0.
        if ((result.getInt("changed", 0) & 1) != 0) {
            reloadList();
        }
        // Drops any result still held under the key, so an old bundle is not handed to the next
        // listener.
        getParentFragmentManager().clearFragmentResult("result");
    }

    public final void showItemMenu(int position, View view) {
        DialogBuilder.create(requireContext())
                .setItems2(new String[]{
                        getString(R.string.str0013)
                }, (parent, itemView, which, id) -> onDeleteChoice(position, parent, itemView, which, id))
                .showAsDropDown(view);
    }

    private void onDeleteChoice(int position, AdapterView parent, View view, int which, long id) {
        // The menu has a single entry, so every choice means delete and which is not read.
        removeItem(position);
    }

    public final void removeItem(int position) {
        // The host is read before the adapter row is removed, because position indexes the
        // adapter's current list.
        String item = adapter.getItem(position);
        bookmarkStore.remove(item);
        adapter.removeItem(position);
        // Shows the placeholder once the last host is removed.
        setShowPlaceholder(adapter.getItemCount() == 0);
    }

    public final void reloadList() {
        // The list returned by getHosts is sorted in place with ClassNameComparator before it
        // reaches the adapter.
        List<String> items = this.bookmarkStore.getHosts();
        Collections.sort(items, new ClassNameComparator());
        // ItemDiffCallback compares the adapter's current items with the new list, so only the
        // rows that differ are updated and animated.
        adapter.setItemsWithDiff(items, new ItemDiffCallback(adapter.getItems(), items));
        setShowPlaceholder(items.isEmpty());
    }

}
