/*
 * Serves the media provider calls under Robolectric from two static lists that stay in step by
 * index. Test code seeds rows with add, and the app's ContentResolver calls reach query, openFile,
 * delete, getType and insert, which all work on those lists. Each row is an array of id, display
 * name, date added, MIME type, size and relative path, and the matching file holds that row's
 * bytes. Both lists are static, so tests clear them after each run.
 */
package app.offline.pages;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The host has no media provider: this one keeps Downloads rows in memory, each backed by a file,
 * and answers the query, open and delete calls the offline pages list makes.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Index i of rows and index i of files describe the same entry; add appends to both and delete
     * removes both at one index to keep them aligned.
     */
    static final List<Object[]> rows = new ArrayList<>();
    static final List<File> files = new ArrayList<>();

    /** Adds a Downloads row under relativePath with the given bytes and time in seconds. */
    static Uri add(File dir, String relativePath, String name, String mime, long dateAdded, byte[] data) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // Ids count from 1 by list size: the third row added to empty lists gets id 3, and the
        // returned URI ends in that id.
        long id = rows.size() + 1;
        rows.add(new Object[]{id, name, dateAdded, mime, (long) data.length, relativePath});
        files.add(file);
        return ContentUris.withAppendedId(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), id);
    }

    static Object[] row(long id) {
        for (Object[] row : rows) {
            if ((long) row[0] == id) {
                return row;
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A selection that begins with _display_name is a lookup by name and folder: argument 0 is
        // compared to the row's name and argument 1 to its relative path, and only _id is
        // returned.
        if (selection.startsWith("_display_name")) {
            MatrixCursor found = new MatrixCursor(new String[]{"_id"});
            for (Object[] row : rows) {
                if (row[1].equals(selectionArgs[0]) && row[5].equals(selectionArgs[1])) {
                    found.addRow(new Object[]{row[0]});
                }
            }
            return found;
        }
        // Otherwise argument 0 is taken as a LIKE pattern with every % removed and matched as a
        // path prefix; projection and sortOrder are ignored, so rows come back in insertion order.
        String prefix = selectionArgs[0].replace("%", "");
        String[] columns = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.DATE_ADDED, MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            if (((String) row[5]).startsWith(prefix)) {
                cursor.addRow(new Object[]{row[0], row[1], row[2], row[3], row[4]});
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Object[] row = row(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode string, such as "r" or "w", is parsed into ParcelFileDescriptor flags before
        // the row's file is opened.
        return ParcelFileDescriptor.open(files.get(rows.indexOf(row)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Object[] row = row(ContentUris.parseId(uri));
        if (row == null) {
            // An unknown id deletes nothing and reports zero affected rows.
            return 0;
        }
        int index = rows.indexOf(row);
        files.remove(index).delete();
        rows.remove(index);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        Object[] row = row(ContentUris.parseId(uri));
        return row == null ? null : (String) row[3];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            // Each insert gets its own temporary folder; the new row starts with no bytes, the
            // current time in seconds and a slash appended to the given relative path.
            File dir = Files.createTempDirectory("media").toFile();
            return add(dir, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/", values.getAsString(MediaStore.Downloads.DISPLAY_NAME),
                    values.getAsString(MediaStore.Downloads.MIME_TYPE), System.currentTimeMillis() / 1000, new byte[0]);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
