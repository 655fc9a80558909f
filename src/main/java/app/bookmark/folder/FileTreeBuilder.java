/*
 * Turns a flat list of bookmark folders into a depth-first list of BookmarkFolderWrapper rows,
 * each carrying its nesting level and whether it is the current folder. A root row from
 * BookmarkFolder.empty always comes first, and top-level folders must name its id as their parent.
 */
package app.bookmark.folder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util2.CaseInsensitiveComparator;
import app.bookmark.BookmarkFolder;
import inject.AppComponent2;

public class FileTreeBuilder {

    /**
     * Builds folder hierarchy from a flat list
     */
    public static List<BookmarkFolderWrapper> buildTree(List<BookmarkFolder> list,
                                                        String currentFolderId) {
        var tree = new ArrayList<BookmarkFolderWrapper>();

        var empty = BookmarkFolder.empty();
        tree.add(new BookmarkFolderWrapper(empty, 0, BookmarkFolder.isEmptyId(currentFolderId)));

        if ((list == null) || list.isEmpty()) {
            return tree;
        }

        // Sorts the caller's list in place. Mode 1 sorts by order descending, mode 2 sorts
        // case-insensitively by title when both titles exist, and any other case sorts by order
        // ascending. The setting is read on every comparison.
        Collections.sort(list, (b1, b2) -> {
            int sortMode = AppComponent2.getReaderSettings().getSortMode();
            if (sortMode == 1) {
                return Integer.compare(b2.getOrder(), b1.getOrder());
            } else if ((sortMode == 2) &&
                    (b1.getTitle() != null) && (b2.getTitle() != null)) {
                return CaseInsensitiveComparator.compareIgnoreCase(b1.getTitle(),
                        b2.getTitle());
            } else {
                return Integer.compare(b1.getOrder(), b2.getOrder());
            }
        });

        // Children are inserted right after their parent; the loop then visits them too

        var lastParentIndex = 0;

        while (lastParentIndex < tree.size()) {
            var lastParent = tree.get(lastParentIndex++);

            // Every match is inserted at this same index while scanning from the end, so each one
            // lands before the match found earlier. For example, sorted children A, B, C are
            // placed as C, then B before it, then A, giving A, B, C right after the parent.
            // Because the loop next visits A, the final order is depth-first.
            var index = lastParentIndex;

            for (int i = list.size() - 1; i >= 0; --i) {
                var element = list.get(i);

                if (lastParent.getFolder().getId().equals(element.getParentFolderId())) {
                    var wrapper = new BookmarkFolderWrapper(element, lastParent.getLevel() + 1,
                            element.getId().equals(currentFolderId));

                    tree.add(index, wrapper);
                    // Scanning backwards keeps this removal from skipping elements. A folder whose
                    // parent never enters the tree stays in the list and is left out of the
                    // result.
                    list.remove(i);
                }
            }
        }

        return tree;
    }

}
