/*
 * Forwards a one-argument function call to the host's integer handler, casting the argument to
 * Integer.
 */
package app.browser;

import kotlin.jvm.functions.Function1;

public final class IntegerCallbackAdapter implements Function1 {

    public final ActionHost target;

    public IntegerCallbackAdapter(ActionHost target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object p1) {
        target.onIntegerResult((Integer) p1);
        return null;
    }
}
