package app.browser;

import i.o.b.l_2;

/**
 * Forwards a single Integer to the host; the argument must be an Integer or null, or the cast
 * throws.
 */
public final class IntegerCallbackAdapter implements l_2 {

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
