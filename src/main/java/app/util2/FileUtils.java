package app.util2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import app.net.util.UrlResourceLoader;
import app.browser.url.UrlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class FileUtils {
    /**
     * Determines whether the file object (or file path) a
     * represented by its Uri could be written to.
     * Uri could be any object file, document or media citizen
     *
     * @param context calling context
     * @param uri     uri of the object file to write
     * @return true if the uri was resolved a valid target to write to
     */
    public static boolean canWrite2(final Context context, final Uri uri) {
        // don't want to deal with a null uri
        if (uri == null || uri.getPath() == null || uri.getPath().isEmpty()) {
            return false;
        }

        // file object
        if (isFileUri(uri)) {
            try {
                final File myFile = new File(uri.getPath());
                return myFile.canWrite();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        // if it is not the old Android, determines whether
        // one could write to the uri object with persited uri
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        for (final UriPermission perms : context
                .getContentResolver()
                .getPersistedUriPermissions()) {
            // write access allowed via user granted persited Uri permissions
            if (uri.equals(perms.getUri()) && perms.isWritePermission()) {
                return true;
            }
        }

        return false;
    }

    public static boolean copyFile(final Context context, final Uri sourceUri, final Uri targetUri) {
        // sanity check input
        if (sourceUri == null || targetUri == null
                || sourceUri.getPath() == null || sourceUri.getPath().isEmpty()
                || targetUri.getPath() == null || targetUri.getPath().isEmpty()) {
            Timber.i("Can not rename null file or rename to null file");
            return false;
        }

        // you can't rename something to itself
        if (sourceUri.equals(targetUri)) {
            Timber.i("Can not rename file with itself");
            return false;
        }

        boolean didSucceed = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = openInputStream2(context, sourceUri);
            outputStream = openOutputStream(context, targetUri);
            // If only one stream opened, the finally block still closes it.
            if (inputStream == null || outputStream == null) {
                return false;
            }
            final byte[] data = new byte[4096];
            int count;
            // A read returning 0 ends the copy just like -1 does. Flushing after every 4096-byte
            // chunk pushes data through per chunk rather than buffering it.
            while ((count = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, count);
                outputStream.flush();
            }
            // Success means every byte read was written. Close failures in the finally block are
            // swallowed and do not change the result.
            didSucceed = true;
        } catch (final Exception cantSave) {
            Timber.w(cantSave);
        } finally {
            UrlResourceLoader.closeQuietly(inputStream);
            UrlResourceLoader.closeQuietly(outputStream);
        }

        return didSucceed;
    }

    /**
     * @param context  a valid context to create the file in
     * @param path     the path of the parent directory of the file to create
     * @param fileName the name of the file |ex 'howToCodeApps.txt|
     * @param mime     the mime type of the file to create
     * @return the uri of the created file
     */
    public static Uri createFile(final Context context,
                                 final String path,
                                 final String fileName,
                                 final String mime) {
        if (path == null || path.isEmpty() || fileName == null || fileName.isEmpty()) {
            Timber.i("Can not create a file with null or empty path");
            return null;
        }

        final String mimeType = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;

        // document object
        if (isContentPath(path)) {
            final DocumentFile fileDoc = DocumentFile.fromTreeUri(context, Uri.parse(path));
            if (fileDoc != null) {
                String fileNameToUse = fileName;
                final int idx = fileName.lastIndexOf('.');
                // Same rule as resolveUniqueName: the dot must not be first or last, and
                // country-suffix extensions are not numbered. Only siblings that are files and
                // whose names start with the base name are collected, so a single listFiles call
                // serves the whole search.
                if (idx > 0 && idx < fileName.length() - 1) {
                    final String ext = fileName.substring(idx + 1);
                    if (!UrlHelper.instance.isKnownCountrySuffix(ext)) {
                        final String name = fileName.substring(0, idx);
                        final Set<String> existing = new HashSet<>();
                        for (final DocumentFile sibling : fileDoc.listFiles()) {
                            if (sibling.getName() != null
                                    && sibling.getName().startsWith(name)
                                    && sibling.isFile()) {
                                existing.add(sibling.getName());
                            }
                        }

                        // Numbering starts at 1 after the plain name is found taken, e.g. "x.pdf"
                        // and "x (1).pdf" existing gives "x (2).pdf". Matching is exact and
                        // case-sensitive through the HashSet.
                        int i = 0;
                        while (existing.contains(fileNameToUse)) {
                            i += 1;
                            fileNameToUse = name + " (" + i + ")." + ext;
                        }
                    }
                }

                final DocumentFile file = fileDoc.createFile(mimeType, fileNameToUse);
                if (file != null) {
                    return file.getUri();
                }
            }

            Timber.i("Can not create a file with path: %s", path);
            return null;
        }


        // file object
        final boolean hasLeadingSlash = path.charAt(0) == File.separatorChar;
        // On Q and later, a path without a leading slash counts as a relative path under public
        // Downloads and goes through MediaStore. Absolute paths, and every path before Q, fall to
        // the java.io branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasLeadingSlash) {
            // public downloads directory, scoped storage API
            final Uri pubDownUri = MediaStore.Downloads.getContentUri("external");
            final String publicFileName = resolveUniqueName(context, pubDownUri, fileName, path);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, publicFileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            // RELATIVE_PATH is passed as given here, while existsByName appends a trailing slash
            // before comparing. So the uniqueness check matches both "Download/x" and
            // "Download/x/" forms.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);

            final ContentResolver db = context.getApplicationContext().getContentResolver();
            try {
                final Uri pubFileUri = db.insert(pubDownUri, values);
                return pubFileUri;
            } catch (final Exception e) {
                Timber.e(e);
                return null;
            }
        }

        // Relative paths are resolved against the external storage root, so "Download" on such a
        // device becomes "<root>/Download".
        final String folder = hasLeadingSlash ? path
                : Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
                + path;

        // Only a File object is built here, and nothing is created on disk.
        final String myFileName = FileUtils2.resolveUniqueFile(folder, fileName);
        final File myFile = new File(folder, myFileName);

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(context, "mark.via.provider", myFile)
                : Uri.fromFile(myFile);
    }

    /**
     * Create an empty file if one with the given name does not already exist
     *
     * @param context the context under which the file is localized
     * @param uri     the path of the file to create (if it doesn't already exist)
     * @return whether the Uri now resolves to an existing obj file, false if error
     */
    public static boolean createFileIfMissing(final Context context, final Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return false;
        }

        // the file object - simply check if the file exists
        if (isFileUri(uri)) {
            final File f = new File(uri.getPath());
            if (f.exists()) {
                return true;
            }

            try {
                return f.createNewFile();
            } catch (final Exception ignore) {
                Timber.w(ignore);
            }
            return false;
        }

        // content provider object
        if (isContentUri(uri)) {
            if (exists2(context, uri)) {
                return true;
            }
            // Opening an output stream on a content Uri is used to make the provider create the
            // entry. It is only opened when the entry cannot be read yet.
            final OutputStream os = openOutputStream(context, uri);
            if (os == null) {
                return false;
            }
            UrlResourceLoader.closeQuietly(os);
            return true;
        }

        return false;
    }

    /**
     * @return true if the object file specified by uri was successfully deleted
     */
    public static boolean delete2(final Context context, final Uri uri) {
        if (context == null || uri == null) {
            return false;
        }

        // file object
        if (isFileUri(uri)) {
            final boolean didDelete = uri.getPath() != null
                    && new File(uri.getPath()).delete();
            return didDelete;
        }

        // first try the content provider
        boolean result = false;
        try {
            final int num = context.getApplicationContext().getContentResolver()
                    .delete(uri, null, null);
            result = num > 0;
        } catch (final Exception ignore) {
            Timber.e(ignore);
        }

        // then try the Storage Access Framework
        if (!result) {
            final DocumentFile doc = DocumentFile.fromSingleUri(context, uri);
            result = doc != null && doc.delete();
        }

        return result;
    }

    public static boolean existsByName(final Context context, final Uri coll, final String fileName,
                                       final String relativePath) {
        final String path = relativePath;
        // relative_path rows in MediaStore end with "/", so "Download" is compared as "Download/".
        // relativePath must not be null, or this throws before the try.
        final String rela = !path.endsWith("/") ? path + "/" : path;
        final String[] args = {fileName, rela};

        try (Cursor cnr = context.getContentResolver().query(
                coll,
                new String[]{"_id"},
                "_display_name = ? AND relative_path = ?",
                args,
                null
        )) {
            // A match means at least one row exists. A failed query is logged and reported as not
            // existing, which lets resolveUniqueName stop at the current name.
            return cnr != null && cnr.moveToFirst();
        } catch (final Exception e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * @return an InputStream to read the data of a file object
     */
    public static InputStream openInputStream2(final Context context, final Uri uri) {
        if (uri == null) {
            Timber.i("Can not get output stream from null");
            return null;
        }

        // file object
        if (isFileUri(uri)) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(uri.getPath());
            } catch (final Exception ignore) {
                Timber.w(ignore);
            }
            return inputStream;
        }

        // document content object
        final ContentResolver cnr = context.getApplicationContext().getContentResolver();
        InputStream result = null;
        try {
            result = cnr.openInputStream(uri);
        } catch (final Exception ignore) {
            Timber.w(ignore);
        }

        return result;
    }

    /**
     * @return determines the file size of the file defined by uri
     */
    public static long getSize(final Context context, final Uri uri) {
        if (uri == null) {
            return -1;
        }

        // file object
        if (isFileUri(uri)) {
            return uri.getPath() == null ? 0 : new File(uri.getPath()).length();
        }

        // media citizen
        long result = -1;
        Cursor metaCursor = null;
        try {
            metaCursor = context
                    .getContentResolver().query(
                            uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (metaCursor != null && metaCursor.moveToFirst()) {
                result = metaCursor.getLong(0);
            }
        } catch (final Exception e) {
            Timber.w(e);
        } finally {
            if (metaCursor != null) {
                metaCursor.close();
            }
        }
        return result;
    }

    /**
     * @param context a valid context to resolve the uri in
     * @param uri     the uri to describe to the user
     * @return a display name or the name's surrogate
     */
    public static String getDisplayName(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }

        // file object
        if (isFileUri(uri)) {
            return uri.getLastPathSegment();
        }

        // media citizen
        String result = null;
        Cursor metaCursor = null;
        try {
            metaCursor = context
                    .getContentResolver().query(
                            uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null,
                            null);
            if (metaCursor != null && metaCursor.moveToFirst()) {
                result = metaCursor.getString(0);
            }
        } catch (final Exception e) {
            Timber.w(e);
        } finally {
            if (metaCursor != null) {
                metaCursor.close();
            }
        }
        // If the provider has no display name or the query fails, the last path segment is used
        // instead.
        return result == null ? uri.getLastPathSegment() : result;
    }

    /**
     * @return an OutputStream to write to the data of a file object
     */
    public static OutputStream openOutputStream(final Context context, final Uri uri) {
        if (uri == null) {
            Timber.i("Can not get output stream from null");
            return null;
        }

        // file object
        if (isFileUri(uri)) {
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(uri.getPath());
            } catch (final Exception ignore) {
                Timber.w(ignore);
            }
            return outputStream;
        }

        // document content object
        final ContentResolver cnr = context.getApplicationContext().getContentResolver();
        OutputStream result = null;
        try {
            result = cnr.openOutputStream(uri);
        } catch (final Exception ignore) {
            Timber.w(ignore);
        }

        return result;
    }

    /**
     * @param context a valid context to resolve the uri in
     * @param uri     the uri to retrieve the file path of
     * @return the file path that uniquely identifies this object file
     */
    public static String getFilePath(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }

        // file object
        if (isFileUri(uri)) {
            return uri.getPath();
        }

        // document content object
        String result = null;
        Cursor metaCursor = null;
        try {
            // The DATA column holds a filesystem path on providers that still fill it in. Any
            // failure here falls through to the SAF lookup.
            metaCursor = context
                    .getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA},
                            null, null, null);
            if (metaCursor != null && metaCursor.moveToFirst()) {
                result = metaCursor.getString(0);
            }
        } catch (final Exception ignore) {
            // fall back to the document file below
        } finally {
            try {
                if (metaCursor != null) {
                    metaCursor.close();
                }
            } catch (final Exception ignore) {
                // closing failures are not relevant here
            }
        }

        if (result != null && !result.isEmpty()) {
            return result;
        }

        // try the SAF doc file
        DocumentFile file = DocumentFile.fromSingleUri(context, uri);
        if (file == null || file.getName() == null) {
            file = DocumentFile.fromTreeUri(context, uri);
        }

        final String filePath = file == null || file.getName() == null ? null : file.getName();
        return filePath != null ? filePath : uri.toString();
    }

    public static boolean isContentUri(final Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isContentPath(final String path) {
        // The scheme check is case-sensitive here, unlike isContentUri and isFileUri.
        return path != null && path.startsWith("content://");
    }

    public static boolean exists2(final Context context, final Uri uri) {
        if (uri == null || context == null) {
            return false;
        }

        // file exists quick check
        if (isFileUri(uri)) {
            final boolean exists = uri.getPath() != null
                    && new File(uri.getPath()).exists();
            return exists;
        }

        // try to open the file for reading
        final ContentResolver cr = context.getContentResolver();
        try {
            // For content Uris, existence means the provider opened a stream. Any exception counts
            // as not existing, including permission errors.
            final InputStream input = cr.openInputStream(uri);
            if (input != null) {
                input.close();
            }
            return true;
        } catch (final Exception ignore) {
            // fall through
        }

        // other errors cannot attest to the existence of the file
        return false;
    }

    public static boolean isFileUri(final Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean moveFile(final Context context,
                                   final Uri sourceUri,
                                   final Uri targetUri) {
        // sanity check input
        if (sourceUri == null || targetUri == null
                || sourceUri.getPath() == null || sourceUri.getPath().isEmpty()
                || targetUri.getPath() == null || targetUri.getPath().isEmpty()) {
            Timber.i("Can not rename null file or rename to null file");
            return false;
        }

        // you can't rename something to itself
        if (sourceUri.equals(targetUri)) {
            Timber.i("Can not rename file with itself");
            return false;
        }

        // check if both arguments are the file object
        if (isFileUri(sourceUri) && isFileUri(targetUri)) {
            final File from = new File(sourceUri.getPath());
            final File to = new File(targetUri.getPath());
            return from.renameTo(to);
        }

        // copy the data stream by stream to the new location
        boolean didSucceed = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = openInputStream2(context, sourceUri);
            outputStream = FileUtils.openOutputStream(context, targetUri);
            if (inputStream != null && outputStream != null) {
                final byte[] data = new byte[4096];
                int count;
                while ((count = inputStream.read(data)) > 0) {
                    outputStream.write(data, 0, count);
                    outputStream.flush();
                }
                didSucceed = true;
            }
        } catch (final Exception cantSave) {
            Timber.w(cantSave);
        } finally {
            UrlResourceLoader.closeQuietly(inputStream);
            UrlResourceLoader.closeQuietly(outputStream);
        }

        // delete the source on success, the target otherwise
        FileUtils.delete2(context, didSucceed ? sourceUri : targetUri);
        return didSucceed;
    }

    public static boolean renameFile(final Context context,
                                     final Uri uri,
                                     final String newName) {
        if (uri == null
                || uri.getPath() == null || uri.getPath().isEmpty()
                || newName == null || newName.isEmpty()) {
            Timber.i("Can not rename null file or rename to null");
            return false;
        }

        if (isFileUri(uri)) {
            final File source = new File(uri.getPath());
            // The new name is placed in the source's own directory, so newName is taken as a bare
            // name.
            final File parent = source.getParentFile();
            final File target = new File(parent, newName);
            return source.renameTo(target);
        }

        final DocumentFile sourceDoc = DocumentFile.fromSingleUri(context, uri);
        if (sourceDoc != null) {
            try {
                // DocumentFile.renameTo works only on SAF documents that support renaming. Other
                // Uris yield false or an exception, which is logged.
                return sourceDoc.renameTo(newName);
            } catch (final Exception e) {
                Timber.e(e);
            }
        }

        return false;
    }

    public static String resolveUniqueName(final Context context,
                                           final Uri coll,
                                           final String fileName,
                                           final String relativePath
    ) {
        String nameToUse = fileName;
        // Numbering applies only when the dot is neither first nor last, so ".hidden" and "name."
        // are used as given. An extension that UrlHelper reports as a country suffix also skips
        // numbering, e.g. "site.de" is returned unchanged even if taken.
        final int idx = fileName.lastIndexOf('.');
        if (idx > 0 && idx < fileName.length() - 1) {
            final String ext = fileName.substring(idx + 1);
            if (!UrlHelper.instance.isKnownCountrySuffix(ext)) {
                final String name = fileName.substring(0, idx);
                int i = 1;
                // Each candidate costs one MediaStore query. For "a.txt" taken along with "a
                // (1).txt", the loop tries "a (1).txt" and then returns "a (2).txt".
                while (existsByName(context, coll, nameToUse, relativePath)) {
                    nameToUse = name + " (" + i + ")." + ext;
                    i += 1;
                }
            }
        }

        return nameToUse;
    }
}
