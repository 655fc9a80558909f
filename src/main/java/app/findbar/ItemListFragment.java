/*
 * Builds a menu for one page from its arguments and shows it in a RecyclerView, with an adapter
 * delegate registered for each item class. buildItems picks the rows from the url, title and flag
 * arguments plus mode and forceRefresh; refreshItems and submitItems then diff them into the
 * adapter. Row clicks and the link row's two actions end in dispatchMenuAction, which maps integer
 * item ids to ItemListener calls. The two reader rows write straight into ReaderSettings and
 * report onDataChanged.
 */
package app.findbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ListItem;
import app.anchor.ViewAnchor;
import app.browser.SettingsHolder;
import app.browser.url.UrlHelper;
import app.pages.PackageUtils;
import app.features.AppConfigs;
import app.flags.ReaderSettings;
import inject.AppComponent2;
import app.ui.adapters.ColorIndexItem;
import app.ui.adapters.ColorPickerDelegate;
import app.ui.adapters.FontSizeDelegate;
import app.ui.adapters.FontSizeItem;
import app.ui.adapters.LinkDelegate;
import app.ui.adapters.LinkDiffCallback;
import app.ui.adapters.LinkItem;
import app.ui.adapters.TextItemDelegate;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ItemLongClickListener;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class ItemListFragment extends GravityFragment {

    public ItemListener listener;
    public ItemAdapter adapter;
    public RecyclerView recyclerView;
    public ReaderSettings settings;
    /**
     * 0 hides item 7; 3 switches the list to the reader rows (colour and font size) plus item 8,
     * unless forceRefresh is set.
     */
    public int mode;
    /**
     * Set only by item 8; once true it keeps the normal rows even while mode is 3, and nothing
     * here clears it.
     */
    public boolean forceRefresh;

    public interface ItemListener {
        void onNewTab();
        void onHistory();
        void onSettings();
        void onLayoutChanged(boolean paginated);
        void onDismiss();
        void onDataChanged();
        void onDownloads();
        void onOpenBookmarks();
        void onPrivacy();
    }



    private void setupRecyclerView(RecyclerView rv) {
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setItemAnimator(new DefaultItemAnimator());
        ViewStyles.styleEdgeEffect(rv);
    }

    private void onItemClick(View v, int pos, ListItem item) {
        dispatchMenuAction(item.getId());
    }

    private boolean onItemLongClick(View v, int pos, ListItem item) {
        // Only item 8 reacts to a long press, closing the menu through onDismiss; returning false
        // for the rest leaves the press unconsumed.
        if (8 == item.getId()) {
            if (listener != null) {
                listener.onDismiss();
            }
            return true;
        }
        return false;
    }

    private void onOptionChanged(int option) {
        settings.setSelectionStart(option);
        notifyChanged();
    }

    private void onSpinnerChanged(int selected) {
        settings.setTextAlignment(selected);
        notifyChanged();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView rv = new RecyclerView(requireContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        rv = new ViewAnchor<>(rv, lp).apply(view -> setupRecyclerView(view)).getView();
        recyclerView = rv;
        return rv;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settings = AppComponent2.getReaderSettings();
        // Starting empty makes the first submitItems diff insert every row.
        adapter = new ItemAdapter(Collections.emptyList());
        LinkDelegate linkDelegate = new LinkDelegate();
        linkDelegate.setListener(new LinkDelegate.LinkActionListener() {
            @Override
            public void onFirstAction() {
                // The link row's two actions reuse ids 5 and 6 of dispatchMenuAction.
                dispatchMenuAction(5);
            }
            @Override
            public void onSecondAction() {
                dispatchMenuAction(6);
            }
        });
        adapter.register(LinkItem.class, linkDelegate);

        ItemBinder textBinder = new TextItemDelegate();
        textBinder.setClickListener((ItemClickListener<ListItem>) (v, pos, item) -> onItemClick(v, pos, item));
        textBinder.setLongClickListener((ItemLongClickListener<ListItem>) (v, pos, item) -> onItemLongClick(v, pos, item));
        adapter.register(ListItem.class, textBinder);

        FontSizeDelegate fontSizeDelegate = new FontSizeDelegate();
        fontSizeDelegate.setListener(sel -> onOptionChanged(sel));
        adapter.register(FontSizeItem.class, fontSizeDelegate);

        ColorPickerDelegate colorDelegate = new ColorPickerDelegate();
        // Read once here; a later change to the setting reaches the delegate only when the view is
        // created again.
        colorDelegate.setDarkMode(settings.isAnimating());
        colorDelegate.setListener(sel -> onSpinnerChanged(sel));
        adapter.register(ColorIndexItem.class, colorDelegate);

        recyclerView.setAdapter(adapter);
        refreshItems();

        ViewUtils.focusFirstItem(recyclerView);
    }

    public final List<Object> buildItems() {
        List<Object> list = new ArrayList();
        Bundle args = getArguments();
        // Missing arguments act as an empty Bundle: url and title are null and flag is 0.
        if (args == null) {
            args = new Bundle();
        }
        String url = args.getString("url");
        String title = args.getString("title");
        int flags = args.getInt("flag");
        // Bit 1 of flag adds item 1 and is passed to the link row; bit 2 picks the label of item
        // 3.
        boolean hasReaderFlag = (flags & 1) != 0;
        boolean paginated = (flags & 2) != 0;
        boolean isWebUrl = UrlHelper.instance.isWebUrl(url);
        // Only non-web URLs are checked with PackageUtils, so a web URL never counts as handled by
        // the app.
        boolean handledByApp = !isWebUrl && PackageUtils.isInternalUrl(requireContext(), url);
        list.add(new LinkItem(url, title, hasReaderFlag));
        // Example: flag 3, a web URL and mode 0 give the link row, items 1, 2 and 3, possibly item
        // 4, and neither item 7 nor 8. Mode 3 instead gives the link row, the colour and font-size
        // rows, item 7 and item 8.
        boolean readerActive = !forceRefresh && mode == 3;
        if (!readerActive) {
            if (hasReaderFlag) {
                list.add(new ListItem(1, getString(R.string.a0n)));
            }
            if (isWebUrl) {
                list.add(new ListItem(2, getString(R.string.str0038)));
            }
            list.add(new ListItem(3, getString(paginated ? R.string.str02ec : R.string.str02eb)));
            // Item 4 needs all of these: local-only reading flags, a non-empty URL the app does
            // not handle, a web URL, no match in the config's matchesWls, and an enabled script
            // store entry for that URL.
            boolean historyAllowed = AppComponent2.getReaderSettings().getReadingFlags().isLocalOnly()
                    && !handledByApp
                    && url != null && !url.isEmpty();
            if (historyAllowed && isWebUrl && !AppConfigs.getConfig().matchesWls(url)) {
                if (SettingsHolder.getPreferences().getScriptStore().isEnabledFor(url)) {
                    list.add(new ListItem(4, getString(R.string.a0q)));
                }
            }
        } else {
            list.add(new ColorIndexItem(settings.getTextAlignment()));

            list.add(new FontSizeItem(settings.getSelectionStart()));
        }
        if (mode != 0) {
            // Any non-zero mode adds item 7; its label depends only on mode, so it keeps the
            // mode-3 label after item 8 has been used.
            int menuId = mode == 3 ? R.string.str0191 : R.string.str02e4;
            list.add(new ListItem(7, getString(menuId)));
        }
        if (readerActive) {
            list.add(new ListItem(8, getString(R.string.str0210)));
        }
        return list;
    }

    public final void refreshItems() {
        // Skipped until the fragment is added and its adapter exists, so setMode before then only
        // stores the mode and the list is built in onViewCreated.
        if (!isAdded() || adapter == null) {
            return;
        }
        List<Object> items = buildItems();
        submitItems(items);
    }

    public final void dispatchMenuAction(int id) {
        // Without a listener nothing runs, not even item 8's local refresh.
        if (listener == null) {
            return;
        }
        switch (id) {
            case 1:
                listener.onOpenBookmarks();
                break;
            case 2:
                listener.onDownloads();
                break;
            case 3:
                listener.onPrivacy();
                break;
            case 4:
                listener.onHistory();
                break;
            case 5:
                listener.onNewTab();
                break;
            case 6:
                listener.onSettings();
                break;
            case 7:
                // Passes true for every mode except 3.
                listener.onLayoutChanged(mode != 3);
                break;
            case 8:
                // Rebuilds in place with the normal rows while mode stays 3; no listener method is
                // called.
                forceRefresh = true;
                refreshItems();
                break;
            default:
        }
    }

    public final void notifyChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setMode(int mode) {
        // An equal mode returns before any rebuild.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        refreshItems();
    }

    public final void submitItems(List<Object> items) {
        // The diff is taken against the adapter's current items before setItems replaces them;
        // taken afterwards, it would compare the new list with itself and dispatch no changes.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new LinkDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }
}
