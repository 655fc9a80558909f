package app.update;

import java.util.List;

import g.b.a.e.g_2;

/**
 * Stateless mapper returning the script list itself as an Iterable.
 */
public final class ScriptListMapper implements g_2 {
    public static final ScriptListMapper INSTANCE = new ScriptListMapper();
    @Override
    public final Object a(Object obj) {
        ScriptUpdater.asIterable((List)obj);
        return obj;
    }
}
