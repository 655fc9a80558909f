package app.util2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import app.download.store.MediaDownloadSource;
import app.net.util.UrlResourceLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * File and path helpers for plain files (FileUtils works on Uris). Paths are returned as strings;
 * the app's own folders live under the external files or cache directory, or the internal one
 * when external storage is not available.
 */
public final class FileUtils2 {

    private FileUtils2() {
    }

    // ===== app folders =====

    public static String getExternalFilesSubdir(Context context, String name) {
        // getExternalFilesDir gives null when shared storage is not mounted, and the internal
        // folder is used instead. The same name can therefore map to different paths at different
        // times.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        // The path is returned even when the folder could not be made; getExternalCacheFilePath
        // checks for that case.
        ensureDirectory(dir);
        return dir.getAbsolutePath();
    }

    public static String getExternalFilesFilePath(Context context, String dir, String name) {
        return new File(getExternalFilesSubdir(context, dir), name).getAbsolutePath();
    }

    public static String getExternalCacheSubdir(Context context, String name) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, name);
        ensureDirectory(dir);
        return dir.getAbsolutePath();
    }

    /**
     * Null when the folder can't be created, so callers skip the write.
     */
    public static String getExternalCacheFilePath(Context context, String dir, String name) {
        File folder = new File(getExternalCacheSubdir(context, dir));
        if (!folder.isDirectory()) {
            return null;
        }
        return new File(folder, name).getAbsolutePath();
    }

    public static String getContentDir(Context context) {
        return getExternalFilesSubdir(context, "content");
    }

    public static String getSettingsDir(Context context) {
        return getExternalFilesSubdir(context, "settings");
    }

    public static String getSkinsDir(Context context) {
        return getExternalFilesSubdir(context, "skins");
    }

    public static String getTabsDir(Context context) {
        return getExternalFilesSubdir(context, "tabs");
    }

    public static String getFiltersFile(Context context, String name) {
        return getExternalFilesFilePath(context, "filters", name);
    }

    public static String getCustomFilterFile(Context context) {
        return getFiltersFile(context, "custom.txt");
    }

    public static String getSubscribedFile(Context context) {
        return getFiltersFile(context, "subscriptions.txt");
    }

    /**
     * From Android Q on the offline folder is read through MediaStore, so its path is returned
     * relative to the storage root; before Q it is an absolute path.
     */
    public static String getOfflineDir(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaDownloadSource.OFFLINE_DIR;
        }
        // getSdcardPath appends the suffix as it is, so the separator must be added here.
        return getSdcardPath(File.separator + MediaDownloadSource.OFFLINE_DIR);
    }

    // ===== shared storage paths =====

    public static String getSdcardPath(String suffix) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + (suffix == null ? "" : suffix);
    }

    /**
     * The public folder of the given type (e.g. Environment.DIRECTORY_DOWNLOADS), with name
     * appended when it is not null.
     */
    public static String joinPath(String directoryType, String name) {
        String dir = Environment.getExternalStoragePublicDirectory(directoryType).getAbsolutePath();
        return name == null ? dir : dir + File.separator + name;
    }

    // ===== names =====

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Only File.separatorChar, which is '/' on Android, splits the path; a '\' stays in the
        // name.
        int index = path.lastIndexOf(File.separatorChar);
        return index < 0 ? path : path.substring(index + 1);
    }

    /**
     * The text after the last dot of the name, without the dot; "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Only the name is searched, so a dot in a folder name does not count: "a.b/c" gives "".
        // ".nomedia" gives "nomedia".
        String name = getFileName(fileName);
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * Characters no file system takes, and the path separators, become '_'.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return "";
        }
        // The name is trimmed first and then replaced, so "a/b:c " gives "a_b_c". \p{Cntrl} also
        // covers tabs and line breaks.
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Trims the path, turns '\' into '/', drops characters no file system takes and collapses
     * repeated separators; leading and trailing separators are kept for the caller to decide.
     */
    public static String sanitizePath(String path) {
        if (path == null) {
            return "";
        }
        // '\' is turned into '/' before the collapse, so " a\b//c: " gives "a/b/c".
        return path.trim()
                .replace('\\', '/')
                .replaceAll("[:*?\"<>|\\p{Cntrl}]", "")
                .replaceAll("/{2,}", "/");
    }

    /**
     * The name itself when the folder has no such file, else "name (n).ext" with the first free n.
     */
    public static String resolveUniqueFile(String folder, String fileName) {
        if (!new File(folder, fileName).exists()) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole, so ".cfg" gives ".cfg (1)". Only the last dot
        // splits: "a.tar.gz" gives "a.tar (1).gz". Nothing is created here, so the name is known
        // to be free only at the time of the check.
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        int i = 1;
        String candidate;
        do {
            candidate = base + " (" + i + ")" + ext;
            i++;
        } while (new File(folder, candidate).exists());
        return candidate;
    }

    // ===== folders and deletion =====

    /**
     * True when the folder exists afterwards.
     */
    public static boolean ensureDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        // isDirectory comes first because mkdirs returns false for a folder that already exists. A
        // plain file at the path makes both false.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean ensureDirectory(String path) {
        return path != null && !path.isEmpty() && ensureDirectory(new File(path));
    }

    public static boolean deletePath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        return CacheCleaner.deleteRecursively(new File(path));
    }

    // ===== copying =====

    /**
     * Creates the target's folder when missing; a failed copy leaves no partial target.
     */
    public static boolean copyFile(File source, File target) {
        if (source == null || target == null || !source.isFile()) {
            return false;
        }
        // The result is not checked. If the folder is missing, FileOutputStream throws and the
        // copy returns false.
        ensureDirectory(target.getParentFile());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            copy(in, out);
            return true;
        } catch (IOException e) {
            Timber.w(e);
            // Closing before the delete releases the partial file. out is set to null so finally
            // does not close it again.
            UrlResourceLoader.closeQuietly(out);
            out = null;
            target.delete();
            return false;
        } finally {
            UrlResourceLoader.closeQuietly(in);
            UrlResourceLoader.closeQuietly(out);
        }
    }

    /**
     * Returns the target's absolute path, or null when the uri can't be read or the file written.
     */
    public static String copyUriToFile(Context context, Uri uri, File target) {
        if (uri == null || target == null) {
            return null;
        }
        ensureDirectory(target.getParentFile());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A content provider may return null instead of throwing.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            copy(in, out);
            return target.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Timber.w(e);
            UrlResourceLoader.closeQuietly(out);
            out = null;
            target.delete();
            return null;
        } finally {
            UrlResourceLoader.closeQuietly(in);
            UrlResourceLoader.closeQuietly(out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * -1 when both files hold the same bytes, else the offset of the first difference (the
     * shorter length when one file is a prefix of the other).
     */
    public static long compareFileBytes(File a, File b) {
        InputStream ia = null;
        InputStream ib = null;
        try {
            ia = new BufferedInputStream(new FileInputStream(a));
            ib = new BufferedInputStream(new FileInputStream(b));
            long offset = 0;
            while (true) {
                int ca = ia.read();
                int cb = ib.read();
                // The bytes are compared before the end check. When only one file ends, -1 differs
                // from a byte and the offset is the shorter length; when both end together, the
                // files are equal.
                if (ca != cb) {
                    return offset;
                }
                if (ca == -1) {
                    return -1;
                }
                offset++;
            }
        } catch (IOException e) {
            Timber.w(e);
            // A read error gives 0, the same as a difference at the first byte.
            return 0;
        } finally {
            UrlResourceLoader.closeQuietly(ia);
            UrlResourceLoader.closeQuietly(ib);
        }
    }

    // ===== text =====

    /**
     * Writes UTF-8, replacing the file; creates the folder when missing.
     */
    public static boolean writeFileText(File file, String text) {
        if (file == null) {
            return false;
        }
        ensureDirectory(file.getParentFile());
        Writer writer = null;
        try {
            // FileOutputStream replaces any existing content.
            writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            writer.write(text == null ? "" : text);
            writer.flush();
            return true;
        } catch (IOException e) {
            Timber.w(e);
            return false;
        } finally {
            UrlResourceLoader.closeQuietly(writer);
        }
    }

    /**
     * Null when the file is missing or can't be read.
     */
    public static List<String> readLines(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<>();
            String line;
            // readLine drops "\n", "\r" and "\r\n" alike, so a file written back by writeLines
            // ends its lines with "\n" only.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            Timber.w(e);
            return null;
        } finally {
            UrlResourceLoader.closeQuietly(reader);
        }
    }

    /**
     * One line per entry, each ended by a newline.
     */
    public static boolean writeLines(File file, List<String> lines) {
        StringBuilder sb = new StringBuilder();
        if (lines != null) {
            for (String line : lines) {
                // A null entry is written as the text "null". The last line also ends with a
                // newline, and an empty list gives an empty file.
                sb.append(line).append('\n');
            }
        }
        return writeFileText(file, sb.toString());
    }
}
