/*
 * Shows the conversation threads from a shared ChatViewModel in a RecyclerView under a small
 * toolbar, and lets the user select rows by long press, tap or drag and then delete them. onCreate
 * fetches the view model, onCreateView builds every view in code, and onViewCreated wires the
 * selection tracker, drag listener, adapter and observers. The SelectionManager listener drives
 * the mode switch: entering or leaving selection mode swaps the toolbar buttons, icon and count
 * text, and rebinds rows. Each new thread list is diffed into the adapter. The scrollToTopPending
 * flag turns a refresh signal into a single scroll to the top.
 */
package app.ai.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.anchor.ViewAnchor;
import app.copilot.CopilotThread;
import app.dialog.DialogBuilder;
import app.list.selection.DragSelectTouchListener;
import app.list.selection.SelectionStore;
import app.ui.itemlist.ItemAdapter;
import app.ui.cell.EntryBinder;
import app.ui.cell.EntryDiffCallback;
import app.ui.fragment.ReloadableFragment;
import app.ui.list.SelectionManager;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.LocaleUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import inject.AppComponent2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

/**
 * Fragment listing conversation threads with selection
 */
public class PageListFragment extends ReloadableFragment {
    /**
     * Activity-scoped view model, assigned in onCreate before any view callback reads it.
     */
    public ChatViewModel viewModel;
    public RecyclerView recyclerView;
    public ItemAdapter adapter;
    /**
     * Holds selection mode and the selected positions; rows read it through isItemSelected, and
     * the drag listener reads it through the SelectionStore built in onViewCreated.
     */
    public SelectionManager selectionTracker;
    /**
     * Drag-to-select touch listener; onItemLongClick also hands it the pressed position.
     */
    public DragSelectTouchListener swipeHelper;
    public TextView emptyView;
    public ImageView cancelButton;
    /**
     * Shows the selected count while in selection mode and a fixed title otherwise.
     */
    public TextView countView;
    public ImageView moreButton;
    /**
     * Its click handler branches on selection mode, and the selection listener swaps its icon and
     * description to match.
     */
    public ImageView toggleButton;

    // Set when the list signal fires
    // Consumed once list items arrive, scrolling the list to the top
    public boolean scrollToTopPending = true;

    /**
     * Inflate the fragment view
     *
     * @param inflater  Layout inflater
     * @param container Parent view group
     * @param savedState Saved instance state
     * @return Created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Context context = requireContext();

        // Stacks the toolbar, the empty placeholder and the list, in that order.
        LinearLayout rootLayout = new ViewAnchor<>(new LinearLayout(context),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .apply(v -> v.setOrientation(LinearLayout.VERTICAL))
                .getView();

        LinearLayout toolbar = new ViewAnchor<>(new LinearLayout(context),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 7)
                .apply(v -> v.setOrientation(LinearLayout.HORIZONTAL))
                .getView();

        cancelButton = new ViewAnchor<>(new ImageView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setWidth(ResourceUtils.getDimen(context, R.dimen.dimen0007))
                .setHeight(ResourceUtils.getDimen(context, R.dimen.dimen0006))
                .setPadding(ResourceUtils.getDimen(context, R.dimen.dimen0004))
                .setStartMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 3)
                .setBackgroundRes(R.drawable.draw000e)
                .setContentDescriptionRes(android.R.string.cancel)
                .apply(this::setupCancelButton)
                .getView();

        // Zero width with weight 1 makes the count take the toolbar space left between the cancel
        // button and the two end buttons.
        countView = new ViewAnchor<>(new TextView(context),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT))
                .setGravity(Gravity.CENTER_VERTICAL)
                .setStartMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setWeight(1f)
                .apply(this::setupTitleView)
                .getView();

        moreButton = new ViewAnchor<>(new ImageView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setWidth(ResourceUtils.getDimen(context, R.dimen.dimen0007))
                .setHeight(ResourceUtils.getDimen(context, R.dimen.dimen0006))
                .setPadding(ResourceUtils.getDimen(context, R.dimen.dimen0004))
                .setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 3)
                .setBackgroundRes(R.drawable.draw000e)
                .setContentDescriptionRes(R.string.str005d)
                .apply(this::setupMoreButton)
                .getView();

        toggleButton = new ViewAnchor<>(new ImageView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setWidth(ResourceUtils.getDimen(context, R.dimen.dimen0007))
                .setHeight(ResourceUtils.getDimen(context, R.dimen.dimen0006))
                .setPadding(ResourceUtils.getDimen(context, R.dimen.dimen0004))
                .setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 3)
                .setBackgroundRes(R.drawable.draw000e)
                .setContentDescriptionRes(R.string.str0214)
                .apply(this::setupDeleteButton)
                .getView();

        recyclerView = new ViewAnchor<>(new RecyclerView(context),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .getView();

        // Starts hidden; onItemsChanged shows it in place of the list when the thread list is
        // empty.
        emptyView = ViewStyles.createPlaceholderText(context);
        TextStyles.refreshTypeface(emptyView);
        emptyView.setVisibility(View.GONE);

        // The add order fixes the toolbar order: cancel, count, more, toggle.
        toolbar.addView(cancelButton);
        toolbar.addView(countView);
        toolbar.addView(moreButton);
        toolbar.addView(toggleButton);

        rootLayout.addView(toolbar);
        rootLayout.addView(emptyView);
        rootLayout.addView(recyclerView);

        return rootLayout;
    }

    /**
     * Called when the fragment becomes resumed/visible
     *
     * If scroll-to-top is pending, reloads the conversations
     */
    @Override
    public void onResume() {
        super.onResume();

        // scrollToTopPending starts true, so the first resume always reloads; after that, a reload
        // happens here only if a list signal arrived and no list has been shown since.
        if (scrollToTopPending) {
            viewModel.reloadConversations();
        }
    }

