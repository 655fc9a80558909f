/*
 * Static helpers that add, delete or reset bookmarks in AppComponent2's bookmark store and then
 * set the OptionFlags underlined flag. Add and delete hand their store work to
 * UiThreads.runInBackground and set the flag right away, without waiting for the store. Exceptions
 * from the store are swallowed.
 */
package app.session;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.ui.util.UiMessages;
import app.flags.OptionFlags;
import app.util2.SizeFormatter;
import app.util2.UiThreads;
import inject.AppComponent2;

import mark.viz.gp.R;

public class BookmarkHelper {

    public static void addBookmark(Context context, String url, String title) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            return;
        }

        if (!url.startsWith("file://") && !url.startsWith("view-source:") && !url.startsWith("about:")) {
            UiThreads.runInBackground(() -> {
                try {
                    BookmarkItem item = new BookmarkItem();
                    // The time is in seconds and is used for both the created and updated times.
                    long timestamp = System.currentTimeMillis() / 1000;
                    item.setId(UUID.randomUUID().toString());
                    item.setUrl(url);
                    item.setTitle(title);
                    item.setFolderId(BookmarkFolder.empty().getId());
                    item.setCreatedAt(timestamp);
                    item.setUpdatedAt(timestamp);
                    // Each call makes a new random id, so adding the same URL twice stores two
                    // items.
                    AppComponent2.getBookmarkStore().updateItem(item);
                } catch (Exception e) {}
            });

            OptionFlags.getInstance().setUnderlined(true);
        }
    }

    public static void deleteBookmark(final Context context, final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        UiThreads.runInBackground(() -> {
            try {
                BookmarkItem item = AppComponent2.getBookmarkStore().findItemByUrl(url);
                if (item != null) {
                    // Only the item returned by findItemByUrl is deleted; if it finds none,
                    // nothing is removed.
                    AppComponent2.getBookmarkStore().deleteItems(item.getId());
                }
            } catch (Exception e) {}
        });

        // The flag is set even when no bookmark matched, because the lookup runs later.
        OptionFlags.getInstance().setUnderlined(true);
    }

    public static void showConfirmDialog(Context context, Runnable action) {
        // The store reset, the flag and the optional action all run inside the listener passed to
        // showDialogRes, in that order.
        UiMessages.showDialogRes(context, R.string.str0014, R.string.str00fb, (dialog, which) -> {
            AppComponent2.getBookmarkStore().reset();
            OptionFlags.getInstance().setUnderlined(true);
            if (action != null) {
                action.run();
            }
        });
    }
}
