/*
 * Adapts a Kotlin one-argument function into a call to ActionHost.onActionSelected, passing the
 * stored key, value, label and index plus the invoked argument as the final string.
 */
package app.browser;

import kotlin.jvm.functions.Function1;

public final class ActionCallback implements Function1 {
    public final ActionHost owner;
    public final String key;
    public final String value;
    public final String label;
    public final int index;

    public ActionCallback(ActionHost owner, String key, String value, String label, int index) {
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.label = label;
        this.index = index;
    }

    /**
     * Casts the argument to String and always returns null.
     */
    @Override
    public final Object invoke(Object obj) {
        owner.onActionSelected(key, value, label, index, (String) obj);
        return null;
    }
}