    /**
     * Set up after view created
     *
     * @param view Created view
     * @param savedState Saved instance state
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        // Created per view, so every new view starts outside selection mode with nothing selected.
        selectionTracker = new SelectionManager();
        selectionTracker.setListener(new SelectionManager.SelectionListener() {
            @Override
            public void onSelectionCountChanged(int count) {
                countView.setText(String.valueOf(count));
            }

            @Override
            public void onSelectionModeChanged(boolean active) {
                // Entering the mode reloads the conversations and replaces the title with the
                // tracker's current count.
                if (active) {
                    viewModel.reloadConversations();

                    onSelectionCountChanged(selectionTracker.getSelectedCount());
                } else {
                    // Leaving the mode rebinds every row with a Boolean.FALSE payload, which
                    // EntryBinder.bindWithPayloads turns into the unselected background without a
                    // full bind; e.g. with 12 rows, positions 0 to 11 are rebound.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), Boolean.FALSE);

                    countView.setText(R.string.str0387);
                }

                // Search is turned off while selecting and turned back on when the mode ends.
                viewModel.setSearchEnabled(!active);

                moreButton.setVisibility(active ? View.GONE : View.VISIBLE);

                cancelButton.setVisibility(active ? View.VISIBLE : View.GONE);

                // Fades the whole toolbar, which is the count view's parent, so that the button
                // swap is animated.
                ViewUtils.fadeIn((ViewGroup) countView.getParent(), true);

                Context context = requireContext();

                // The toggle's icon and description flip with the mode because onToggleClicked
                // does different work in each mode.
                Drawable icon = active ?
                        app.theme.ThemeDrawables.getIcon(context, R.drawable.draw002e, R.string.str032d) :
                        app.theme.ThemeDrawables.getIcon(context, R.drawable.draw001e, R.string.str0328);

                toggleButton.setImageDrawable(icon);

                String description = getString(active ? R.string.str0013 : R.string.str021a);

                toggleButton.setContentDescription(description);
            }
        });

        // Connects the drag listener to the tracker, so drag gestures change the same selection
        // that taps change.
        SelectionStore swipeCallback = new SelectionStore() {
            @Override
            public boolean isSelected(int position) {
                return selectionTracker.isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean selected) {
                // The row is rebound, with the new state as its payload, only when the tracker's
                // setSelected returns true.
                if (selectionTracker.setSelected(position, selected)) {
                    adapter.notifyItemChanged(position, selected);
                }
            }

            @Override
            public boolean canSelect(int position) {
                // While selection mode is on, every position can be selected; outside it none can,
                // so drags select nothing.
                return selectionTracker.isSelectionMode();
            }
        };
        swipeHelper = new DragSelectTouchListener(requireContext(), swipeCallback);
        // The edge width is 48dp, negated in right-to-left locales.
        swipeHelper.setEdgeWidth(ViewUtils.dpToPx(requireContext(), LocaleUtils.isRtl(requireContext()) ? -48f : 48f));
        recyclerView.addOnItemTouchListener(swipeHelper);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        ViewStyles.applyOverScrollMode(recyclerView);
        ViewStyles.applyFastScroll(recyclerView);

        // Starts empty; the first conversations emission fills it through submitItems, which diffs
        // against this empty list.
        adapter = new ItemAdapter(Collections.emptyList());
        EntryBinder entryBinder = new EntryBinder();
        // Rows ask isItemSelected for their highlight, and taps and long presses are routed back
        // to this fragment.
        entryBinder.setSelector(this::isItemSelected);
        entryBinder.setClickListener(this::onItemClick);
        entryBinder.setLongClickListener(this::onItemLongClick);
        adapter.register(CopilotThread.class, entryBinder);
        recyclerView.setAdapter(adapter);

        // Observers are registered last because their callbacks use the adapter, tracker and views
        // set up above.
        observeViewModel();
    }

    private void setupCancelButton(ImageView button) {
        ViewStyles.tintImageAccent(button);

        button.setImageDrawable(app.theme.ThemeDrawables.getIcon(requireContext(), R.drawable.draw002a, R.string.str032b));

        // The click only turns selection mode off; the selection listener then hides this button
        // and restores the title.
        button.setOnClickListener(this::onSelectAllClicked);

        button.setVisibility(View.GONE);
    }

    private void setupTitleView(TextView titleView) {
        TextStyles.setThemeTextColor(titleView);
        TextStyles.setTextSizePx(titleView, ThemeDrawables.getLargeSize(requireContext()));
        titleView.setSingleLine();
        // This is the same text the selection listener restores when selection mode ends.
        titleView.setText(R.string.str0387);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        TextStyles.refreshTypeface(titleView);
    }

    private void setupMoreButton(ImageView button) {
        ViewStyles.tintImageAccent(button);
        button.setImageDrawable(app.theme.ThemeDrawables.getIcon(requireContext(), R.drawable.draw008e, R.string.str0375));
        button.setOnClickListener(this::onMoreClicked);
    }

    private void setupDeleteButton(ImageView button) {
        ViewStyles.tintImageAccent(button);
        button.setImageDrawable(app.theme.ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328));
        button.setOnClickListener(this::onToggleClicked);
    }

    /**
     * In selection mode this asks for delete confirmation; otherwise it clears the selected
     * conversation and sets the pending count to 1, the same pair of calls a row tap makes with
     * the row's id.
     */
    private void onToggleClicked(View view) {
        if (selectionTracker.isSelectionMode()) {
            confirmDelete();
        } else {
            viewModel.selectConversation(null);
            viewModel.setPendingCount(1);
        }
    }

