/*
 * Static helpers around a DownloadTask: deriving a file name from a URL, logging, asking the media
 * scanner to index a file, and making sure the task points at a file that exists. updateTask is
 * the only one that changes the task, rewriting its file URI, its name and possibly its path after
 * it creates the file through FileUtils.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import download.task.DownloadTask;
import download.task.StatusCodes;

import app.download.util.MimeTypes;
import app.download.util.UriUtil;

import app.util2.FileUtils;

import timber.log.Timber;

public class DownloadHelper {
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static String getFileName(String url, String defaultName) {
        String filename = UriUtil.resolve(url);
        if (filename != null) {
            return filename;
        }
        String name = Uri.decode(url);
        if (name == null || name.isEmpty()) {
            return defaultName;
        }
        // drop the query ('?'), then take the last '/' segment if it contains a '.'
        int pos = name.indexOf(63);
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        if (name.endsWith("/")) {
            return defaultName;
        }
        pos = name.lastIndexOf(47) + 1;
        if (pos <= 0) {
            return defaultName;
        }
        // The segment after the last '/' is returned only if it contains a '.', so "a/b.tar.gz"
        // gives "b.tar.gz".
        int dot = name.indexOf(46, pos);
        // The search starts at pos, which is at least 1 here, so this test fails only when no '.'
        // is found.
        if (dot <= 0) {
            return defaultName;
        }
        return name.substring(pos);
    }

    public static void logDownloadFailure(DownloadTask task) {
        if (task != null && task.getUrl() != null && StatusCodes.isSuccess(task.getStatus())) {
            Timber.w("Failed to download: %s, referer: %s", task.getUrl(), task.getUrl().equals(task.getReferer()) ? null : task.getReferer());
            if (task.getError() != null) {
                Timber.w(task.getError());
            }
        }
    }

    /**
     * Below API 19 a MEDIA_SCANNER_SCAN_FILE broadcast is sent; later versions pass the URI string
     * to MediaScannerConnection.scanFile with no MIME type and no callback.
     */
    public static void scanMediaFile(Context context, Uri uri) {
        if (context != null && uri != null) {
            if (Build.VERSION.SDK_INT < 19) {
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(uri);
                context.sendBroadcast(intent);
                return;
            }
            MediaScannerConnection.scanFile(context, new String[]{uri.toString()}, null, null);
        }
    }

    // 0: file already present, 1: new file created, 2: task lacks path or name, 3: no file could be created
    public static int updateTask(Context context, DownloadTask task, String fallbackPath) {
        if (task != null && !isNullOrEmpty(task.getPath()) && !isNullOrEmpty(task.getName())) {
            if (FileUtils.exists2(context, task.getFileUri())) {
                return 0;
            }
            String path = task.getPath();
            String name = task.getName();
            Uri file = FileUtils.createFile(context, task.getPath(), task.getName(), task.getMimeType());
            if (file == null) {
                // When creation fails, "_" plus the current time in hex goes before the first '.',
                // so "a.tar.gz" becomes "a_<hex>.tar.gz"; a name with no '.' or starting with '.'
                // gets it at the end.
                int pos = name.indexOf('.');
                String rand = "_" + Long.toHexString(System.currentTimeMillis());
                if (pos > 0) {
                    name = name.substring(0, pos) + rand + name.substring(pos);
                } else {
                    name = name + rand;
                }
                file = FileUtils.createFile(context, path, name, task.getMimeType());
                // If that also fails and a different fallback directory is given, the original
                // name is tried there and then the suffixed one, and the task's path moves only
                // when one of them is created.
                if (file == null && fallbackPath != null && !fallbackPath.equals(path)) {
                    file = FileUtils.createFile(context, fallbackPath, task.getName(), task.getMimeType());
                    if (file == null) {
                        file = FileUtils.createFile(context, fallbackPath, name, task.getMimeType());
                    }
                    if (file != null) {
                        task.setPath(fallbackPath);
                    }
                }
            }
            if (file == null) {
                return 3;
            }
            FileUtils.createFileIfMissing(context, file);
            task.setFileUri(file);
            // The task takes the name the created file actually has, falling back to the task's
            // current name and then to "Unknown".
            String filename = FileUtils.getDisplayName(context, file);
            if (filename == null) {
                filename = task.getName();
            }
            if (filename == null) {
                filename = "Unknown";
            }
            task.setName(filename);
            Timber.d("update task, new uri: %s, new name: %s", file, filename);
            return 1;
        }
        return 2;
    }
}
