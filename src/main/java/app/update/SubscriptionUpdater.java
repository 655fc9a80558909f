/*
 * Refreshes enabled filter subscriptions whose last update is older than the configured period,
 * downloading each into its path on the io scheduler. update() gates on a period of at least one
 * hour and on the last run time, then emits one result per subscription and, once all finish,
 * writes the subscription list back and records the run.
 */
package app.update;

import java.util.List;

import app.filter.FilterEngine;
import app.filter.util.UrlUtils;
import app.filter.model.Subscription;
import app.flags.ReaderSettings;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

public class SubscriptionUpdater implements Updater {

    public final ReaderSettings preferences;
    public final FilterEngine subscriptionStore;

    public SubscriptionUpdater(ReaderSettings preferences,
                               FilterEngine subscriptionStore) {
        this.preferences = preferences;
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public Observable<UpdateResult> update() {
        long pushPeriod = preferences.getLongSetting("filter_subscriptions");
        long lastUpdate = preferences.getTimestampFor("filter_subscriptions");
        // Example: a period of 6 hours and a last run 7 hours ago puts lastUpdate before cutoff,
        // so the update proceeds.
        long cutoff = System.currentTimeMillis() - pushPeriod;

        // one hour in milliseconds
        final long MINIMAL_UPDATE_PERIOD = 3600000L;

        if (pushPeriod < MINIMAL_UPDATE_PERIOD || lastUpdate >= cutoff) {
            return Observable.empty();
        }

        return Single.fromCallable(subscriptionStore::getSubscriptions)
                    .flattenAsObservable(SubscriptionListMapper.INSTANCE)
                    .filter(s -> s.isEnabled() && s.getUrl() != null && s.getLastUpdated() < cutoff)
                    .flatMap(this::updateSubscription)
                    .doOnComplete(this::saveUpdatedSubscriptions);
    }

    public final Observable<UpdateResult> updateSubscription(Subscription subs) {
        Timber.i("Updating filter subscription: %s", subs.getUrl());
        // Download and save run on the scheduler from Schedulers.io(); a false download gives a
        // failure result rather than an error.
        return Observable.fromCallable(() -> {
            if (UrlUtils.download(subs.getUrl(), subs.getPath())) {
                UrlUtils.updateMetadata(subs);
                return UpdateResult.success("Update " + subs.getUrl() + " done");
            } else {
                return UpdateResult.failure("Unknown error, subscription: " + subs.getUrl());
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Reloads the list before saving it; a null or empty list skips both the save and the
     * timestamp, so the next call checks again.
     */
    private void saveUpdatedSubscriptions() {
        List<Subscription> list = subscriptionStore.getSubscriptions();
        if (list != null && !list.isEmpty()) {
            subscriptionStore.updateSubscriptions(list);
            preferences.setTimestampFor("filter_subscriptions", System.currentTimeMillis());
        }
    }

    public static Iterable asIterable(List list) {
        return list;
    }
}
