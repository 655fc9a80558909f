/*
 * Wraps another RecyclerView adapter and appends one footer row that shows a progress bar while
 * more data loads. Positions below the wrapped adapter's count go to that adapter for view types,
 * ids, creation, binding and lifecycle callbacks. The position equal to that count is the footer.
 * loadMoreState decides whether the footer exists and whether its spinner is visible, and
 * setLoadMoreState turns each change into the matching insert, remove or change notification.
 */
package ui.loadmore;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import app.anchor.ViewAnchor;

import java.util.List;

import mark.viz.gp.R;

public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Footer view type. The wrapped adapter must not return 1 from getItemViewType, or its rows
     * would be created as footers.
     */
    private static final int TYPE_LOAD_MORE = 1;

    public final RecyclerView.Adapter wrappedAdapter;
    // 0 = loading, 1 = idle, 2 = nothing more to load (footer hidden)
    public int loadMoreState = 1;

    public LoadMoreAdapter(RecyclerView.Adapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        if (holder instanceof LoadMoreViewHolder) {
            return super.onFailedToRecycleView(holder);
        }

        return wrappedAdapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof LoadMoreViewHolder) {
            super.onViewAttachedToWindow(holder);
        } else {
            wrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof LoadMoreViewHolder) {
            super.onViewDetachedFromWindow(holder);
        }
        wrappedAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof LoadMoreViewHolder) {
            super.onViewRecycled(holder);
        } else {
            wrappedAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Observers go to both adapters, so change notifications sent by the wrapped adapter reach
        // the RecyclerView directly. Its positions need no shifting because the footer sits after
        // all of them.
        super.registerAdapterDataObserver(observer);
        wrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        wrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    public final boolean isLoadMoreShown() {
        return loadMoreState != 2;
    }

    /**
     * Only a move into or out of state 2 changes the row count. With 10 wrapped items, 1 to 0
     * rebinds position 10 to show the spinner, 0 to 2 removes position 10, and 2 to 1 inserts it.
     * The field is updated before notifying, so getItemCount already reflects the new state.
     */
    public void setLoadMoreState(int stateNew) {
        if (loadMoreState == stateNew) {
            return;
        }

        boolean stateOld = loadMoreState != 2;
        boolean stateNext = stateNew != 2;
        loadMoreState = stateNew;

        int itemCount = wrappedAdapter.getItemCount();
        if (stateOld == stateNext) {
            notifyItemChanged(itemCount);
        } else if (stateOld) {
            notifyItemRemoved(itemCount);
        } else {
            notifyItemInserted(itemCount);
        }
    }

    /**
     * Left empty because RecyclerView binds through the payload overload below, whose default
     * implementation falls back here.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Do nothing.
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // For the footer, the super call only reaches the empty two-argument bind; its look comes
        // from bindState with the current loadMoreState.
        if (holder instanceof LoadMoreViewHolder) {
            super.onBindViewHolder(holder, position, payloads);
            LoadMoreViewHolder.bindState((LoadMoreViewHolder) holder, loadMoreState);
        } else {
            wrappedAdapter.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_LOAD_MORE ? LoadMoreViewHolder.create(parent.getContext()) : wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // When the state is 2 the count excludes the footer, so this position is never asked for.
        return position == wrappedAdapter.getItemCount() ? TYPE_LOAD_MORE : wrappedAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount() + (isLoadMoreShown() ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // The footer has no stable id of its own and gets the base adapter's default.
        if (position < wrappedAdapter.getItemCount()) {
            return wrappedAdapter.getItemId(position);
        } else {
            return super.getItemId(position);
        }
    }

    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        /**
         * Ids are assigned once when the class loads, and the constructor uses progressId to find
         * the progress bar again.
         */
        public static final int containerId = ViewUtils.loadContainerId();
        public static final int progressId = ViewUtils.loadContainerId();

        public ProgressBar progressBar;

        public LoadMoreViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(progressId);
        }

        public static void bindState(LoadMoreViewHolder holder, int state) {
            holder.setProgressVisible(state);
        }

        /**
         * Builds the footer in code: a full-width frame 48dp tall that holds a progress bar using
         * the app's drawable as its indeterminate drawable.
         */
        public static LoadMoreViewHolder create(final Context context) {
            ViewAnchor<FrameLayout> container = new ViewAnchor<>(new FrameLayout(context),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(context, 48f)))
                    .setId(containerId);

            ViewAnchor<ProgressBar> progress = new ViewAnchor<>(new ProgressBar(context), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT))
                    .setId(progressId)
                    .apply(new ViewAnchor.ViewAction<ProgressBar>() {
                        @Override
                        public void apply(ProgressBar view) {
                            view.setIndeterminate(false);
                            view.setIndeterminateDrawable(ResourceUtils.getDrawable(context, R.drawable.draw001a));
                        }
                    });

            FrameLayout layout = container.getView();
            ProgressBar progressBar = progress.getView();

            layout.addView(progressBar);
            // The params are copied from the ones addView attached and given center gravity, so
            // the bar sits in the middle of the frame.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(progressBar.getLayoutParams());
            params.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(params);
            return new LoadMoreViewHolder(layout);
        }

        public final void setProgressVisible(int state) {
            // The spinner shows only in state 0; idle and finished both hide it.
            progressBar.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
