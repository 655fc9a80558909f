/*
 * Holds state shared by PagerFragment and its pages: the pager page to show, items requested for
 * adding or removing, an edit-mode flag, and a pass count that ItemGridFragment uses as a minimum
 * column count. Each MutableLiveData is also exposed as a read-only LiveData field over the same
 * object. addFavorite and removeFavorite post the item when it is not null, then switch the page.
 */
package app.favorite;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.model.HistoryItem;

public class PageViewModel extends ViewModel {
    public final MutableLiveData<Integer> selectedPage = new MutableLiveData<>();
    public LiveData<Integer> selectedPageData = selectedPage;
    public final MutableLiveData<HistoryItem> favoriteAddRequest = new MutableLiveData<>();
    public LiveData<HistoryItem> favoriteAddRequestData = favoriteAddRequest;
    public final MutableLiveData<HistoryItem> favoriteRemoveRequest = new MutableLiveData<>();
    public LiveData<HistoryItem> favoriteRemoveRequestData = favoriteRemoveRequest;
    public final MutableLiveData<Boolean> editMode = new MutableLiveData<>();
    public LiveData<Boolean> editModeData = editMode;
    /**
     * A plain field, not observable; it keeps its value until setPassCount changes it.
     */
    public int passCount = 0;

    public void setEditMode(boolean enable) {
        editMode.setValue(enable);
    }

    public int getPassCount() {
        return passCount;
    }

    public void setPassCount(int passCount) {
        this.passCount = passCount;
    }

    public void addFavorite(HistoryItem item) {
        if(item != null) {
            favoriteAddRequest.setValue(item);
        }
        // page 1 of the pager is the edit page
        selectedPage.setValue(1);
    }

    public void removeFavorite(HistoryItem item) {
        if(item != null) {
            favoriteRemoveRequest.setValue(item);
        }
        // page 0 of the pager is the grid page
        selectedPage.setValue(0);
    }
}
