/*
 * Periodically refreshes enabled scripts that have a download URL by fetching and reparsing each
 * one. update() checks the configured period and last run time, streams the qualifying scripts,
 * runs each fetch on the io scheduler, and stores a new timestamp once the whole stream completes.
 */
package app.update;

import java.util.List;

import app.flags.ReaderSettings;
import app.net.util.UrlResourceLoader;
import app.script.model.ScriptBundle;
import app.script.model.ScriptMeta;
import app.script.store.ExtendedScriptStore;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

public class ScriptUpdater implements Updater {

    public final ReaderSettings preferences;
    public final ExtendedScriptStore scriptStore;

    public ScriptUpdater(ReaderSettings preferences, ExtendedScriptStore scriptStore) {
        this.preferences = preferences;
        this.scriptStore = scriptStore;
    }

    @Override
    public Observable<UpdateResult> update() {
        long pushPeriod = preferences.getLongSetting("scripts");
        long lastUpdate = preferences.getTimestampFor("scripts");
        // Example: with a one-day period and a last run two hours ago, lastUpdate is after cutoff,
        // so nothing runs; a period under one hour also disables updates.
        long cutoff = System.currentTimeMillis() - pushPeriod;

        // one hour in milliseconds
        final long MINIMAL_UPDATE_PERIOD = 3600000L;

        if (pushPeriod < MINIMAL_UPDATE_PERIOD || lastUpdate >= cutoff) {
            return Observable.empty();
        }

        // flatMap merges the per-script streams, so results may arrive in any order; an error from
        // one script ends the stream, and then doOnComplete does not save the timestamp. An empty
        // filtered list still completes and saves it.
        return Single.fromCallable(scriptStore::getAllScriptMetas)
                    .flattenAsObservable(ScriptListMapper.INSTANCE)
                    .filter(s -> s.isEnabled() && s.getDownloadUrl() != null && !s.getDownloadUrl().isEmpty() && s.getLastUpdatedAt() < cutoff)
                    .flatMap(s -> scheduleScript(s))
                    .doOnComplete(this::saveUpdateTime);
    }

    public final Observable<UpdateResult> scheduleScript(ScriptMeta script) {
        Timber.i("Updating script: %s", script.getName());
        // The fetch and parse run on the Schedulers.io() scheduler.
        return Observable.fromCallable(() -> updateScript(script))
                    .subscribeOn(Schedulers.io());
    }

    private UpdateResult updateScript(ScriptMeta script) {
        int id = script.getId();

        String source = UrlResourceLoader.fetchTextWithFallback(script.getDownloadUrl());
        ScriptBundle scriptBundle = ScriptBundle.parse(source, script.getDownloadUrl());

        // A null parse result or a false updateScript gives a failure result instead of an error.
        if (scriptBundle != null && scriptStore.updateScript(id, scriptBundle)) {
            // Runs only after the update under id succeeded, fetching the bundle's dependencies.
            scriptStore.downloadDependencies(scriptBundle.getScriptId());
            return UpdateResult.success("Update " + script.getName() + " done");
        }

        return UpdateResult.failure("Unknown error, script: " + script.getName());
    }

    private void saveUpdateTime() {
        preferences.setTimestampFor("scripts", System.currentTimeMillis());
    }

    public static Iterable asIterable(List list) {
        return list;
    }
}
