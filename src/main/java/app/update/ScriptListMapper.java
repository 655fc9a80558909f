/*
 * Turns a script list into the Iterable that flattenAsObservable expands; apply hands the list to
 * ScriptUpdater.asIterable and returns the same list.
 */
package app.update;

import java.util.List;

import app.script.model.ScriptMeta;

import io.reactivex.rxjava3.functions.Function;

public final class ScriptListMapper implements Function<List<ScriptMeta>, Iterable<ScriptMeta>> {
    public static final ScriptListMapper INSTANCE = new ScriptListMapper();
    @Override
    public final Iterable<ScriptMeta> apply(List<ScriptMeta> obj) {
        ScriptUpdater.asIterable((List)obj);
        return obj;
    }
}
