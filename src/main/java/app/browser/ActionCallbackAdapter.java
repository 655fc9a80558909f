/*
 * Adapts a one-argument function call into a call on an ActionHost, passing the stored key, name,
 * url and type along with the argument.
 */
package app.browser;

import kotlin.jvm.functions.Function1;

public final class ActionCallbackAdapter implements Function1 {

    public final ActionHost target;
    public final String key;
    public final String name;
    public final String url;
    public final int type;

    public ActionCallbackAdapter(ActionHost target, String key, String name, String url, int type) {
        this.target = target;
        this.key = key;
        this.name = name;
        this.url = url;
        this.type = type;
    }

    @Override
    public final Object invoke(Object p1) {
        // The argument is cast to String, so a non-String argument fails with ClassCastException.
        target.onActionResult(key, name, this.url, type, (String) p1);
        return null;
    }
}
