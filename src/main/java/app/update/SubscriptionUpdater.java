package app.update;

import java.util.List;

import app.filter.FilterEngine;
import app.filter.io.UrlUtils;
import app.filter.model.Subscription;
import app.flags.ReaderSettings;
import g.b.a.b.k_2;
import g.b.a.b.r;
import logging.core.ErrorLogger;

public class SubscriptionUpdater implements Updater {

    public final ReaderSettings preferences;
    public final FilterEngine subscriptionStore;

    public SubscriptionUpdater(ReaderSettings preferences,
                               FilterEngine subscriptionStore) {
        this.preferences = preferences;
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public k_2<UpdateResult> update() {
        // The setting is the update period in milliseconds.
        long pushPeriod = preferences.getLongSetting("filter_subscriptions");
        long lastUpdate = preferences.getTimestampFor("filter_subscriptions");
        long cutoff = System.currentTimeMillis() - pushPeriod;

        // one hour in milliseconds
        final long MINIMAL_UPDATE_PERIOD = 3600000L;

        // Skips when the period is under one hour or the last update is after the cutoff; e.g.
        // period 7200000 and last update 1 hour ago means no work.
        if (pushPeriod < MINIMAL_UPDATE_PERIOD || lastUpdate >= cutoff) {
            return k_2.l();
        }

        return r.g(subscriptionStore::getSubscriptions)
                    .f(SubscriptionListMapper.INSTANCE)
                    .m(s -> s.isEnabled() && s.getUrl() != null && s.getLastUpdated() < cutoff)
                    .n(this::updateSubscription)
                    .i(this::saveUpdatedSubscriptions);
    }

    public final k_2<UpdateResult> updateSubscription(Subscription subs) {
        ErrorLogger.info("Updating filter subscription: %s", subs.getUrl());
        // Download and save run on the scheduler from g.b.a.i.a.b(); a false download gives a
        // failure result rather than an error.
        return k_2.s(() -> {
            if (UrlUtils.download(subs.getUrl(), subs.getPath())) {
                UrlUtils.save(subs);
                return UpdateResult.success("Update " + subs.getUrl() + " done");
            } else {
                return UpdateResult.failure("Unknown error, subscription: " + subs.getUrl());
            }
        }).D(g.b.a.i.a.b());
    }

    private void saveUpdatedSubscriptions() {
        List<Subscription> list = subscriptionStore.getSubscriptions();
        // Records the update time only when there are subscriptions, so an empty store is checked
        // again next time.
        if (list != null && !list.isEmpty()) {
            subscriptionStore.updateSubscriptions(list);
            preferences.setTimestampFor("filter_subscriptions", System.currentTimeMillis());
        }
    }

    public static Iterable asIterable(List list) {
        return list;
    }
}
