/*
 * Copies the content behind a Uri into a named file and returns what FileUtils2.copyUriToFile
 * gives, or null when an input or step fails. saveUri targets the app's external "content"
 * subdirectory, and saveUriAsync runs the same save on the io scheduler. saveUriToFile resolves a
 * file path for the Uri only to take its extension, makes sure the directory exists, then copies
 * into name plus extension.
 */
package app.util2;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

public class UriFileSaver {

    @Nullable
    public static String saveUri(Context context,
                                 Uri uri,
                                 String name,
                                 @Nullable String extension) {

        return saveUriToFile(context, uri, FileUtils2.getExternalFilesSubdir(context, "content"),
                name, extension);
    }

    public static Maybe<String> saveUriAsync(Context context,
                                           Uri uri,
                                           String name,
                                           @Nullable String extension) {

        // Defers the whole save to the scheduler from Schedulers.io(), so the file work runs off the
        // caller's thread.
        return Maybe.fromCallable(() -> saveUri(context, uri, name, extension))
                .subscribeOn(Schedulers.io());
    }

    @Nullable
    public static String saveUriToFile(Context context,
                                       Uri uri,
                                       String directoryPath,
                                       String name,
                                       @Nullable String extension) {

        if (uri == null || directoryPath == null || directoryPath.isEmpty() ||
                name == null || name.isEmpty()) {

            return null;
        }

        String uriPath = FileUtils.getFilePath(context, uri);
        if (uriPath == null || uriPath.isEmpty()) {
            return null;
        }

        // Only a dot after the last slash counts: "/a.b/file" keeps the passed extension, while
        // "/a/file.jpg" replaces it with ".jpg", dot included.
        int extIndex = uriPath.lastIndexOf('.');
        if (extIndex > uriPath.lastIndexOf('/')) {
            extension = uriPath.substring(extIndex);
        }

        // The extension is appended as it stands, so a passed one needs its own leading dot.
        if (extension == null) {
            extension = "";
        }

        File directory = new File(directoryPath);

        // When the directory is missing and mkdirs fails, the save ends with null.
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }

        if (directory.isFile() && !directory.delete()) {
            return null;
        }

        File file = new File(directory, name + extension);
        return FileUtils2.copyUriToFile(context, uri, file);
    }
}
