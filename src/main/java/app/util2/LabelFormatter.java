package app.util2;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.download.DownloadScanner;

/**
 * Turns the stored download folder into the text the settings row shows.
 */
public final class LabelFormatter {

    private LabelFormatter() {
    }

    /**
     * No folder set shows the default download folder; a folder picked through the system picker
     * (a content:// tree uri) shows its path on the volume, e.g. "Download/books"; a plain path is
     * shown as it is.
     */
    public static String format(Context context, String folder) {
        if (folder == null || folder.isEmpty()) {
            return DownloadScanner.filesPath;
        }
        if (folder.startsWith("content://")) {
            Uri uri = Uri.parse(folder);
            try {
                // Throws IllegalArgumentException for a content uri that is not a tree, and then
                // the raw string is shown. "primary:Download/books" gives "Download/books": the
                // volume part before the colon is dropped, and an id without a colon is shown
                // whole.
                String id = DocumentsContract.getTreeDocumentId(uri);
                int colon = id.indexOf(':');
                return colon >= 0 ? id.substring(colon + 1) : id;
            } catch (IllegalArgumentException e) {
                return folder;
            }
        }
        return folder;
    }
}
