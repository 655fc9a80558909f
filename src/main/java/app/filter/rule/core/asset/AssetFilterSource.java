package app.filter.rule.core.asset;

import java.util.List;
import java.util.Locale;

import app.filter.model.Subscription;
import app.filter.util.SubscriptionLists;

/**
 * The subscription list file, with the suggested lists before one is stored.
 */
public class AssetFilterSource {
    public final String path;

    public AssetFilterSource(String path) {
        this.path = path;
    }

    /**
     * The locale chooses the suggested lists while no file is stored.
     */
    public List<Subscription> load(Locale locale) {
        return SubscriptionLists.load(path, locale);
    }

    /**
     * True when the file was written.
     */
    public boolean save(List<Subscription> subscriptions) {
        return SubscriptionLists.save(path, subscriptions);
    }
}
