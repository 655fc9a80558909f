package app.storage.addons;

import java.util.List;

import app.data.model.AddonItem;

/**
 * Legacy add-on DAO behind HistoryStore.compact and HistoryStore.getGroups.
 */
public interface FavoriteDao {
    /**
     * Returns nothing, so callers get no signal of what changed.
     */
    void compact();

    List<AddonItem> getGroups();
}
