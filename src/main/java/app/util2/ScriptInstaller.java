/*
 * Downloads or receives user script text, parses it into a ScriptBundle and asks the user to
 * install it, then stores it and fetches its dependencies. Parsing and store work run on the io
 * scheduler, and results come back on the main thread, each chain bound through
 * Observables.fromLiveData to the fragment's view lifecycle. The parsed bundle is paired with the
 * installed ScriptMeta of the same script id, which decides whether the dialog offers a fresh
 * install or an update and which store call runs. A successful install triggers checkDependencies,
 * and a failed dependency download shows a popup whose action opens the script list fragment.
 */
package app.util2;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleOwner;

import app.script.ScriptManager;
import app.net.util.UrlResourceLoader;

import app.script.model.ScriptBundle;
import app.script.model.ScriptMeta;
import app.script.store.ExtendedScriptStore;

import app.dialog.DialogBuilder;
import app.ui.util.FragmentUtils;
import app.ui.util.ViewUtils;
import app.ui.util.UiMessages;
import app.ui.util.StringUtils;

import java.util.Optional;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import app.filter.tags.ScriptListFragment;
import app.browser.SettingsHolder;
import app.rx.bind.Observables;

import mark.viz.gp.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Handles download & install of scripts from URL
 */
public class ScriptInstaller {

    public final Context context;
    public final LifecycleOwner lifecycle;
    public final ScriptManager scriptManager;

    /**
     * getViewLifecycleOwner throws when the fragment has no view, so construct this only while the
     * fragment's view exists.
     */
    public ScriptInstaller(Fragment f) {
        context = f.getContext();
        lifecycle = f.getViewLifecycleOwner();
        scriptManager = SettingsHolder.getPreferences();
    }

    /**
     * Returns null after an error popup when there is no parsed script; otherwise the caller adds
     * buttons and shows it. Title and message pick one of three cases: nothing installed, an
     * installed copy with another version, or the same version.
     */
    public static DialogBuilder buildInstallDialog(Context context, ScriptBundle newScript, ScriptMeta existingScript) {
        if (newScript == null) {
            UiMessages.showPopupRes(context, R.string.str02b9);
            return null;
        }

        String oldVersion = existingScript != null ? existingScript.getVersion() : null;
        String newVersion = newScript.getMeta().getVersion();
        String scriptName = newScript.getMeta().getName();

        // A missing version borrows the installed one, so a versionless script over an installed
        // "1.2" counts as the same version; with nothing installed it shows as "0.1".
        if (newVersion == null) {
            newVersion = oldVersion != null ? oldVersion : "0.1";
        }

        DialogBuilder builder = DialogBuilder.create(context);
        String message;
        if (existingScript == null) {
            builder.setTitle2(R.string.str039a);
            message = context.getString(R.string.str01fb, scriptName, newVersion);
        } else {
            // oldVersion is null here when the installed script has no version, which always
            // counts as different and is displayed as "0.1".
            boolean differentVersion = !newVersion.equals(oldVersion);
            builder.setTitle2(differentVersion ? R.string.str03a5 : R.string.str039e);
            if (differentVersion) {
                message = context.getString(R.string.str0206,
                        scriptName, oldVersion != null ? oldVersion : "0.1", newVersion);
            } else {
                message = context.getString(R.string.str0200, scriptName, newVersion);
            }
        }
        builder.setMessage(message);

        // This changes the bundle before the user confirms, so the later store call saves the
        // copied flag.
        if (existingScript != null) {
            // keep the enabled state of the installed script
            newScript.setEnabled(existingScript.isEnabled());
        }

        return builder;
    }

    /**
     * A positive prevId updates that stored entry; otherwise the script is added and any positive
     * returned id counts as success. An installed script whose id is not positive is therefore
     * added again instead of updated.
     */
    private Boolean installOrUpdate(int prevId, ScriptBundle script) {
        ExtendedScriptStore store = scriptManager.getScriptStore();
        return prevId > 0 ? store.updateScript(prevId, script) : (store.addScript(script) > 0);
    }

    private void showInstallResult(String scriptName, String scriptId, Boolean ok) {
        if (ok) {
            UiMessages.showPopup(context, context.getString(R.string.str03b0, scriptName));
            checkDependencies(scriptId, scriptName);
        } else {
            UiMessages.showPopup(context, context.getString(R.string.str03af, scriptName));
        }
    }

    /**
     * Nothing is shown on success; on failure the popup's action opens this script through
     * openScriptEditor.
     */
    private void showDependencyResult(String scriptName, String scriptId, Boolean ok) {
        Timber.d("download dependencies for %s, result: %s", scriptName, ok);
        if (!ok) {
            UiMessages.showPopupWithAction(context,
                    context.getString(R.string.str03ad, scriptName),
                    context.getString(R.string.a0o), v -> openScriptEditor(scriptId, v)
            );
        }
    }

    private Boolean downloadDependencies(String name, String scriptId) {
        ExtendedScriptStore store = scriptManager.getScriptStore();
        Timber.d("download dependencies for %s", name);
        return store.downloadDependencies(scriptId);
    }

