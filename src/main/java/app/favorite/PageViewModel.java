package app.favorite;

import androidx.lifecycle.LiveData;

import c.k.n_2;
import c.k.v;

import app.data.model.HistoryItem;

/**
 * Shared state between the pager and its two pages. The public field passCount is a minimum column
 * count for the grid.
 */
public class PageViewModel extends v {
    public final n_2<Integer> selectedPage = new n_2<>();
    public LiveData<Integer> selectedPageData = selectedPage;
    public final n_2<HistoryItem> favoriteAddRequest = new n_2<>();
    public LiveData<HistoryItem> favoriteAddRequestData = favoriteAddRequest;
    public final n_2<HistoryItem> favoriteRemoveRequest = new n_2<>();
    public LiveData<HistoryItem> favoriteRemoveRequestData = favoriteRemoveRequest;
    public final n_2<Boolean> editMode = new n_2<>();
    public LiveData<Boolean> editModeData = editMode;
    public int passCount = 0;

    public void setEditMode(boolean enable) {
        editMode.m(enable);
    }

    public int getPassCount() {
        return passCount;
    }

    public void setPassCount(int passCount) {
        this.passCount = passCount;
    }

    public void addFavorite(HistoryItem item) {
        // The page switch happens even when the item is null.
        if(item != null) {
            favoriteAddRequest.m(item);
        }
        // page 1 of the pager is the edit page
        selectedPage.m(1);
    }

    public void removeFavorite(HistoryItem item) {
        if(item != null) {
            favoriteRemoveRequest.m(item);
        }
        // page 0 of the pager is the grid page
        selectedPage.m(0);
    }
}
