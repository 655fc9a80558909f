/*
 * A settings screen that shows reader options from ReaderSettings as a list of rows, and writes
 * each choice straight back to those settings. Row clicks are dispatched by item id to
 * single-choice dialogs, a segmented picker or an inline toggle. Each change then calls
 * refreshItems, which rebuilds every row from the settings and lets DiffUtil apply only the
 * differences to the adapter. The italic flag in the layout flags is tied to the history-length
 * value: it counts only when that value is 1 or 2, and is cleared or prompted for otherwise.
 */
package app.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DiffUtil;

import app.dialog.DialogBuilder;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.progress.SegmentedBar;
import app.progress.TopBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import inject.AppComponent2;
import app.ui.rows.SelectionItem;
import app.ui.rows.SelectionItemBinder;
import app.ui.rows.SelectionItemDiff;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.ui.theme.ThemeDrawables;
import app.util2.MenuItemHelper;
import app.ui.fragment.PlaceholderListFragment;

import mark.viz.gp.R;

public class SettingsFragment4 extends PlaceholderListFragment {
    /**
     * Fetched in onViewCreated. Every handler reads and writes it, then rebuilds the list from it.
     */
    public ReaderSettings settings;
    /**
     * Stays null until onViewCreated, which is why updateList checks for it.
     */
    public ItemAdapter adapter;
    /**
     * Built once by showStyleMenu and reused by later dialogs.
     */
    public SegmentedBar menuView = null;

    /**
     * Receives the index chosen from array0008 and stores it directly as the history length.
     */
    private void onSortChosen(AdapterView parent, View view, int position, long id) {
        settings.setHistoryLength(position);

        ViewFlags flags = settings.getLayoutFlags();
        // Collapses the choice to two cases: for example, position 0 gives mode 0, and positions 1
        // and 2 give mode 1.
        int mode = position != 2 && position != 1 ? 0 : 1;

        // The italic flag is only kept for modes 1 and 2
        if (flags.isItalic() && mode == 0) {
            flags.setItalic(false);
            settings.setLayoutFlags(flags);
        }

        refreshItems();
    }

    /**
     * Called from the dialog in showOrToggleOption with the ViewFlags read when that dialog
     * opened.
     */
    private void onDialogItemChosen(ViewFlags flags, AdapterView parent, View view, int position, long id) {
        // Dialog entries map to modes 1 and 2
        settings.setHistoryLength(position + 1);

        // The flag is set on the flags captured when the dialog opened, which are written back.
        flags.setItalic(true);
        settings.setLayoutFlags(flags);

        refreshItems();
    }

    /**
     * Saves the segment picked in the style menu, refreshes the rows and dismisses the dialog
     * passed in, so one tap both saves and closes.
     */
    private void onHighlightChanged(DialogBuilder dialog, int item) {
        settings.setVolumeKeyAction(item);
        refreshItems();
        dialog.dismiss();
    }

    /**
     * Forwards ListItem row clicks to the id dispatch in onChoiceAction.
     */
    private void onPrimaryItemClick(View view, int position, ListItem item) {
        onChoiceAction(item, position);
    }

    private void onSecondaryItemClick(View view, int position, CheckableItem item) {
        onToggleAction(item, position);
    }

