/*
 * Lists text zoom settings: a global zoom slider row, an on/off toggle, an add-site action row
 * and, when any exist, a header plus one row per host with its own zoom percentage.
 * SiteZoomViewModel is created in onCreate and owns all state; onViewCreated registers row
 * binders, subscribes to the zoom map through observeData and then calls reloadZooms. Each emitted
 * map is turned into a fresh list by buildItems and diffed into the adapter by submitItems.
 * Per-host zooms are edited in a dialog holding a preview text and a 31-position seek bar, where
 * position p stands for 50 + 5p percent.
 */
package app.sitesettings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui2.ClassNameComparator;
import app.ui.fragment.PlaceholderListFragment;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;
import app.tabs5.HighlightSeekBar;
import app.site.config.SiteConfs;
import app.theme.ThemeDrawables;
import inject.AppComponent2;
import app.ui.rows.SeekBarItem;
import app.ui.rows.SeekBarItemAdapter;
import app.ui.itemlist.ItemAdapter;
import app.dialog.DialogBuilder;
import app.dialog.DialogBuilder.DialogResult;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.progress.TopBar;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.anchor.ViewAnchor;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FontSettingsFragment extends PlaceholderListFragment {

    /**
     * Assigned in onCreate through ViewModelProvider(this), so it is scoped to this fragment and
     * is set before onViewCreated wires any callbacks that use it.
     */
    public SiteZoomViewModel viewModel;
    /**
     * Created in onViewCreated before observeData runs; submitItems reads its current items as the
     * old side of each diff.
     */
    public ItemAdapter adapter;

    /**
     * Configures the dialog's seek bar: defZoom sets the highlighted position, newZoom sets the
     * starting thumb position, and every move resizes fontPreview. Zoom becomes a position as
     * (zoom - 50) / 5 with integer division, so 100 and 103 both give 10.
     */
    private void setupSeekBar(int defZoom, TextView fontPreview, int newZoom, HighlightSeekBar seekBar) {
        // 30 steps of 5 percent above the 50 percent floor cover 50 to 200 percent.
        final int range = 30;

        int steps = (defZoom - 50) / 5;
        seekBar.setMax(range);
        // Marks where the global text zoom sits, for example defZoom 120 highlights position 14.
        seekBar.setHighlightProgress(steps);

        ViewStyles.applySeekBarStyle(seekBar);

        // The 2dp minimum height is converted to pixels for the current display density.
        final int height = ViewUtils.dpToPx(requireContext(), 2.0F);
        seekBar.setMinimumHeight(height);

        // Update preview to match current on change
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final Context context = seekBar.getContext();
                // 14sp is the size that a 100 percent zoom reproduces in the preview.
                final double baseSize = ViewUtils.spToPx(context, 14.0F);

                // Scales the base by this position's percentage: progress 10 gives 100 percent, so
                // 14sp; progress 30 gives 200 percent, so 28sp; progress 0 gives half size.
                final double newSize = baseSize * (50D + 5D * progress) / 100D;
                // The pixel size is truncated to an int and set in raw pixels, since spToPx has
                // already applied the font scale.
                fontPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (newSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }
        });

        // Set after the listener is attached so that moving to the starting position also resizes
        // the preview; newZoom 150 gives position 20.
        seekBar.setProgress((newZoom - 50) / 5);
    }

    /**
     * Converts the thumb position back to a percentage and stores it for this host only, so
     * position 14 saves 120; the view and dialog result are not used.
     */
    private void onFontSizeConfirmed(HighlightSeekBar seekBar, String host, View anchorView, DialogResult result) {
        // Set new zoom level selected
        int newZoom = seekBar.getProgress() * 5 + 50;
        viewModel.setZoom(host, newZoom);
    }

    /**
     * Expects one text field and closes without effect when it is empty. Otherwise the text
     * becomes an ASCII host name and the font dialog opens for it at the global text zoom without
     * a reset button, so confirming it adds a new per-host zoom.
     */
    private void onResetConfirmed(View view, DialogResult result) {
        if (ThemeUtils.hasEmptyEntry(result.edit, 1)) {
            return;
        }

        final String host = SiteConfs.toAsciiHost(result.edit[0]);
        final int newZoom = viewModel.getTextZoom();

        showFontDialog(host, newZoom, false);
    }

    /**
     * Pairs each emitted map with the current global zoom so the slider row and the host rows are
     * rebuilt together.
     */
    private void onMapChanged(Map map) {
        submitItems(buildItems(viewModel.getTextZoom(), map));
    }

    /**
     * Called from the slider row; changes only the global zoom, never a per-host value.
     */
    private void onFontPicked(int newZoom) {
        viewModel.setTextZoom(newZoom);
    }

    private void onActionClick(View view, int position, TextItem item) {
        showResetDialog();
    }

    /**
     * Host rows carry the host name as their key, which showEntryDialog looks up in the view
     * model's map.
     */
    private void onEntryClick(View view, int position, ListItem item) {
        showEntryDialog(item.getKey());
    }

    /**
     * Flips the checkbox on the existing row object and redraws that row at once, then saves the
     * new state; the row is not rebuilt from the view model here.
     */
    private void onToggleClick(View view, int position, CheckableItem item) {
        final boolean newChecked = !item.getChecked();
        item.setChecked(newChecked);
        adapter.notifyItemChanged(position);
        viewModel.setZoomEnabled(item.getChecked());
    }

    /**
     * Backs the button that showFontDialog adds only when hasAction is true, dropping this host's
     * zoom entry.
     */
    private void onResetSite(String host, View view) {
        viewModel.removeZoom(host);
    }

    /**
     * Its text size is replaced by the seek bar listener whenever the position changes.
     */
    private void styleTitle(TextView title) {
        title.setText(KeyboardUtils.getPreviewText());
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.ui.theme.ThemeDrawables.getLargeSize(requireContext()));

        final int sizeColor = ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027);
        title.setTextColor(sizeColor);
    }

    /**
     * Lays out the preview above the seek bar and shows them as a dialog. baseZoom is the global
     * zoom and only drives the highlight, while newZoom is where the thumb starts. OK saves the
     * position for host, Cancel does nothing, and with hasAction a third button removes host's
     * entry.
     */
    public final void showFontDialog(String host, int newZoom, boolean hasAction) {
        int baseZoom = viewModel.getTextZoom();

        LinearLayout linearLayout = new ViewAnchor<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .apply(layout -> layout.setOrientation(LinearLayout.VERTICAL))
                .getView();

        TextView fontPreview = new ViewAnchor<>(new TextView(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setAllMargins(1, 12, 16, 12, 16)
                .setHeightUnit(1, 76)
                .apply(title -> styleTitle(title))
                .getView();

        // The seek bar is built on a themed wrapper of the activity so it takes its style from
        // that theme, while the other views use the plain context.
        final Context context = new ContextThemeWrapper(requireActivity(), R.style.style0014);
        HighlightSeekBar seekBar = new ViewAnchor<>(new HighlightSeekBar(context),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingsUnit(1, 16, 0, 16, 0)
                .setBottomMarginUnit(1, 16)
                .apply(seekBar1 -> setupSeekBar(baseZoom, fontPreview, newZoom, seekBar1))
                .getView();

        linearLayout.addView(fontPreview);
        linearLayout.addView(seekBar);

        final DialogBuilder dialogBuilder = DialogBuilder.create(requireContext())
                .setCustomView(linearLayout)
                .setPositiveButton(android.R.string.ok, (view, result) -> onFontSizeConfirmed(seekBar, host, view, result))
                .setNeutralButton(android.R.string.cancel, null);

        if (hasAction) {
            dialogBuilder.setNegativeButton(R.string.str0013, view -> onResetSite(host, view));
        }

        dialogBuilder.show();
    }

    /**
     * The diff is computed before setItems so the adapter still holds the old list; dispatching
     * afterwards animates only rows that changed.
     */
    public final void submitItems(List<Object> items) {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty; the first real list comes from the zoom map observer.
        adapter = new ItemAdapter(Collections.emptyList());

        SeekBarItemAdapter seekBarItemtAdapter = new SeekBarItemAdapter();
        seekBarItemtAdapter.setListener((base) -> onFontPicked(base));
        adapter.register(SeekBarItem.class, seekBarItemtAdapter);

        TextItemBinder textItemAdapter = new TextItemBinder();
        textItemAdapter.setClickListener((itemView, position, item) -> onActionClick(itemView, position, item));
        adapter.register(TextItem.class, textItemAdapter);

        TextItemBinder2 textItemAdapter2 = new TextItemBinder2();
        adapter.register(TextItem2.class, textItemAdapter2);

        ActionItemAdapter itemAdapter = new ActionItemAdapter();
        itemAdapter.setClickListener((itemView, position, item) -> onEntryClick(itemView, position, item));
        // ListItem rows are the per-host entries, so their clicks open the per-host dialog.
        adapter.register(ListItem.class, itemAdapter);

        CheckableItemAdapter checkableItemAdapter = new CheckableItemAdapter();
        checkableItemAdapter.setClickListener((itemView, position, item) -> onToggleClick(itemView, position, item));
        adapter.register(CheckableItem.class, checkableItemAdapter);

        recyclerView.setAdapter(adapter);

        // Subscribes first and then asks the view model to reload; each map it emits rebuilds the
        // list.
        observeData();
        viewModel.reloadZooms();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItemFromResource(topBar, R.string.str02f0);
    }

    public final void showResetDialog() {
        DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.str0046))
                .setMessage(R.string.str0381)
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, (view, result) -> onResetConfirmed(view, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Builds rows in fixed order: slider with id 1, toggle with id 3, add-site row with id 2, then
     * the host section. The slider's 50, 200 and 5 agree with the dialog's 50 to 200 percent range
     * in 5 percent steps.
     */
    public final List<Object> buildItems(int defZoom, Map<String, Integer> zooms) {
        final List<Object> items = new ArrayList<>();

        final String fontTitle = getString(R.string.str02f0);
        items.add(new SeekBarItem(1, fontTitle, "%d%%",
                KeyboardUtils.getPreviewText(), defZoom, 50, 200, 5, 100));

        final String displayTitle = getString(R.string.str017a);
        items.add(new CheckableItem(3, displayTitle, viewModel.isZoomEnabled()));

        final String resetHostTitle = getString(R.string.str0046);
        final Drawable resetHostIcon = ThemeDrawables.getIcon(requireContext(),
                R.drawable.draw001e, R.string.str0328);
        items.add(new TextItem(2, resetHostTitle, resetHostIcon));

        // Add current zoom items
        if (zooms.isEmpty()) {
            // With no per-host zooms the section header is left out as well, leaving three rows.
            return items;
        }

        final String allowTitle = getString(R.string.str0140);
        items.add(new TextItem2(allowTitle));

        List<String> domainNames = new ArrayList<>(zooms.keySet());
        Collections.sort(domainNames, new ClassNameComparator());
        for (String host: domainNames) {
            // Host rows use the host's hashCode as id and show the zoom as a percentage, so 125
            // becomes 125%; Locale.ROOT keeps the digits the same in every locale.
            items.add(new ListItem(host.hashCode(), host,
                    String.format(Locale.ROOT, "%d%%", zooms.get(host))));
        }

        return items;
    }

    public final void showEntryDialog(String host) {
        // A host absent from the map, such as one removed since the list was built, opens nothing.
        final Integer zoom = viewModel.getSiteZooms().get(host);
        if (zoom == null) {
            return;
        }

        showFontDialog(host, zoom, true);
    }

    public final void observeData() {
        // Bound to the view lifecycle, so the observer stops with the view and is added again for
        // each new view.
        viewModel.getZoomsLiveData().observe(getViewLifecycleOwner(), map -> onMapChanged(map));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory())
                .get(SiteZoomViewModel.class);
    }

    /**
     * Treats the slider row as one unchanging item in every pair of lists, so updates to host rows
     * never rebind or animate it; all other rows fall back to DiffCallback.
     */
    public static class ItemDiffCallback extends DiffCallback {

        public ItemDiffCallback(List<?> oldList, List<?> newList) {
            super(oldList, newList);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final Object oldItem = oldList.get(oldItemPosition);
            final Object newItem = newList.get(newItemPosition);

            // Items of different classes never match, so a header and a host row in the same slot
            // are replaced, not updated.
            if (oldItem.getClass() != newItem.getClass()) {
                return false;
            }

            // The seek bar row is always treated as the same, unchanged item
            if (oldItem instanceof SeekBarItem) {
                return true;
            }

            return super.areContentsTheSame(oldItemPosition, newItemPosition);
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            final Object oldItem = oldList.get(oldItemPosition);
            final Object newItem = newList.get(newItemPosition);

            if (oldItem.getClass() != newItem.getClass()) {
                return false;
            }

            // With areContentsTheSame also returning true for it, the slider row is never rebound
            // by a diff.
            if (oldItem instanceof SeekBarItem) {
                return true;
            }

            return super.areItemsTheSame(oldItemPosition, newItemPosition);
        }
    }

}
