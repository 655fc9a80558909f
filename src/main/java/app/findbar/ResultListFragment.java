/*
 * Shows a list of tabs in a RecyclerView above one full-width favorite button, and sizes the list
 * to fit within maxHeight. The host passes max_height through the arguments, supplies rows with
 * setItems and receives user actions through a ResultListener set with setListener. Rows change
 * order through adapter.moveItem, but only when the listener approves a drag; other list changes
 * are reported through the TabEventListener callbacks. onTabDetached notifies an insertion,
 * onTabSelected a removal and onTabAttached a row refresh, and each insertion or removal animates
 * the list to its new height. The adapter is built in onViewCreated, so these callbacks only
 * update fields before then.
 */
package app.findbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.anchor.ViewAnchor;
import app.browser.url.UrlHelper;
import app.dialog.DialogBuilder;
import app.tabs2.TabController;
import app.tabs2.TabEventListener;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.ArrayList;
import java.util.List;

import mark.viz.gp.R;

public class ResultListFragment extends GravityFragment implements TabEventListener {
    /**
     * Upper bound for the whole content: the list plus the reserved extra height and top and
     * bottom padding, in the same units as the dimens used in computeHeight. onAttach replaces it
     * with the max_height argument before the view is built.
     */
    public int maxHeight = 500;

    /**
     * Backing rows for the adapter built in onViewCreated; setItems replaces this reference with
     * the caller's list.
     */
    public List<TabController> items = new ArrayList<>();
    /**
     * Row to bring into view, where -1 means none. setItems clamps out-of-range values to -1, but
     * onPreloadRange stores its value without a check.
     */
    public int selectedIndex = -1;

    public TabListAdapter adapter;
    public ResultListener listener;

    public RecyclerView recyclerView;
    public ItemTouchHelper itemTouchHelper;

    /**
     * Kept so that a new height change can cancel the one in progress instead of two animators
     * writing to the same layout params.
     */
    public ValueAnimator heightAnimator;

    @Override
    public View createContentView(
            LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // The first height is computed here, so items and maxHeight must already be set; with no
        // items the list starts at height 0 and grows later through updateHeight.
        recyclerView = new ViewAnchor<>(new RecyclerView(requireContext()),
                new FrameLayout.LayoutParams(-1, computeHeight()))
                .setId(R.id.id009d)
                .getView();

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        // depends on whether the fragment is anchored to the bottom
        layoutManager.setStackFromEnd((gravity & Gravity.BOTTOM) == Gravity.BOTTOM);

        recyclerView.setLayoutManager(layoutManager);
        ViewStyles.styleEdgeEffect(recyclerView);
        recyclerView.setHasFixedSize(true);

        // 100 ms animation durations
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(100L);
        animator.setAddDuration(100L);
        animator.setChangeDuration(100L);
        recyclerView.setItemAnimator(animator);

        // drag: up | down, swipe: start | end
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(3, 48) {
            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // 2: dragging
                if (actionState == 2 && viewHolder != null) {
                    Context rootView = ResultListFragment.this.getContext();
                    if (rootView != null) {
                        viewHolder.itemView.setBackgroundColor(
                                ResourceUtils.getColor(ResultListFragment.this.requireContext(), R.color.color000f));
                    }
                }
            }

            @Override
            public boolean onMove(
                    @NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder holder,
                    @NonNull RecyclerView.ViewHolder target) {
                // Without a listener no move is allowed. Returning true only after
                // adapter.moveItem keeps the adapter order in step with the row the user sees
                // moving.
                int fromPos = holder.getAdapterPosition();
                int toPos = target.getAdapterPosition();
                if (listener != null && listener.canMoveItem(fromPos, toPos)) {
                    adapter.moveItem(fromPos, toPos);
                    return true;
                }

                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                // The adapter is not updated here. Removing the row is left to the listener, through
                // onTabSelected, which TabManagerImpl calls for a removed tab.
                int position = holder.getAdapterPosition();
                if (listener != null) {
                    listener.onItemSwiped(position);
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                Context rootView = ResultListFragment.this.getContext();
                if (rootView != null) {
                    // Replaces the drag color with the same drawable the favorite button uses as
                    // its background.
                    ViewUtils.setBackground(viewHolder.itemView,
                            ResourceUtils.getDrawable(ResultListFragment.this.requireContext(), R.drawable.draw000f));
                }
            }
        };

        // startDrag uses this field, so it must be attached before any row can be touched.
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Fixed-height button placed under the list; initFavoriteButton sets its icon, description
        // and click handlers.
        ImageView favoriteButton = new ViewAnchor<>(new ImageView(requireContext()),
                new FrameLayout.LayoutParams(-1, ResourceUtils.getDimen(requireContext(), R.dimen.dimen004b)))
                .setPadding(ResourceUtils.getDimen(requireContext(), R.dimen.dimen004a))
                .setBackgroundDrawable(ResourceUtils.getDrawable(requireContext(), R.drawable.draw000f))
                .setId(R.id.id0024)
                .apply(this::initFavoriteButton)
                .getView();

        // Vertical wrap-content column holding the list and then the button, so the column's
        // height follows the list's animated height.
        LinearLayout container1 = new ViewAnchor<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(-1, -2))
                .setPaddingVertical(ResourceUtils.getDimen(requireContext(), R.dimen.dimen002c))
                .apply(it -> it.setOrientation(LinearLayout.VERTICAL))
                .getView();

