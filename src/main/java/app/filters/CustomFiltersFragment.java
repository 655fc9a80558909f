/*
 * Edits one plain-text file of user filters in a monospace editor and saves it back. After
 * injection, onViewCreated takes the file path from the engine and reads the file on an IO thread.
 * A key of the loaded text, made by StringCodec.hashKey, is kept in originalText so that
 * isUnchanged can compare it with a key of the current text. Leaving by back press or by the help
 * link goes through guardDiscard, which offers to save when the text differs. Saving writes the
 * file, reloads all filters in the background, lists lines that fail to parse, then runs the
 * pending action, such as closing the screen.
 */
package app.filters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.anchor.ViewAnchor;
import app.result.Result;
import app.dialog.DialogBuilder;
import app.fastscroll.FastScrollScrollView;
import app.filter.FilterEngine;
import app.filter.util.UrlUtils;
import app.net.util.UrlResourceLoader;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.FileUtils2;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.IntentUtils;
import app.util2.StringCodec;
import app.util2.UiThreads;
import app.util2.ViewStyles;
import inject.AppComponent2;
import mark.viz.gp.R;

import androidx.activity.OnBackPressedCallback;
import androidx.core.util.Pair;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CustomFiltersFragment extends BaseListFragment {
    public EditText editor;
    public String filePath;
    public FilterEngine fileStore;
    public String originalText = "";
    /**
     * Registered against the view's lifecycle owner in onViewCreated. While it is enabled it takes
     * every back press and routes it through guardDiscard before closing.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        private void closeFromGuard() {
            CustomFiltersFragment.closeFromCallback(CustomFiltersFragment.this);
        }

        @Override
        public void handleOnBackPressed() {
            CustomFiltersFragment.runGuarded(CustomFiltersFragment.this, () -> closeFromGuard());
        }
    };

    private void setupEditor(EditText text) {
        TextStyles.disableLocalePreferredLineHeight(text);
        // text, multi-line, no suggestions
        text.setInputType(655361);
        text.setTextColor(ThemeUtils.resolveThemeData(this.requireContext(), R.attr.attr0027));
        text.setHintTextColor(ThemeUtils.resolveThemeData(this.requireContext(), R.attr.attr0028));
        text.setTextSize(0, ThemeDrawables.getSmallSize(this.requireContext()));
        text.setGravity(48);
        text.setTypeface(Typeface.MONOSPACE);
        text.setHint(R.string.str0230);
        ViewStyles.setTextDirection(text, false);
    }

    private void onHelpClicked(View view) {
        this.showHelpDialog();
    }

    private void onSaveClicked(View view) {
        this.saveAndClose();
    }

    /**
     * Static bridges that let backCallback, an anonymous inner class, reach the fragment's guard
     * and close methods.
     */
    public static void runGuarded(CustomFiltersFragment fragment, Runnable runnable) {
        fragment.guardDiscard(runnable);
    }

    public static void closeFromCallback(CustomFiltersFragment fragment) {
        fragment.closeScreen();
    }

    private void onHelpDialogOpenLink(View view) {
        this.guardDiscard(() -> this.openHelpUrl());
    }

    /**
     * Runs on an IO thread from loadFileContent. The loader's output is wrapped in Result, and
     * showFileContent handles the absent case.
     */
    private Result readFileContent() {
        return Result.of(UrlResourceLoader.readFileText(new File(this.filePath)));
    }

    /**
     * Runs on the main thread. isUnchanged compares against the stored key, not the raw text. An
     * absent result leaves the editor empty.
     */
    private void showFileContent(Result content) {
        if (content.isPresent()) {
            String text = (String) content.get();
            this.originalText = StringCodec.hashKey(text);
            this.editor.setText(text);
        } else {
            this.originalText = "";
        }
    }

    private void openHelpUrl() {
        IntentUtils.openUrl(this.requireContext(), "https://help.eyeo.com/en/adblockplus/how-to-write-filters");
    }

    private void reloadFilters() {
        this.fileStore.reloadAllFilters();
    }

    private void onConfirmSave(Runnable runnable, View view, DialogBuilder.DialogResult result) {
        this.saveAndRun(runnable);
    }

    /**
     * Called from doOnSuccess, which sits before observeOn, so it runs on the IO thread and runs
     * for failed writes too. The engine then reloads from whatever the file now holds, on another
     * background thread.
     */
    private void onReadResult(Pair result) {
        UiThreads.runInBackground(() -> this.reloadFilters());
    }

    /**
     * Receives the pair from validateFilters on the main thread. first says whether the write
     * succeeded, and second holds the invalid lines with a heading line in front.
     */
    private void confirmSave(Runnable runnable, Pair result) {
        Object invalidLines = result.second;
        // A failed write keeps the screen open so the edits are not lost.
        if (!Boolean.TRUE.equals(result.first)) {
            return;
        }
        // Invalid lines do not undo the save, because the file is already written. This dialog can
        // only be dismissed with OK, which then runs the pending action.
        if (invalidLines != null && !((List) invalidLines).isEmpty()) {
            DialogBuilder.create(this.requireContext())
                .setTitle2(R.string.str03a6)
                .setMessage(TextUtils.join("\n", (Iterable) result.second))
                .setCancelable2(false)
                .setCanceledOnTouchOutside(false)
                .setPositiveButton(android.R.string.ok, (dialogView, dialogResult) -> {
                    if (runnable != null) {
                        runnable.run();
                    }
                })
                .show();
            return;
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Writes the editor text to the file first, and checks lines only if that write succeeded.
     * Empty lines and lines starting with '!' are skipped; the rest go to UrlUtils.parseFilter,
     * and a null result marks them invalid. For text "a\n!b\n\nc", only "a" and "c" are parsed; if
     * "c" fails, the list becomes the heading string followed by "c".
     */
    private Pair validateFilters() {
        String text = this.editor.getText().toString();
        if (FileUtils2.writeFileText(new File(this.filePath), text)) {
            List invalidLines = new ArrayList<>();
            String[] lines;
            if (text != null && !text.isEmpty()) {
                lines = text.split("\n");
            } else {
                lines = new String[0];
            }
            int length = lines.length;
            // Collect lines that are neither comments nor valid filters
            for (int i = 0; i < length; i++) {
                String line = lines[i];
                if (line != null && !line.isEmpty() && line.charAt(0) != '!' && UrlUtils.parseFilter(line) == null) {
                    invalidLines.add(line);
                }
            }
            if (!invalidLines.isEmpty()) {
                // The heading goes at index 0 so that the dialog message, joined by newlines,
                // starts with it.
                invalidLines.add(0, this.requireContext().getString(R.string.str0175));
            }
            return new Pair<>(Boolean.TRUE, invalidLines);
        }
        return new Pair<>(Boolean.FALSE, null);
    }

    /**
     * Reads on Schedulers.io and delivers to the main thread, passing the view lifecycle owner to
     * the subscription. A failure is only logged, so showFileContent is not called and
     * originalText keeps its initial value.
     */
    public final void loadFileContent() {
        Single.fromCallable(() -> this.readFileContent())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Observables.fromLiveData(this.getViewLifecycleOwner()))
            .subscribe(content -> this.showFileContent(content), Timber::w);
    }

    /**
     * A null action does nothing. With unchanged text the action runs at once. Otherwise a dialog
     * offers to save first through saveAndRun, or to run the action without saving, which drops
     * the edits.
     */
    public final void guardDiscard(Runnable runnable) {
        if (runnable != null) {
            if (!this.isUnchanged()) {
                DialogBuilder.create(this.requireContext())
                    .setTitle2(R.string.str00f9)
                    .setMessage(R.string.str020e)
                    .setPositiveButton(R.string.str002e, (view, result) -> this.onConfirmSave(runnable, view, result))
                    .setNegativeButton(android.R.string.cancel, view -> runnable.run())
                    .show();
            } else {
                runnable.run();
            }
        }
    }

    /**
     * validateFilters and the reload request both run on the IO thread. Only confirmSave moves to
     * the main thread, where the action runs after a successful write.
     */
    public final void saveAndRun(Runnable runnable) {
        Single.fromCallable(() -> this.validateFilters())
            .doOnSuccess(result -> this.onReadResult(result))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Observables.fromLiveData(this.getViewLifecycleOwner()))
            .subscribe(result -> this.confirmSave(runnable, result), Timber::w);
    }

    /**
     * Skips the write when nothing changed. Otherwise the screen closes only once confirmSave runs
     * the action, so a failed write keeps it open.
     */
    public final void saveAndClose() {
        if (this.isUnchanged()) {
            this.closeScreen();
        } else {
            this.saveAndRun(() -> this.closeScreen());
        }
    }

    @Override
    public void onPause() {
        // editor stays null until createContentView builds it, so the keyboard is hidden only when
        // the view exists.
        EditText editor = this.editor;
        if (editor != null) {
            KeyboardUtils.hideKeyboard(editor);
        }

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // filePath must be set before loadFileContent, because readFileContent builds its File
        // from it. fileStore has to be injected by then.
        this.filePath = this.fileStore.getCustomFilterPath();
        this.requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), this.backCallback);
        this.loadFileContent();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        ScrollView scrollView = (ScrollView) new ViewAnchor<>(new FastScrollScrollView(this.requireContext()), new FrameLayout.LayoutParams(-1, -1))
            .apply(view -> {
                view.setFillViewport(true);
                ViewStyles.applyOverScrollMode(view);
                ViewStyles.applyFastScroll(view);
            })
            .getView();
        // The editor field is assigned here, as the view is built. setFillViewport on the scroll
        // view lets the editor stretch to the full height when the text is short.
        scrollView.addView(this.editor = (EditText) new ViewAnchor<>(new EditText(this.requireContext()), new FrameLayout.LayoutParams(-1, -2))
            .setPaddingVerticalUnit(1, 16)
            .setPaddingHorizontalUnit(1, 12)
            .setBackgroundColor(0)
            .apply(text -> this.setupEditor(text))
            .getView());
        return scrollView;
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str00c9);
        toolbar.addMenuItem(
            new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0, null, this.getString(R.string.str018d)),
            view -> this.onHelpClicked(view)
        );
        toolbar.addMenuItem(
            new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0, null, this.getString(R.string.str002e)),
            view -> this.onSaveClicked(view)
        );
    }

    /**
     * Disabling backCallback first lets onBackPressed pass to the next handler instead of coming
     * back here and reopening the discard check.
     */
    public final void closeScreen() {
        this.backCallback.setEnabled(false);
        this.requireActivity().onBackPressed();
    }

    public final boolean isUnchanged() {
        // Both sides are keys made by StringCodec.hashKey, so any new value stored in originalText
        // must be made the same way.
        return StringCodec.hashKey(this.editor.getText().toString()).equals(this.originalText);
    }

    /**
     * The link button goes through guardDiscard, so unsaved edits are offered for saving before
     * the help page opens.
     */
    public final void showHelpDialog() {
        DialogBuilder.create(this.requireContext())
            .setTitle2(R.string.str018d)
            .setMessage(R.string.str02e9)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.str01d5, view -> this.onHelpDialogOpenLink(view))
            .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // fileStore must be in place before onViewCreated reads the filter path from it.
        AppComponent2.get(context).inject(this);
    }
}
