/*
 * Pairs a bookmark folder with its depth in the tree and a mutable selection flag, as the list
 * rows of the folder screens.
 */
package app.bookmark.folder;

import app.bookmark.BookmarkFolder;

import app.util.ObjectUtils;

/**
 * A wrapper class for holding a {@link BookmarkFolder} together with its level
 * and whether it is selected.
 */
public class BookmarkFolderWrapper {
    public final BookmarkFolder folder;
    public final int level;
    public boolean selected;

    public BookmarkFolderWrapper(BookmarkFolder folder, int level, boolean selected) {
        this.folder = folder;
        this.level = level;
        this.selected = selected;
    }

    /**
     * Copies the folder and level of another wrapper and gives the copy its own selection flag.
     */
    public BookmarkFolderWrapper(BookmarkFolderWrapper parent, boolean selected) {
        this(parent.getFolder(), parent.getLevel(), selected);
    }

    public BookmarkFolder getFolder() {
        return folder;
    }

    public int getLevel() {
        return level;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Equality includes the selection flag, so the same folder at the same level compares unequal
     * once its selection changes. hashCode uses the same three fields, which keeps the two methods
     * consistent.
     */
    @Override public boolean equals(Object object) {
        if(this == object) return true;
        if(object == null || BookmarkFolderWrapper.class != object.getClass()) return false;

        BookmarkFolderWrapper wrapper = (BookmarkFolderWrapper) object;
        return level == wrapper.level
                && selected == wrapper.selected
                && ObjectUtils.areEqual(folder, wrapper.folder);
    }

    @Override public int hashCode() {
        return ObjectUtils.hash(folder, level, selected);
    }

    @Override public String toString() {
        return "BookmarkFolderWrapper{" +
                "folder=" + folder +
                ", level=" + level +
                ", selected=" + selected +
                '}';
    }
}
