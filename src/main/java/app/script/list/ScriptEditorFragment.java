/*
 * Builds a monospace editor inside a scroll view and fills it from saved state, from the store for
 * a positive id, or from a generated header template, then adds a save item to the top bar. Saving
 * reads the text on the main thread and parses and writes it on an io thread. Back on the main
 * thread it either shows an error toast or posts the id as a fragment result and goes back. Both
 * background jobs are disposed when the view lifecycle is destroyed.
 */
package app.script.list;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.anchor.ViewAnchor;
import app.browser.url.UrlHelper;
import app.fastscroll.FastScrollScrollView;
import app.progress.TopBar;
import app.result.Result;
import app.rx.bind.Observables;
import app.script.model.ScriptBundle;
import app.script.model.ScriptMeta;
import app.script.store.ExtendedScriptStore;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;
import inject.AppComponent2;
import mark.viz.gp.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Source editor of one user script: a new one (id -1, or a template for a page's site) or a stored
 * one. Saving parses the header, stores the script and reports its id under "script_result_v2".
 */
public class ScriptEditorFragment extends BaseListFragment {
    /**
     * Listeners registered under this key receive a bundle whose int "id" is the saved script's
     * id.
     */
    public static final String RESULT_KEY = "script_result_v2";

    public ExtendedScriptStore store;
    public EditText editor;
    public int scriptId;

    public static Bundle newArguments(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        return args;
    }

    /**
     * A new script limited to the page's site.
     */
    public static Bundle newArguments(String pageUrl) {
        // An id of -1 marks a new script; the url only shapes the template's @name and @match.
        Bundle args = newArguments(-1);
        args.putString("url", pageUrl);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = AppComponent2.getScriptManager().getScriptStore();
        // Missing arguments or a missing id fall back to -1, which, like 0, is handled as a new
        // script.
        scriptId = getArguments() == null ? -1 : getArguments().getInt("id", -1);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Fill viewport makes the editor span at least the visible height even when the text is
        // short.
        ScrollView scrollView = (ScrollView) new ViewAnchor<>(new FastScrollScrollView(requireContext()), new FrameLayout.LayoutParams(-1, -1))
                .apply(view -> view.setFillViewport(true))
                .getView();
        editor = new ViewAnchor<>(new EditText(requireContext()), new FrameLayout.LayoutParams(-1, -2))
                .setPaddingVerticalUnit(1, 16)
                .setPaddingHorizontalUnit(1, 12)
                .setBackgroundColor(0)
                .getView();
        // text, multi-line, no suggestions
        editor.setInputType(655361);
        editor.setGravity(48);
        editor.setTypeface(Typeface.MONOSPACE);
        editor.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
        editor.setTextSize(0, ThemeDrawables.getSmallSize(requireContext()));
        ViewStyles.setTextDirection(editor, false);
        scrollView.addView(editor);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Text kept across recreation wins over both loading and the template, so unsaved edits
        // survive recreation.
        String savedText = savedInstanceState == null ? null : savedInstanceState.getString("editor_text");
        if (savedText != null) {
            editor.setText(savedText);
            return;
        }
        if (scriptId > 0) {
            // The store read runs on an io thread; wrapping it in Result lets a missing script
            // pass through Single, which forbids null, and it shows as empty text.
            Single.fromCallable(() -> Result.ofNullable(store.getScriptContent(scriptId)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(Observables.fromLiveData(getViewLifecycleOwner()))
                    .subscribe(text -> editor.setText(text.isPresent() ? (String) text.get() : ""), Timber::w);
        } else {
            String url = getArguments() == null ? null : getArguments().getString("url");
            String host = url == null ? null : UrlHelper.instance.getHostname(url);
            boolean forSite = host != null && !host.isEmpty();
            editor.setText("// ==UserScript==\n"
                    + "// @name         " + (forSite ? host : "New script") + "\n"
                    + "// @version      1.0\n"
                    + "// @match        " + (forSite ? "*://" + host + "/*" : "*://*/*") + "\n"
                    + "// @grant        none\n"
                    + "// ==/UserScript==\n\n");
        }
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItemFromResource(topBar, R.string.str0044);
        topBar.addMenuItem(new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0, null, getString(R.string.str002e)),
                v -> save());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The editor is only set in createContentView, so it is null if no view was ever created.
        if (editor != null) {
            outState.putString("editor_text", editor.getText().toString());
        }
    }

    @Override
    public void onPause() {
        if (editor != null) {
            KeyboardUtils.hideKeyboard(editor);
        }
        super.onPause();
    }

    public final void save() {
        // The text is read here on the main thread; only parsing and storing move to io.
        String text = editor.getText().toString();
        // store returns an int, so the Result always holds a value here.
        Single.fromCallable(() -> Result.of(store(text)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onSaved, Timber::w);
    }

    /**
     * The stored id, or 0 when the header can't be read or the write fails.
     */
    public final int store(String text) {
        ScriptBundle bundle = ScriptBundle.parse(text, null);
        // An unparsable header gives 0, which onSaved turns into an error toast.
        if (bundle == null) {
            return 0;
        }
        if (scriptId <= 0) {
            // Negative ids from addScript become 0, so every failure takes the same path.
            return Math.max(store.addScript(bundle), 0);
        }
        ScriptMeta old = store.getScriptMeta(scriptId);
        // An edited script keeps its enabled state and its creation time, and also its old
        // download url when the new header names none.
        if (old != null) {
            bundle.setEnabled(old.isEnabled());
            if (bundle.getMeta().getDownloadUrl() == null) {
                bundle.getMeta().setDownloadUrl(old.getDownloadUrl());
            }
            bundle.getMeta().setCreatedAt(old.getCreatedAt());
        }
        // A failed update also yields 0 rather than the existing id.
        return store.updateScript(scriptId, bundle) ? scriptId : 0;
    }

    private void onSaved(Result result) {
        int id = (Integer) result.get();
        // Zero or a negative id means nothing was stored, so the editor stays open with its text.
        if (id <= 0) {
            UiMessages.showToastRes(requireContext(), R.string.str03ae);
            return;
        }
        // Updating scriptId makes any later save update this script instead of adding another.
        scriptId = id;
        Bundle data = new Bundle();
        data.putInt("id", id);
        getParentFragmentManager().setFragmentResult(RESULT_KEY, data);
        // The result is set before going back, so the listener gets the id as the editor closes.
        requireActivity().onBackPressed();
    }
}
