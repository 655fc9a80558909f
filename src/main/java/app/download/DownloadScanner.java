/*
 * Lists the files of a downloads folder as DownloadEntry records, choosing the method by Android
 * version. From Q on it queries the MediaStore Downloads collection by relative path. Below Q it
 * lists the directory on external storage directly, which needs the write-storage permission. Both
 * ways fill entries alike: downloaded and total size equal the file size, size above zero gives
 * status 100 and an empty file 200, and times are in seconds. Every path returns an empty list
 * rather than null when nothing can be read.
 */
package app.download;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.download.util.MimeTypes;
import app.ui.util.ResourceUtils;
import app.util2.FileUtils;

import download.task.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DownloadScanner {

    /**
     * Relative to the root of external storage, inside the public Downloads directory.
     */
    public static final String filesPath = Environment.DIRECTORY_DOWNLOADS +
            File.separatorChar + "mark.via" + File.separatorChar + "files";

    public static final String sharePath = Environment.DIRECTORY_DOWNLOADS +
            File.separatorChar + "mark.via" + File.separatorChar + "share";

    public static boolean deleteFile(Context context, DownloadTask task) {
        // A null task reports false without touching storage.
        if (task == null) {
            return false;
        }
        return FileUtils.delete2(context, task.getFileUri());
    }

    /**
     * Uses the Arrays.hashCode scheme: start at 1, multiply by 31, add each element's hash, with
     * null adding 0. Example: ("a") gives 31 + 97 = 128. Overflow wraps silently. A null array
     * gives 0 and an empty one gives 1.
     */
    public static int combineHash(Object... objects) {
        if (objects == null) {
            return 0;
        }
        int hashCode = 1;
        for (Object object : objects) {
            hashCode = hashCode * 31 + (object == null ? 0 : object.hashCode());
        }
        return hashCode;
    }

    public static DownloadEntry toEntry(File file) {
        // Missing paths and directories yield null, so callers skip them.
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }

        DownloadEntry entry;
        String absolutePath = file.getAbsolutePath();
        int index = absolutePath.lastIndexOf('.');
        // Takes the text after the last dot of the absolute path, or null when there is no dot
        // past the first character.
        String extension = index > 0 ? absolutePath.substring(index + 1) : null;
        // negative id derived from the path, modification time and size
        int id = -Math.abs(combineHash(absolutePath, file.lastModified(), file.length()));
        entry = new DownloadEntry();
        entry.setId(id);
        entry.setDownloadedSize(file.length());
        entry.setTotalSize(file.length());
        // A non-empty file gets 100 and a zero-byte file gets 200.
        entry.setStatus(file.length() > 0 ? 100 : 200);
        entry.setName(file.getName());
        entry.setPath(file.getParent());
        entry.setFileUri(Uri.fromFile(file));
        entry.setMimeType(MimeTypes.getMimeTypeFromExtension(extension, "*/*"));
        // lastModified is in milliseconds, and the entry stores whole seconds.
        entry.setCreatedAt(file.lastModified() / 1000L);
        entry.setUpdatedAt(file.lastModified() / 1000L);

        return entry;
    }

    public static List<DownloadEntry> listLegacyDownloads(Context context, String filesPath) {
        List<DownloadEntry> entries = new ArrayList<>();
        // Returns empty on Q and above, where queryMediaDownloads handles listing, and when the
        // permission is not granted.
        if (filesPath == null || filesPath.isEmpty() || context == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                !ResourceUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return entries;
        }

        // filesPath is joined onto the external storage root, e.g. filesPath above becomes
        // <root>/Download/mark.via/files.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + filesPath);
        if (!dir.exists() || dir.isFile()) {
            return entries;
        }

        // listFiles returns null on an I/O error or a non-directory. Only direct children are
        // listed, and subdirectories are dropped by toEntry.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return entries;
        }

        for (File file : files) {
            DownloadEntry entry = toEntry(file);
            if (entry != null) {
                entries.add(entry);
            }
        }

        return entries;
    }

    public static List<DownloadEntry> queryMediaDownloads(Context context, String filesPath) {
        List<DownloadEntry> entries = new ArrayList<>();
        // Below Q, MediaStore.Downloads does not exist, so it returns empty.
        if (filesPath == null || filesPath.isEmpty() || context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return entries;
        }

        Uri uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String[] projection = new String[]{
                MediaStore.Downloads._ID,                   //0
                MediaStore.Downloads.DISPLAY_NAME,          //1
                MediaStore.Downloads.DOWNLOAD_URI,          //2
                MediaStore.Downloads.DATE_ADDED,            //3
                MediaStore.Downloads.MIME_TYPE,             //4
                MediaStore.Downloads.SIZE                   //5
        };

        DownloadEntry entry;
        // LIKE with a trailing % is a prefix match, so files in subfolders of filesPath are
        // included too.
        String selection = MediaStore.Downloads.RELATIVE_PATH + " like ?";
        String[] args = new String[]{filesPath + "%"};
        // Sorted newest first by DATE_ADDED. try-with-resources closes the cursor on every exit,
        // including an exception.
        try (Cursor cursor = context.getApplicationContext().getContentResolver().query(uri, projection,
                selection, args, MediaStore.Downloads.DATE_ADDED + " DESC")) {
            // The provider can return null instead of a cursor.
            if (cursor == null) {
                return entries;
            }

            // getColumnIndexOrThrow throws if a column is absent, and the catch below turns that
            // into an empty result.
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
            int aUrlIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DOWNLOAD_URI);
            int createdAtIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_ADDED);
            int mimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE);
            int downloadedSizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE);

            long id;
            String name, downloadUri, mimeType;
            long createdAt, downloadedSize;
            while (cursor.moveToNext()) {
                id = cursor.getLong(idIndex);
                name = cursor.getString(nameIndex);
                downloadUri = cursor.getString(aUrlIndex);
                // DATE_ADDED is stored in seconds. It is scaled to milliseconds here and divided
                // back at setCreatedAt, so the entry keeps the original seconds.
                createdAt = cursor.getLong(createdAtIndex) * 1000L;
                mimeType = cursor.getString(mimeTypeIndex);
                downloadedSize = cursor.getLong(downloadedSizeIndex);

                // Built from the collection URI plus the row id, so opening or deleting goes
                // through MediaStore rather than a file path.
                Uri anUri = ContentUris.withAppendedId(uri, id);
                entry = new DownloadEntry();
                entry.setId(id);
                entry.setName(name);
                // This stores the relative query path, not an absolute directory as toEntry does.
                entry.setPath(filesPath);
                entry.setFileUri(anUri);
                entry.setUrl(downloadUri);
                entry.setDownloadedSize(downloadedSize);
                entry.setTotalSize(downloadedSize);
                entry.setStatus(downloadedSize > 0 ? 100 : 200);
                entry.setMimeType(mimeType);
                entry.setCreatedAt(createdAt / 1000L);
                entry.setUpdatedAt(createdAt / 1000L);

                entries.add(entry);
            }

        } catch (Exception e) {
            // Any failure is logged and the rows gathered before it are still returned.
            Timber.e(e);
        }

        return entries;
    }

    /**
     * Dispatches on the same version check each helper guards against, so exactly one of them does
     * real work.
     */
    public static List<DownloadEntry> listDownloads(Context context, String filesPath) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                queryMediaDownloads(context, filesPath) :
                listLegacyDownloads(context, filesPath);
    }

}