    /**
     * Maybe.fromCallable completes empty when fetchScript returns null, so an unparsable download
     * shows no dialog and no message, unlike importScript.
     */
    private void fetchAndShow(String url) {
        Maybe.fromCallable(() -> fetchScript(url))
                .subscribeOn(Schedulers.io()) // fetch on bg thread
                .observeOn(AndroidSchedulers.mainThread()) // show on ui
                .to(Observables.fromLiveData(lifecycle))
                .subscribe(this::showScriptDialog, Timber::w);
    }

    /**
     * Single cannot emit null, so the result is wrapped in Optional; the pair's second element is
     * null when no script with that id is installed.
     */
    private Optional<Pair<ScriptBundle, ScriptMeta>> loadScriptFromText(String text) {
        String content = UrlResourceLoader.fetchTextWithFallback(text);
        ScriptBundle script = ScriptBundle.parse(content, text);
        return script == null ? Optional.empty() : Optional.of(new Pair<>(script, scriptManager.getScriptStore().getScriptByScriptId(script.getScriptId())));
    }

    private void handleLoadResult(Optional<Pair<ScriptBundle, ScriptMeta>> rs) {
        Pair<ScriptBundle, ScriptMeta> scriptPair = rs.orElse(null);
        if (scriptPair == null) {
            UiMessages.showPopupRes(context, R.string.str03ae);
            return;
        }
        showInstallDialog(scriptPair.first, scriptPair.second);
    }

    /**
     * Returns null when the text does not parse; the ScriptMeta half is null for a script not yet
     * installed.
     */
    private Pair<ScriptBundle, ScriptMeta> fetchScript(String url) {
        ScriptBundle newScript = ScriptBundle.parse(UrlResourceLoader.fetchTextWithFallback(url), url);
        return newScript == null ? null : new Pair<>(newScript, scriptManager.getScriptStore().getScriptByScriptId(newScript.getScriptId()));
    }

    private void showScriptDialog(Pair<ScriptBundle, ScriptMeta> data) {
        showInstallDialog(data.first, data.second);
    }

    /**
     * The view argument is unused; the currently visible fragment is replaced by the script list
     * built with newScriptArgs for this script id.
     */
    private void openScriptEditor(String scriptId, View v) {
        FragmentUtils.replaceWithArgs(FragmentUtils.findVisibleFragment(context),
                ScriptListFragment.class, ScriptListFragment.newScriptArgs(scriptId, true));
    }

    /**
     * installed is true exactly when other is non-null, so getId is only read for an existing
     * script; 0 selects the add path in installOrUpdate.
     */
    private void onConfirm(ScriptBundle bundle, boolean installed, ScriptMeta other, View v, DialogBuilder.DialogResult dr) {
        installScript(bundle, installed ? other.getId() : 0);
    }

    public final void showInstallDialog(ScriptBundle bundle, ScriptMeta other) {
        final DialogBuilder builder = buildInstallDialog(context, bundle, other);
        if (builder == null) {
            return;
        }
        final boolean installed = other != null;
        builder.setPositiveButton(android.R.string.ok, (v, dr) -> onConfirm(bundle, installed, other, v, dr));
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * upId is the stored id to replace, or 0 to add a new entry; the outcome is reported on the
     * main thread by showInstallResult.
     */
    public final void installScript(ScriptBundle script, int upId) {
        String scriptId = script.getScriptId();
        String name = script.getMeta().getName();
        Single.fromCallable(() -> installOrUpdate(upId, script))
                .subscribeOn(Schedulers.io()) // run on bg thread
                .observeOn(AndroidSchedulers.mainThread()) // show on ui
                .to(Observables.fromLiveData(lifecycle))
                .subscribe(ok -> showInstallResult(name, scriptId, ok), Timber::e);
    }

    public final void checkDependencies(String scriptId, String scriptName) {
        // Scripts without an id skip the dependency download.
        if (StringUtils.isEmpty(scriptId)) {
            return;
        }
        Single.fromCallable(() -> downloadDependencies(scriptName, scriptId))
                .subscribeOn(Schedulers.io()) // fetch on bg thread
                .observeOn(AndroidSchedulers.mainThread()) // show on ui
                .to(Observables.fromLiveData(lifecycle))
                .subscribe(ok -> showDependencyResult(scriptName, scriptId, ok), Timber::w);
    }

    public void installFromUrl(String scriptUrl) {
        if (scriptUrl == null || scriptUrl.isEmpty()) {
            return;
        }
        // Null or empty URLs are ignored; the fetch is started through the activity found for this
        // context.
        UiThreads.runOnActivity(ViewUtils.findActivity(context), () -> fetchAndShow(scriptUrl));
    }

    public void importScript(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // The popup announces loading before the background parse; a parse failure later shows a
        // second popup from handleLoadResult.
        UiMessages.showPopup(context, context.getString(R.string.str03b3));
        Single.fromCallable(() -> loadScriptFromText(text))
                .subscribeOn(Schedulers.io()) // fetch on bg thread
                .observeOn(AndroidSchedulers.mainThread()) // show on ui
                .to(Observables.fromLiveData(lifecycle))
                .subscribe(this::handleLoadResult, Timber::w);
    }
}
