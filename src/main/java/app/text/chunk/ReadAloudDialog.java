/*
 * Shows the sentences of the first task in the shared read-aloud queue as a list, highlights the
 * one being read, and lets the user play, pause, step between sentences and change the speech
 * rate. User actions never drive the speech engine directly: they go out as service intents
 * through ReadAloudCommands. The dialog learns the outcome from the TaskListener it registers on
 * the queue in onViewCreated and removes in onDestroyView. currentId ties every command to the
 * task loaded by refreshFromQueue, while currentIndex, pendingIndex and scrollLockUntil decide
 * which row is highlighted and when the list may scroll by itself.
 */
package app.text.chunk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.WidthLimitedDialogFragment;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.util2.IntentUtils;
import app.util2.ViewStyles;
import inject.AppComponent2;
import app.flags.ReaderSettings;
import androidx.core.view.ViewCompat;
import app.ui.list.BaseAdapter2;
import app.ui.list.ItemViewHolder;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import ui.snackbar.Snackbar;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReadAloudDialog extends WidthLimitedDialogFragment {
    public RecyclerView recyclerView;
    public BaseAdapter2<String> adapter;

    /**
     * Row currently highlighted; it starts at 0 and follows the task's index unless a prev/next
     * choice is pending.
     */
    public int currentIndex;
    /**
     * Set by refreshFromQueue; while it is null, queue.getTask finds nothing and sendPlayAt
     * returns early, so the playback controls do nothing.
     */
    public String currentId = null;
    /** Índice elegido con anterior/siguiente que aún no se ha enviado al servicio; -1 si no hay. */
    public int pendingIndex = -1;

    /** Hasta cuándo (elapsedRealtime) no se desplaza la lista sola; -1 mientras el usuario la arrastra. */
    public long scrollLockUntil;
    /**
     * Used only for the delayed applyPendingIndex; all its messages are cleared on each prev/next
     * tap and when the view is destroyed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ReadAloudQueue  queue;
    public ReaderSettings speechSettings;
    public TaskListener taskListener;

    public static ReadAloudDialog newInstance() {
        return new ReadAloudDialog();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout000b, container, false);
    }

    @Override
    public void onDestroyView() {
        // Drops a pending debounced jump so it is not sent after the dialog's view is gone.
        handler.removeCallbacksAndMessages(null);
        // The queue outlives the dialog, so its listener must not keep updating these views.
        if (queue != null && taskListener != null) {
            queue.removeListener(taskListener);
        }
        super.onDestroyView();
    }

    public final void refreshFromQueue() {
        // Only the first task is shown; getTasks returns a new list, so reading it does not touch
        // the queue.
        final List<ReadAloudTask> tasks = queue.getTasks();
        // With no task, currentId keeps its old value and only the empty view is shown.
        if(tasks.isEmpty()) {
            setEmptyState(true);
            return;
        }
        final ReadAloudTask task = tasks.get(0);
        final boolean playing = !task.isFinished() && task.isPlaying();

        updatePlayIcon(playing);

        currentId = task.getId();

        if(task.getSentences() != null) {
            // The adapter gets its own copy of the sentences rather than the task's list.
            adapter.setItems(new ArrayList<>(task.getSentences()));
            // Jumps to the task's position without animation; if that index already equals
            // currentIndex, selectIndex returns early and nothing scrolls.
            selectIndex(task.getCurrentIndex(), false);
        }
        setEmptyState(task.getSentences() == null || task.getSentences().isEmpty());
    }

    public final void setEmptyState(boolean empty) {
        final View root = getView();
        if(root == null) return;

        // id0081 holds the speed controls (see toggleSpeedBar) and id0098 is the sentence list;
        // both are hidden when there is nothing to read.
        root.findViewById(R.id.id00cd).setVisibility(empty ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.id0081).setVisibility(empty ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.id0098).setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * With pausing set to true, this only pauses: a stopped or finished task is left alone instead
     * of being started, which is how it is used before opening the TTS settings.
     */
    public final void togglePlayback(boolean pausing) {
        final ReadAloudTask task = queue.getTask(currentId);

        if(task == null) return;
        if(task.isPlaying() && !task.isFinished()) {
            ReadAloudCommands.sendPause(requireContext(), null);
        } else if(!pausing){
            // A finished task is reset to index 0 so play restarts from the first sentence; for
            // example, 10 sentences at index 10 become index 0.
            if(task.isFinished()) {
                task.setCurrentIndex(0);
            }
            ReadAloudCommands.sendPlay(requireContext(), task.getId());
        }
    }

    /**
     * Runs 300 ms after the last prev/next tap.
     */
    public final void applyPendingIndex() {
        final ReadAloudTask task = queue.getTask(currentId);
        if(task == null || task.getSentences() == null || task.getSentences().isEmpty()) return;

        // Clears any drag or long-press lock so the list follows the jump.
        scrollLockUntil = 0L;

        // Clamps the accumulated index into the task; with 8 sentences, a pendingIndex of 11
        // becomes 7.
        int index = Math.max(0, Math.min(task.getSentences().size() - 1, pendingIndex));
        playAtIndex(index);

        // Back to -1, so the queue listener moves the highlight again as the service reports
        // progress.
        pendingIndex = -1;
    }

    public final void next() {
        // The first tap of a burst starts from the highlighted row, and later taps keep adding to
        // it. At row 4, three quick taps give 7 and send a single PLAY at 7.
        if(pendingIndex < 0) {
            pendingIndex = currentIndex;
        }
        // There is no upper bound here: selectIndex ignores rows past the list, and
        // applyPendingIndex clamps before sending.
        pendingIndex += 1;

        selectIndex(pendingIndex, true);

        // Restarting the 300 ms timer on every tap folds a burst into one command.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::applyPendingIndex, 300);
    }

    public final void prev() {
        if(pendingIndex < 0) {
            pendingIndex = currentIndex;
        }
        // Unlike next, the bound is applied at once, so repeated taps stop at row 0.
        pendingIndex = Math.max(0, pendingIndex - 1);

        selectIndex(pendingIndex, true);

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::applyPendingIndex, 300);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queue = ReadAloudManager.getInstance(requireContext());
        speechSettings = AppComponent2.getReaderSettings();
    }

    @Override
    public int getSoftInputMode() {
        return 2;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each side is four fifths of the smaller screen dimension, capped at 450 dp wide and 600
        // dp high. With a smaller side of 1080 px, both come to 864 px unless a cap converts to
        // fewer pixels.
        int width  = Math.min(ViewUtils.getScreenMinSize(requireContext()) * 4 / 5,
                ViewUtils.dpToPx(requireContext(), 450f));
        int height = Math.min(ViewUtils.getScreenMinSize(requireContext()) * 4 / 5,
                ViewUtils.dpToPx(requireContext(), 600f));

        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(width, height);
        }
    }

    /**
     * Row clicks and debounced jumps both end here.
     */
    public final void playAtIndex(int i) {
        ReadAloudCommands.sendPlayAt(requireContext(), currentId, i);
    }

    public final void showMessage(String message) {
        new Snackbar.Builder(requireContext())
                .setText(message)
                .build()
                .show();
    }

    public final void selectIndex(int i, boolean smoothScroll) {
        // Repeating the current index does nothing, not even a scroll.
        if(i == currentIndex) return;
        final int prev = currentIndex;
        currentIndex = i;

        // Both the old and the new row are rebound so the highlight moves; indexes outside the
        // adapter, such as a pending index past the end, are skipped.
        if(prev >= 0 && prev < adapter.getItemCount()) {
            adapter.notifyItemChanged(prev);
        }
        if(currentIndex >= 0 && currentIndex < adapter.getItemCount()) {
            adapter.notifyItemChanged(currentIndex);
            // Auto-scroll is held off while the user drags (-1) and until a 3 s lock from a drag
            // or long press expires; posting defers the scroll to the list's message queue.
            if(scrollLockUntil >= 0 && SystemClock.elapsedRealtime() > scrollLockUntil) {
                recyclerView.post(smoothScroll ?
                        ReadAloudDialog.this::smoothScrollToCurrent :
                        ReadAloudDialog.this::scrollToCurrent);
            }
        }
    }

    public final void updatePlayIcon(boolean playing) {
        final View root = getView();
        if (root == null) return;

        // A single button serves both actions; its icon and description follow the playing state.
        final ImageView btnPlay = root.findViewById(R.id.id006f);
        btnPlay.setImageResource(playing ?
                R.drawable.draw006e : R.drawable.draw0070);
        btnPlay.setContentDescription(getString(
                playing ? R.string.str010c : R.string.str010d));
    }

    private void smoothScrollToCurrent() {
        recyclerView.smoothScrollToPosition(currentIndex);
    }

    private void scrollToCurrent() {
        recyclerView.scrollToPosition(currentIndex);
    }

    private void onItemClicked(View view, int position) {
        playAtIndex(position);
    }

    /**
     * Copies the pressed sentence and freezes auto-scroll for 3 s so the list stays where the user
     * pressed; returning true marks the long press as handled.
     */
    private boolean onItemLongClicked(View view, int position) {
        scrollLockUntil = SystemClock.elapsedRealtime() + 3000L;

        final ReadAloudTask task = queue.getTask(currentId);
        // A missing task gives a null sentence, which is passed to the copy helper as is.
        final String sentence = task == null ? null : task.getSentence(position);

        UiMessages.copyWithMessageRes(requireContext(), sentence, R.string.str03a9);
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.id0098);

        // Each row is a plain TextView whose look depends on comparing its position with
        // currentIndex at bind time, which is why selectIndex notifies both rows.
        adapter = new SingleLayoutAdapter<String>(ViewFactory.emptyType(), Collections.emptyList()) {
            @Override
            public void onViewCreated(View view) {
                ((TextView) view).setGravity(Gravity.CENTER);
            }

            @Override
            public void bindItem(ItemViewHolder holder, String item, int position) {
                final TextView view = (TextView) holder.itemView;
                view.setText(item);
                boolean active = position == currentIndex;
                // Style 1 marks the active sentence and 0 marks the rest, and the colour below
                // follows the same test.
                TextStyles.setTypefaceStyle(view, active ? 1 : 0);

                int hp = ViewUtils.dpToPx(requireContext(), 16f);
                int vp = ViewUtils.dpToPx(requireContext(), 8f);
                view.setPadding(hp, vp, hp, vp);
                view.setSingleLine(false);

                Context context = holder.getContext();
                view.setTextColor(active ?
                        ThemeDrawables.getBorderColor(context) :
                        ThemeDrawables.getTintColor(context));
            }
        };
        adapter.setClickListener(this::onItemClicked);
        adapter.setLongClickListener(this::onItemLongClicked);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        ViewStyles.styleEdgeEffect(recyclerView);
        ViewStyles.applyOverScrollMode(recyclerView);
        // With no item animator, the frequent notifyItemChanged calls swap rows without a change
        // animation.
        recyclerView.setItemAnimator(null);

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A drag sets the lock to -1, which blocks auto-scroll entirely. When the list
                // comes to rest after that drag, the lock becomes 3 s from now. Settling after a
                // scroll the code started leaves the lock untouched.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        scrollLockUntil = -1L;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if(scrollLockUntil == -1) {
                            scrollLockUntil = SystemClock.elapsedRealtime() + 3000L;
                        }
                        break;
                }
            }
        });
        // Kept in a field so onDestroyView can remove this exact listener.
        queue.addListener(taskListener = new TaskListener() {
            @Override
            public void onTaskChanged(ReadAloudTask task) {
                // Only progress on the task being shown moves the highlight, and not while a
                // prev/next choice is waiting, so a reported index cannot pull the row back
                // mid-burst.
                if(currentId != null && currentId.equals(task.getId()) && pendingIndex < 0) {
                    selectIndex(task.getCurrentIndex(), true);
                }

                if (getView() != null) {
                    final boolean playing = !task.isFinished() && task.isPlaying();
                    updatePlayIcon(playing);
                }
            }
        });

        view.findViewById(R.id.id0072).setOnClickListener(this::onPrevClicked);
        view.findViewById(R.id.id0065).setOnClickListener(this::onNextClicked);
        view.findViewById(R.id.id006f).setOnClickListener(this::onPlayPauseClicked);
        view.findViewById(R.id.id0076).setOnClickListener(this::onOpenSourceClicked);

        final TextView speed = view.findViewById(R.id.id00df);
        TextStyles.refreshTypeface(speed);

        final SeekBar speedbar = view.findViewById(R.id.id009a);
        ViewStyles.applySeekBarStyle(speedbar);

        speed.setOnClickListener(this::toggleSpeedBar);

        // Progress p stands for a rate of (p + 1) × 0.25, so 0 to 13 covers 0.25x to 3.5x.
        speedbar.setMax(13);
        float speedValue = speechSettings.getLineSpacing();
        // Inverse mapping: a stored 1.5 gives 1.5 / 0.25 - 1 = 5, which maps back to (5 + 1) ×
        // 0.25 = 1.5; rates below 0.25 clamp to 0.
        int progress = (int) (speedValue / 0.25f) - 1;
        speedbar.setProgress(Math.max(0, progress));
        speed.setText(String.format(Locale.ROOT, "%.2fx", speedValue));

        speedbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the label; nothing is saved until the touch ends.
                final float progressValue = (progress+1) * 0.25f;

                speed.setText(String.format(Locale.ROOT, "%.2fx", progressValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the rate, applies it to the shared engine and, if the task is playing,
                // replays the current sentence so the new rate takes effect from there.
                final float progressValue = (seekBar.getProgress()+1) * 0.25f;
                speechSettings.setLineSpacing(progressValue);

                queue.getEngine().setSpeechRate(progressValue);

                final ReadAloudTask task = queue.getTask(currentId);
                if(task != null && task.isPlaying()) playAtIndex(currentIndex);
            }
        });

        // Called last because it fills the adapter and updates the play button, which must already
        // be set up.
        refreshFromQueue();
    }

    private void toggleSpeedBar(View view) {
        View dialog = requireView();

        final LinearLayout speedBarWrapper = dialog.findViewById(R.id.id0081);
        // The seek bar's visibility sets the direction: GONE means this tap opens it.
        boolean showSpeedBar = speedBarWrapper.findViewById(R.id.id009a).getVisibility() == View.GONE;
        final int childCount = speedBarWrapper.getChildCount();

        for(int i=0;i<childCount;i++) {
            final View child = speedBarWrapper.getChildAt(i);
            final int childId = child.getId();

            // The speed label always stays visible and acts as the toggle, bold and in the border
            // colour while the bar is open.
            if(childId == R.id.id00df) {
                ((TextView) child).setTypeface(showSpeedBar ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                Context context = requireContext();
                ((TextView) child).setTextColor(showSpeedBar ?
                        ThemeDrawables.getBorderColor(context) :
                        ThemeDrawables.getTextColor(context));
            } else if(showSpeedBar && childId == R.id.id009a || !showSpeedBar && childId != R.id.id009a) {
                // When opening, only the seek bar fades in over 200 ms and the other children are
                // hidden; when closing, the seek bar is hidden and the other children fade back
                // in.
                child.setVisibility(View.VISIBLE);
                child.setAlpha(0f);
                ViewCompat.animate(child).alpha(1f).setDuration(200L).start();
            } else {
                child.setVisibility(View.GONE);
            }
        }
    }

    private void onOpenSourceClicked(View view) {
        Intent settings = IntentUtils.ttsSettingsIntent();
        try {
            // Playback is paused before leaving for the TTS settings screen, since
            // togglePlayback(true) never starts it. Any exception from either call, including no
            // activity to handle the intent, shows an error message instead.
            togglePlayback(true);
            startActivity(settings);
        } catch (Exception ignored) {
            showMessage(getString(R.string.str03b2));
        }
    }

    private void onPlayPauseClicked(View view) {
        togglePlayback(false);
    }

    private void onNextClicked(View view) {
        next();
    }

    private void onPrevClicked(View view) {
        prev();
    }
}
