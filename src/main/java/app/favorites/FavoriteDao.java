/*
 * Declares the storage operations for favorites, each held as a HistoryItem: saving, reordering by
 * position, lookup by URL or id, text search, listing, and bulk deletion or replacement.
 */
package app.favorites;

import app.data.model.HistoryItem;

import java.util.List;

public interface FavoriteDao {
    int save(HistoryItem favorite);

    void move(int fromPosition, int toPosition);

    HistoryItem findByUrl(String url);

    void deleteAll();

    void deleteByUrls(String urls);

    void deleteById(int favoriteId);

    HistoryItem findById(int favoriteId);

    List<HistoryItem> search(String text, int limit);

    List<HistoryItem> getAll();

    void replaceAll(List<HistoryItem> favorites);
}
