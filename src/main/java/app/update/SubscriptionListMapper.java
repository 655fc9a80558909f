package app.update;

import java.util.List;

import g.b.a.e.g_2;

/**
 * Stateless mapper that passes the list through unchanged as an Iterable.
 */
public final class SubscriptionListMapper implements g_2 {
    public static final SubscriptionListMapper INSTANCE = new SubscriptionListMapper();
    @Override
    public final Object a(Object obj) {
        SubscriptionUpdater.asIterable((List)obj);
        return obj;
    }
}