        container1.addView(recyclerView);
        container1.addView(favoriteButton);
        return container1;
    }

    private void initFavoriteButton(ImageView button) {
        final CharSequence label = requireContext().getString(R.string.str0023);
        button.setContentDescription(label);

        final int resId = R.drawable.draw001e;
        Drawable icon = app.theme.ThemeDrawables.getIcon(requireContext(), resId, R.string.str0328);
        icon = ThemeUtils.tint(icon,
                ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0023));

        button.setImageDrawable(icon);
        // Both clicks are forwarded to the listener and do nothing when no listener is set.
        button.setOnClickListener(this::onFavoriteClick);
        button.setOnLongClickListener(this::onFavoriteLongClick);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter exists only from here on. The event methods skip their notify calls while it
        // is null, and setItems before this point only updates the fields.
        adapter = new TabListAdapter(items);
        adapter.setClickListener(this::onItemClicked);
        adapter.setLongClickListener(this::onItemLongClick);
        adapter.setCloseListener(this::onItemSwiped);
        adapter.setTouchListener(this::startDrag);
        recyclerView.setAdapter(adapter);

        // The range check matters because onPreloadRange can store an unchecked index. The jump
        // scroll runs first so that focusItemAt then finds the row near the viewport.
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            recyclerView.scrollToPosition(selectedIndex);
            scrollToIndex(selectedIndex);
        }
    }

    /**
     * Gives the rows' natural height, capped by what maxHeight leaves after the extra height and
     * both paddings. Example: maxHeight 500, extra 40 and padding 2×8=16 leave 444; 5 rows of 48
     * give min(444, 240)=240, while 20 rows give 444 and the list scrolls. If the reserved parts
     * exceed maxHeight, the cap floors at 0. It calls requireContext, so the fragment must be
     * attached.
     */
    public final int computeHeight() {
        final int itemHeight = ResourceUtils.getDimen(
                requireContext(), R.dimen.dimen004c);
        final int extraHeight = ResourceUtils.getDimen(
                requireContext(), R.dimen.dimen0001);

        final int padding = ResourceUtils.getDimen(
                requireContext(), R.dimen.dimen002c) * 2;

        final int availHeight = Math.max(0, maxHeight - extraHeight - padding);
        return Math.min(availHeight, itemHeight * items.size());
    }

    /**
     * The index is checked against the new list: for example, 7 with 5 items becomes -1. The
     * height is not recomputed here. The scroll is posted, so it runs after the adapter has
     * received the new items.
     */
    public void setItems(List<TabController> items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex < 0 || selectedIndex >= items.size() ? -1 : selectedIndex;
        if (adapter != null) {
            adapter.setItems(items);
        }

        if (recyclerView != null) {
            recyclerView.post(this::scrollToSelected);
        }
    }

    @Override
    public void onPreloadRange(int firstPos, int lastPos, int activePos) {
        // Records only the active position, without a range check or a scroll.
        selectedIndex = activePos;
    }

    @Override
    public void onTabsTrimmed(int start, int count) {

    }

    @Override
    public void onTabAttached(TabController tab, int position) {
        // Refreshes one row in place; the row count stays the same, so the height is left alone.
        if (adapter != null && position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Runs before createContentView, so the first computed height already uses this limit; a
        // missing key keeps the current value.
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            maxHeight = args.getInt("max_height", maxHeight);
        }
    }

    @Override
    public void onTabDetached(TabController tab, int position) {
        if (adapter == null) {
            return;
        }

        // TabManagerImpl calls this for an added tab: the row is inserted, then the list grows to
        // match the new count.
        adapter.notifyItemInserted(position);
        updateHeight();
    }

    @Override
    public void onTabSelected(int position) {
        if (adapter == null) {
            return;
        }

        // TabManagerImpl calls this for a removed tab, after the list has dropped it.
        adapter.notifyItemRemoved(position);
        updateHeight();
    }

    /**
     * Animated form used after each row insertion or removal.
     */
    public final void updateHeight() {
        animateHeight(true);
    }

    /**
     * A running animation is cancelled first, so the new one starts from the height already
     * reached, which it reads back from lp.height.
     */
    public final void animateHeight(boolean animated) {
        if (recyclerView == null) {
            return;
        }

        final ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
        final int destHeight = computeHeight();
        if (heightAnimator != null && heightAnimator.isRunning()) {
            heightAnimator.cancel();
            heightAnimator = null;
        }

        // Sets the height directly when not animating or when isAdded() is false.
        if (!animated || !isAdded()) {
            lp.height = destHeight;
            recyclerView.setLayoutParams(lp);
            return;
        }

        // With the start value repeated, the height holds for the first half of the interpolated
        // progress and then moves to the target during the second half. Example: going from 240 to
        // 288, the height stays 240 until the fraction reaches 0.5.
        heightAnimator = ValueAnimator.ofInt(
                lp.height, lp.height, destHeight);
        heightAnimator.setInterpolator(ThemeDrawables.getInterpolator());
        heightAnimator.setDuration(350L);
        // Every frame writes into the same layout params object and reapplies it, so the list
        // relayouts at each step.
        heightAnimator.addUpdateListener(anim -> setAnimatedHeight(lp, anim));
        heightAnimator.start();
    }

    private void setAnimatedHeight(
            ViewGroup.LayoutParams lp,
            ValueAnimator animator) {

        // The animator was built with ofInt, so the animated value is an Integer.
        final int height = (int) animator.getAnimatedValue();
        lp.height = height;
        recyclerView.setLayoutParams(lp);
    }

    /**
     * Uses selectedIndex as it is when the posted runnable runs, not as it was when it was queued.
     */
    private void scrollToSelected() {
        recyclerView.scrollToPosition(selectedIndex);
        scrollToIndex(selectedIndex);
    }

    public final void scrollToIndex(int position) {
        ViewUtils.focusItemAt(recyclerView, position);
    }

    /**
     * Reads the field once, so the null check and the call both use the same listener.
     */
    private void onItemClicked(View itemView, int position) {
        final ResultListener listener = this.listener;
        if (listener != null) {
            listener.onItemClick(position);
        }
    }

    /**
     * Always consumes the long click, even when the menu turns out empty and nothing is shown.
     */
    private boolean onItemLongClick(View itemView, int position) {
        final TabController tab = items.get(position);
        showContextMenu(itemView, tab, position);
        return true;
    }

    /**
     * The entries depend on the row. With more than one row it adds actions 4 and 1; for a row
     * that is neither first nor last, 3 and 2; for a web URL, 6; for anything but a file URI, 5.
     * Example: a file tab that is the only row gets no entries and no dialog. With two rows, each
     * row is at an end, so 3 and 2 never appear.
     */
    public final void showContextMenu(View anchorView, TabController item, int position) {
        final int itemCount = adapter.getItemCount();
        final String url = item.getUrl();

        final List<DialogBuilder.ListItem> items = new ArrayList<>();
        if (itemCount > 1) {
            items.add(new DialogBuilder.ListItem(
                    4, getString(R.string.str000a)));
            items.add(new DialogBuilder.ListItem(
                    1, getString(R.string.str000b)));
        }

        if (position != 0 && position != itemCount - 1) {
            items.add(new DialogBuilder.ListItem(
                    3, getString(R.string.str000d)));
            items.add(new DialogBuilder.ListItem(
                    2, getString(R.string.str000c)));
        }

        if (UrlHelper.instance.isWebUrl(url)) {
            items.add(new DialogBuilder.ListItem(
                    6,
                    getString(R.string.str0124)));
        }

        if (!UrlHelper.instance.isFileUri(url)) {
            items.add(new DialogBuilder.ListItem(
                    5,
                    getString(R.string.str000e)));
        }

        if (items.isEmpty()) {
            return;
        }

        // The callback captures the tab's url and row position at the moment the menu opens.
        DialogBuilder.create(requireContext())
                .setListItems(items, (parent, itemView, position1, id) ->
                        onMenuItemSelected(url, position, parent, itemView, position1, id))
                .showAsDropDown(anchorView);
    }

    private void onMenuItemSelected(
            String url, int position, AdapterView<?> parent, View itemView, int menuPos, long id) {

        // Matches the id argument, not menuPos, against the numbers given to the ListItem entries.
        // Ids 1 to 4 go to onMenuAction unchanged, 5 copies the URL and shows a message, and 6
        // pins the row.
        switch ((int) id) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (listener != null) {
                    listener.onMenuAction(position, (int) id);
                }
                break;
            case 5:
                UiMessages.copyWithMessageRes(requireContext(), url, R.string.str03aa);
                break;
            case 6:
                if (listener != null) {
                    listener.onItemPinned(position);
                }
                break;
        }
    }

    /**
     * Used by the adapter's close control, while swipes reach the listener from onSwiped; neither
     * path changes the list here.
     */
    private void onItemSwiped(int position) {
        final ResultListener listener = this.listener;
        if (listener != null) {
            listener.onItemSwiped(position);
        }
    }

    /**
     * Reports the long click as handled only when a listener received it.
     */
    private boolean onFavoriteLongClick(View v) {
        if (listener != null) {
            listener.onFavoriteLongClick();

            return true;
        }
        return false;
    }

    private void onFavoriteClick(View v) {
        if (listener != null) {
            listener.onFavoriteClick();
        }
    }

    /**
     * With fewer than two rows no drag is started, since a single row has nowhere to move.
     */
    private void startDrag(RecyclerView.ViewHolder holder) {
        if (items.size() < 2) {
            return;
        }
        itemTouchHelper.startDrag(holder);
    }

    /**
     * The old listener is told it is detached before the new one is attached. Passing the same
     * listener again detaches and then re-attaches it; passing null only detaches.
     */
    public void setListener(ResultListener listener) {
        ResultListener oldListener = this.listener;
        if (oldListener != null) {
            oldListener.onDetached(this);
        }
        if (listener != null) {
            listener.onAttached(this);
        }
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        // After this, clicks and swipes find no listener and do nothing until setListener is
        // called again for a new view.
        final ResultListener listener = this.listener;
        if (listener != null) {
            listener.onDetached(this);
            this.listener = null;
        }
        super.onDestroyView();
    }

    public interface ResultListener {
        /**
         * Called when the user has clicked on an item in the result list.
         *
         * @param position The index of the clicked item.
         */
        void onItemClick(int position);

        /**
         * Called when an item in the result list is swiped away or closed.
         *
         * @param position The index of the item.
         */
        void onItemSwiped(int position);

        /**
         * Sent by menu action 6, which is offered only for web URLs.
         */
        void onItemPinned(int position);

        void onFavoriteLongClick();

        void onFavoriteClick();

        /**
         * Called when the user attempts to move an item in the result list from one position to another.
         *
         * @param oldPos The initial position of the item.
         * @param newPos The target position of the item.
         * @return {@code true} if the move operation is allowed, {@code false} otherwise.
         */
        boolean canMoveItem(int oldPos, int newPos);

        /**
         * Paired with onAttached: setListener and onDestroyView call it with this fragment.
         */
        void onDetached(TabEventListener presenter);

        void onAttached(TabEventListener presenter);

        /**
         * Receives the menu ids 1 to 4 as action, unchanged from the ListItem entries.
         */
        void onMenuAction(int position, int action);

    }
}