    /**
     * The index in array000a is stored as the maximum height.
     */
    private void onSizeChosen(AdapterView parent, View view, int position, long id) {
        settings.setMaximumHeight(position);
        refreshItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before refreshItems below, since buildItems reads it.
        settings = AppComponent2.getReaderSettings();

        // The list is set up here rather than at construction because requireContext() needs the fragment to
        // be attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty, so the first updateList diffs against an empty list and inserts every row.
        adapter = new ItemAdapter(Collections.emptyList());

        // Binders are registered per row class. ListItem and CheckableItem rows get click
        // listeners, while TextItem2 and SelectionItem rows don't.
        ItemBinder listBinder = new ActionItemAdapter();
        listBinder.setClickListener((ItemClickListener<ListItem>) this::onPrimaryItemClick);
        adapter.register(ListItem.class, listBinder);

        ItemBinder checkableBinder = new CheckableItemAdapter();
        checkableBinder.setClickListener((ItemClickListener<CheckableItem>) this::onSecondaryItemClick);
        adapter.register(CheckableItem.class, checkableBinder);

        adapter.register(TextItem2.class, new TextItemBinder2());

        SelectionItemBinder selectionBinder = new SelectionItemBinder();
        adapter.register(SelectionItem.class, selectionBinder);

        recyclerView.setAdapter(adapter);
        refreshItems();
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str03b8);
    }

    /**
     * Preselects the current history length among the array0008 entries.
     */
    public final void showSortDialog() {
        DialogBuilder
                .create(requireContext())
                .setTitle2(R.string.str03c1)
                .setSingleChoiceItems(R.array.array0008, settings.getHistoryLength(), this::onSortChosen)
                .show();
    }

    public final List<Object> buildItems() {
        List<Object> items = new ArrayList<>();

        int sortMode = settings.getHistoryLength();
        // True only when the mode is 1 or 2 and the flag is set. For example, a stored italic flag
        // with history length 0 still shows as unchecked.
        boolean indexEnabled =
                (sortMode == 2 || sortMode == 1)
                        && settings.getLayoutFlags().isItalic();

        int colorSelection = settings.getMaximumHeight();

        // Summary row built from the same three values shown in the rows below.
        items.add(new SelectionItem(sortMode, indexEnabled, colorSelection));

        // Row ids 1 to 5 must match the ids checked in onChoiceAction and onToggleAction. Each
        // summary is the array entry at the index of the stored value.
        items.add(new ListItem(
                1,
                getString(R.string.str03c1),
                ThemeUtils.getStringArrayItem(
                        requireContext(),
                        R.array.array0008,
                        sortMode
                )
        ));

        items.add(new ListItem(
                2,
                getString(R.string.str017b),
                ThemeUtils.getStringArrayItem(
                        requireContext(),
                        R.array.array0003,
                        settings.getVolumeKeyAction()
                )
        ));

        items.add(new CheckableItem(
                3,
                getString(R.string.str0131),
                indexEnabled
        ));

        items.add(new ListItem(
                4,
                getString(R.string.a03),
                ThemeUtils.getStringArrayItem(
                        requireContext(),
                        R.array.array000a,
                        colorSelection
                )
        ));

        items.add(new CheckableItem(
                5,
                getString(R.string.str00af),
                getString(R.string.str00b0),
                settings.isFullscreenMode()
        ));

        return items;
    }

    public final void showOrToggleOption() {
        int sortMode = settings.getHistoryLength();
        // mode 1 covers history lengths 1 and 2, and mode 0 covers every other value.
        int mode = sortMode != 2 && sortMode != 1 ? 0 : 1;

        ViewFlags flags = settings.getLayoutFlags();
        // Target state is the inverse of the stored flag, not of the row's displayed check.
        boolean enable = !flags.isItalic();

        // Enabling outside modes 1 and 2 asks which of those modes to switch to
        if (enable && mode == 0) {
            // The lambda captures this flags instance, which onDialogItemChosen then updates and
            // stores.
            DialogBuilder
                    .create(requireContext())
                    .setTitle2(R.string.str03c1)
                    .setMessage(R.string.str03ab)
                    .setStatusBarStyle(1)
                    .setChoiceListItems(
                            new String[]{
                                    getString(R.string.str03c3),
                                    getString(R.string.str03c2)
                            },
                            -1,
                            (parent, view, position, id) ->
                                    onDialogItemChosen(
                                            flags,
                                            parent,
                                            view,
                                            position,
                                            id
                                    )
                    )
                    .show();
        } else {
            // Turning the flag off, or turning it on when already in mode 1, needs no prompt.
            flags.setItalic(enable);
            settings.setLayoutFlags(flags);
            refreshItems();
        }
    }

    public final void showStyleMenu() {
        // Only on first creation is the current volume key action passed in as the initial
        // selection.
        if (menuView == null) {
            menuView = new SegmentedBar(requireContext());

            int[] menuEntries = {
                    R.drawable.draw005e,
                    R.drawable.draw005f,
                    R.drawable.draw0060
            };

            menuView.setItemTextColor(ThemeDrawables.getTextColor(requireContext()));
            menuView.setItemHighlightColor(ThemeDrawables.getBorderColor(requireContext()));
            menuView.setItemDrawableTint(ThemeDrawables.getHintColor(requireContext()));
            menuView.setItemDrawaleHeight(ViewUtils.dpToPx(requireContext(), 90.0F));
            menuView.setItemDrawableWidth(ViewUtils.dpToPx(requireContext(), 50.0F));
            menuView.setItemTextSize(ThemeDrawables.getSpacing(requireContext()));
            menuView.setItemBackground(ResourceUtils.getDrawable(requireContext(), R.drawable.draw000e));

            menuView.setItemsFromResources(
                    R.array.array0003,
                    menuEntries,
                    settings.getVolumeKeyAction()
            );
        } else {
            // Detach the reused view from the previous dialog
            ((ViewGroup) menuView.getParent()).removeAllViews();
        }

        // A new dialog is created each time and shares the same menuView.
        DialogBuilder dialog =
                DialogBuilder.create(requireContext())
                        .setTitle2(R.string.str017b)
                        .setCustomView(menuView);

        dialog.show();

        // Replaced on every call after show, so onHighlightChanged dismisses the dialog that is
        // currently showing.
        menuView.setHighlightChangedListener(item ->
                onHighlightChanged(dialog, item));
    }

    public final void refreshItems() {
        updateList(buildItems());
    }

    public final void onToggleAction(CheckableItem item, int position) {
        int id = item.getId();

        if (id == 3) {
            showOrToggleOption();
        } else if (id == 5) {
            // Uses the inverse of the checked state from the last build, which refreshItems then
            // redraws.
            settings.setFullscreenMode(!item.getChecked());
            refreshItems();
        }
    }

    /**
     * Ids 1, 2 and 4 open their pickers; any other id is ignored.
     */
    public final void onChoiceAction(ListItem item, int position) {
        int id = item.getId();

        if (id == 1) {
            showSortDialog();
        } else if (id == 2) {
            showStyleMenu();
        } else if (id == 4) {
            showSizeDialog();
        }
    }

    public final void updateList(List<Object> items) {
        // Skips calls made before onViewCreated has built the adapter.
        if (adapter == null) return;

        // The diff is taken against the old items before setItems replaces them; computing it
        // afterwards would compare the new list with itself and dispatch nothing.
        DiffUtil.DiffResult diff =
                DiffUtil.calculateDiff(
                        new SelectionItemDiff(
                                adapter.getItems(),
                                items
                        )
                );

        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
    }

    /**
     * Preselects the stored maximum height among the array000a entries.
     */
    public final void showSizeDialog() {
        DialogBuilder
                .create(requireContext())
                .setTitle2(R.string.a03)
                .setSingleChoiceItems(
                        R.array.array000a,
                        settings.getMaximumHeight(),
                        this::onSizeChosen
                )
                .show();
    }
}
