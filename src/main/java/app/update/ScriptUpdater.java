package app.update;

import java.util.List;

import app.flags.ReaderSettings;
import app.net.util.UrlResourceLoader;
import app.script.model.ScriptBundle;
import app.script.model.ScriptMeta;
import app.script.store.ExtendedScriptStore;
import g.b.a.b.k_2;
import g.b.a.b.r;
import logging.core.ErrorLogger;

public class ScriptUpdater implements Updater {

    public final ReaderSettings preferences;
    public final ExtendedScriptStore scriptStore;

    public ScriptUpdater(ReaderSettings preferences, ExtendedScriptStore scriptStore) {
        this.preferences = preferences;
        this.scriptStore = scriptStore;
    }

    @Override
    public k_2<UpdateResult> update() {
        long pushPeriod = preferences.getLongSetting("scripts");
        long lastUpdate = preferences.getTimestampFor("scripts");
        long cutoff = System.currentTimeMillis() - pushPeriod;

        // one hour in milliseconds
        final long MINIMAL_UPDATE_PERIOD = 3600000L;

        // Same gate as subscriptions: period under one hour, or an update after the cutoff, means
        // nothing runs.
        if (pushPeriod < MINIMAL_UPDATE_PERIOD || lastUpdate >= cutoff) {
            return k_2.l();
        }

        return r.g(scriptStore::getAllScriptMetas)
                    .f(ScriptListMapper.INSTANCE)
                    .m(s -> s.isEnabled() && s.getDownloadUrl() != null && !s.getDownloadUrl().isEmpty() && s.getLastUpdatedAt() < cutoff)
                    .n(s -> scheduleScript(s))
                    .i(this::saveUpdateTime);
    }

    public final k_2<UpdateResult> scheduleScript(ScriptMeta script) {
        ErrorLogger.info("Updating script: %s", script.getName());
        // The fetch and parse run on the g.b.a.i.a.b() scheduler.
        return k_2.s(() -> updateScript(script))
                    .D(g.b.a.i.a.b());
    }

    private UpdateResult updateScript(ScriptMeta script) {
        int id = script.getId();

        String source = UrlResourceLoader.fetchTextWithFallback(script.getDownloadUrl());
        ScriptBundle scriptBundle = ScriptBundle.parse(source, script.getDownloadUrl());

        // A null bundle from parsing or a rejected store update both give a failure result.
        if (scriptBundle != null && scriptStore.updateScript(id, scriptBundle)) {
            // Runs only after the update under id succeeded, deleting any script stored with the
            // bundle's key.
            scriptStore.deleteScriptByKey(scriptBundle.getKey());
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
