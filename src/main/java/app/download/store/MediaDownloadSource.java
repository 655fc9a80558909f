/*
 * Gathers saved PDF and MHT pages from one or two download roots into a single newest-first list.
 * An absolute root is listed on disk, and a relative root is matched against the MediaStore
 * downloads collection on Android Q and later. Rows from both paths go through toEntry, which
 * classifies each by MIME type or extension and drops everything else. Both paths give times in
 * milliseconds, so the merged sort compares like with like.
 */
package app.download.store;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.util2.FileUtils;
import app.util2.FileUtils2;
import app.data.model.OfflinePage;

import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MediaDownloadSource implements DownloadSource {
    public final Context appContext;
    public static final String OFFLINE_DIR = Environment.DIRECTORY_DOWNLOADS
            + File.separatorChar + "mark.via" + File.separatorChar + "offline";
    /**
     * Holds one root on Q and later and two below it. The first comes from
     * FileUtils2.getOfflineDir and the second, when present, from the public downloads directory.
     */
    public final String[] roots;

    public MediaDownloadSource(Context cxt) {
        appContext = cxt.getApplicationContext();

        // collect all possible download directory
        roots = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[1] : new String[2];
        roots[0] = FileUtils2.getOfflineDir(cxt);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            roots[1] = FileUtils2.joinPath(Environment.DIRECTORY_DOWNLOADS, null);
        }
    }

    @Override
    public boolean isAvailable(OfflinePage entry) {
        if (entry == null || entry.getFileUri() == null) {
            return false;
        }
        // Passes the file URI to FileUtils.delete2 and returns its result, so a caller's
        // follow-up, such as dropping a cached entry, happens only when that call reports true.
        return FileUtils.delete2(appContext, entry.getFileUri());
    }

    @Override
    public List<OfflinePage> loadAll() {
        List<OfflinePage> entries = new ArrayList<>();
        for (String root : roots) {
            List<OfflinePage> files;
            // A leading separator marks an absolute filesystem path; anything else is treated as a
            // MediaStore relative path.
            if (root.charAt(0) == File.separatorChar) {
                files = listFiles(root);
            } else {
                files = queryMediaStore(root);
            }
            entries.addAll(files);
        }

        // put latest at head
        Collections.sort(entries, (l, r) -> {
            if (l.getLastModified() == r.getLastModified()) {
                return 0;
            }
            return l.getLastModified() > r.getLastModified() ? -1 : 1;
        });
        return entries;
    }

    /**
     * Returns null for a null URI or for anything that is neither MHT nor PDF, and callers skip
     * the row on null.
     */
    public final OfflinePage toEntry(Uri uri, String name, String mime, long modTime, long size) {
        if (uri == null) {
            return null;
        }

        // A missing name falls back to the display name resolved from the URI, then to "Untitled".
        if (name == null || name.isEmpty()) {
            name = FileUtils.getDisplayName(appContext, uri);
        }
        if (name == null || name.isEmpty()) {
            name = "Untitled";
        }
        int extIndex = name.lastIndexOf('.');
        final String ext;

        if (extIndex >= 0) {
            ext = name.substring(extIndex + 1).toLowerCase(Locale.ROOT);
        } else {
            ext = null;
        }
        // 1 = mht archive, 0 = pdf
        final int fieldType;

        // The MIME type is checked before the extension, so a row typed as PDF is kept whatever
        // its name. Disk files pass a null MIME type and are classified by extension alone: for
        // example, "Report.PDF" gives ext "pdf" and type 0.
        if ("multipart/related".equals(mime) || "mht".equals(ext)) {
            fieldType = 1;
        } else if ("application/pdf".equals(mime) || "pdf".equals(ext)) {
            fieldType = 0;
        } else {
            return null;
        }
        OfflinePage entry = new OfflinePage(uri);
        // The extension is stripped only when the dot is not the first character, so "Report.pdf"
        // becomes "Report" but ".pdf" stays ".pdf".
        entry.setName(extIndex > 0 ? name.substring(0, extIndex) : name);
        entry.setMimeType(fieldType == 0 ? "application/pdf" : "multipart/related");
        entry.setSize(size);
        entry.setLastModified(modTime);
        return entry;
    }

    public final List<OfflinePage> queryMediaStore(String path) {
        // Below Q this returns an empty list, so a relative root contributes nothing there.
        if (appContext == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new ArrayList<>();
        }
        List<OfflinePage> files = new ArrayList<>();

        Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String[] projection = {
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.DATE_ADDED,
                MediaStore.Downloads.MIME_TYPE,
                MediaStore.Downloads.SIZE
        };

        // LIKE with a trailing % makes this a prefix match, so files in subfolders under the path
        // are included too.
        String selection = MediaStore.Downloads.RELATIVE_PATH + " like ?";
        String[] selectionArgs = { path + "%" };
        String sortOrder = MediaStore.Downloads.DATE_ADDED + " DESC";

        // try-with-resources closes the cursor. Any failure, including a missing column from
        // getColumnIndexOrThrow, is logged, and the rows read so far are returned.
        try (Cursor cursor = appContext.getApplicationContext().getContentResolver()
                .query(collection, projection, selection, selectionArgs, sortOrder)) {
            if (cursor == null) {
                return files;
            }
            int idColumn;
            int nameColumn;
            int dateColumn;
            int mimeColumn;
            int sizeColumn;
            idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
            nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
            dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_ADDED);
            mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE);
            sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                // DATE_ADDED is in seconds; multiplying by 1000 gives the milliseconds that
                // File.lastModified uses, so 1700 seconds becomes 1700000.
                long date = cursor.getLong(dateColumn) * 1000L;
                String mime = cursor.getString(mimeColumn);
                long size = cursor.getLong(sizeColumn);
                Uri fileUri = ContentUris.withAppendedId(collection, id);
                OfflinePage entry = toEntry(fileUri, name, mime, date, size);
                if (entry != null) {
                    files.add(entry);
                }
            }
        } catch (Exception e) {
            Timber.w(e);
        }
        return files;
    }

    public final List<OfflinePage> listFiles(String root) {
        List<OfflinePage> entries = new ArrayList<>();

        // Only absolute paths are listed; a null, empty or relative root gives an empty list.
        if (root == null || root.isEmpty() || root.charAt(0) != File.separatorChar) {
            return entries;
        }

        File rootDir = new File(root);
        if (!rootDir.canRead() || !rootDir.exists() || rootDir.isFile()) {
            return entries;
        }
        // Lists only the directory's direct children; File.listFiles returns null on an I/O error,
        // and that case is handled below.
        File[] files = rootDir.listFiles();
        if (files == null || files.length == 0) {
            return entries;
        }
        // the app's own offline folder keeps every kind; other folders only contribute pdf files
        boolean everything = root.contains("mark.via");

        for (File file : files) {
            OfflinePage entry = toEntry(Uri.fromFile(file), file.getName(), null, file.lastModified(), file.length());
            if (entry != null) {
                if (everything || "application/pdf".equals(entry.getMimeType())) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }
}