    private void onMoreClicked(View view) {
        viewModel.setProgress(1);
    }

    private void onSelectAllClicked(View view) {
        selectionTracker.setSelectionMode(false);
    }

    /**
     * Builds the confirmation from the current selection; with no selected position it returns
     * without showing anything.
     */
    public final void confirmDelete() {
        int[] selectedPositions = selectionTracker.getSelectedPositions(true);

        if (selectedPositions.length == 0) return;

        String[] ids = new String[selectedPositions.length];

        String[] titles = new String[selectedPositions.length];

        for (int i = 0; i < selectedPositions.length; i++) {
            // Positions index the adapter's current list, which holds only CopilotThread items
            // because toObjectList copies the observed thread list.
            CopilotThread item = (CopilotThread) adapter.getItems().get(selectedPositions[i]);
            ids[i] = item.getId();
            titles[i] = item.getName();
        }

        String message;
        // One selected thread is named by its title in the message; two or more are counted
        // instead, e.g. 3 selected gives the count 3.
        if (selectedPositions.length == 1) {
            message = getString(R.string.str00e4, titles[0]);
        } else {
            message = getString(R.string.str00e5, selectedPositions.length);
        }

        // The OK lambda captures the ids array, so the delete uses the ids gathered when the
        // dialog opened even if the list changes in the meantime; Cancel does nothing and leaves
        // selection mode on.
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0013)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, result) -> onDeleteConfirmed(ids, d, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    private void onDeleteConfirmed(String[] ids, View dialog, DialogBuilder.DialogResult result) {
        // Leaves selection mode before asking the view model to remove the threads by id.
        selectionTracker.setSelectionMode(false);
        viewModel.removeConversations(ids);
    }

    /**
     * Observers are bound to the view lifecycle, so they stop when the view is destroyed and are
     * registered again when onViewCreated runs for a new view.
     */
    public final void observeViewModel() {
        viewModel.getConversations().observe(getViewLifecycleOwner(), this::onItemsChanged);

        viewModel.getListSignal().observe(getViewLifecycleOwner(), this::onRefreshed);

        viewModel.getBackPressedPage().observe(getViewLifecycleOwner(), this::onBackPressedOnPage);
    }

    private void onItemsChanged(List<CopilotThread> threads) {
        List<Object> items = this.toObjectList(threads);

        submitItems(items);

        // An empty list hides the RecyclerView and shows the placeholder; any non-empty list does
        // the reverse.
        recyclerView.setVisibility(threads.isEmpty() ? View.GONE : View.VISIBLE);

        emptyView.setVisibility(threads.isEmpty() ? View.VISIBLE : View.GONE);

        // The first list that arrives after the flag is set consumes it, so later updates keep the
        // user's scroll position.
        if (scrollToTopPending) {
            scrollToTopPending = false;
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Only marks a scroll as pending; the scroll itself happens on the next list emission, and
     * onResume reloads while the flag is still set.
     */
    private void onRefreshed(Void ignored) {
        scrollToTopPending = true;
    }

    private void onBackPressedOnPage(Integer page) {
        // Only page 0 is handled: it leaves selection mode first, and clears only when selection
        // mode is already off.
        if (page != 0) return;

        if (selectionTracker.isSelectionMode()) {
            selectionTracker.setSelectionMode(false);
        } else {
            viewModel.triggerClear();
        }
    }

    /**
     * The diff is computed against the old list before it is replaced, and setItems runs before
     * dispatching, so rows rebound by the dispatched updates read the new list.
     */
    public final void submitItems(List<Object> items) {
        List<Object> old = adapter.getItems();

        DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new EntryDiffCallback(old, items)
        );

        adapter.setItems(items);

        result.dispatchUpdatesTo(adapter);
    }

    /**
     * Copies into a new list, so the adapter never holds the same list instance the view model
     * emitted.
     */
    public final List<Object> toObjectList(List<CopilotThread> items) {
        return new ArrayList<>(items);
    }

    private void onItemClick(View view, int position, CopilotThread item) {
        // In selection mode a tap toggles the row; if that leaves zero selected, the mode ends and
        // all rows are rebound; otherwise only this row is rebound, with its new state as payload.
        if (selectionTracker.isSelectionMode()) {
            selectionTracker.toggleSelection(position);

            if (selectionTracker.getSelectedCount() == 0) {
                selectionTracker.setSelectionMode(false);
            } else {
                adapter.notifyItemChanged(position, selectionTracker.isSelected(position));
            }
            return;
        }

        // Select the conversation
        viewModel.selectConversation(item.getId());

        viewModel.setPendingCount(1);
    }

    /**
     * Enters selection mode if needed, then passes the position and true to the drag listener's
     * selectPosition; returning true consumes the long press.
     */
    private boolean onItemLongClick(View view, int position, CopilotThread item) {
        if (!selectionTracker.isSelectionMode()) {
            selectionTracker.setSelectionMode(true);
        }

        swipeHelper.selectPosition(true, position);
        return true;
    }

    private boolean isItemSelected(int position) {
        // Returns false outside selection mode, so rows show no highlight whatever the tracker
        // still holds.
        if (selectionTracker.isSelectionMode()) {
            return selectionTracker.isSelected(position);
        }
        return false;
    }

    /**
     * Set up view model from Activity scope
     *
     * @param savedInstanceState Saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to the parent fragment, so this page shares one instance with
        // that fragment and its other children; requireParentFragment throws if there is no parent
        // fragment.
        viewModel = new ViewModelProvider(requireParentFragment(), AppComponent2.getViewModelFactory()).get(ChatViewModel.class);
    }
}
