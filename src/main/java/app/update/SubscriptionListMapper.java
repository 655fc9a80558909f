/*
 * Lets flattenAsObservable expand a subscription list into items; apply passes the list to
 * SubscriptionUpdater.asIterable and returns that same list.
 */
package app.update;

import java.util.List;

import app.filter.model.Subscription;

import io.reactivex.rxjava3.functions.Function;

public final class SubscriptionListMapper implements Function<List<Subscription>, Iterable<Subscription>> {
    public static final SubscriptionListMapper INSTANCE = new SubscriptionListMapper();
    @Override
    public final Iterable<Subscription> apply(List<Subscription> obj) {
        SubscriptionUpdater.asIterable((List)obj);
        return obj;
    }
}
