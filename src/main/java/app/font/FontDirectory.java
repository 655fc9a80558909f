/*
 * Keeps font files in one directory and loads them as Typefaces through a small cache. It also
 * imports, deletes, renames and lists them, and serves them to a WebView as responses. Every
 * method that takes a key passes it through resolveFontFile, which rejects keys whose canonical
 * path lies outside the directory. The typefaceCache is shared state: getTypeface fills it, and
 * importFont and deleteFont evict the affected key so the next getTypeface reads the file again.
 */
package app.font;

import android.graphics.Typeface;
import android.os.Build;
import android.util.LruCache;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download.util.MimeTypes;
import app.util2.FileUtils2;

import timber.log.Timber;

public class FontDirectory {

    public final String fontDirectory;
    /**
     * Holds at most four Typefaces keyed by file name; the least recently used entry is evicted
     * first.
     */
    public final LruCache<String, Typeface> typefaceCache = new LruCache<>(4);

    public FontDirectory(String fontDirectory) {
        // Rejecting a null or empty directory here means no later method has to check it.
        if (fontDirectory == null || fontDirectory.isEmpty()) {
            throw new IllegalArgumentException("fontDirectory == null || fontDirectory.isEmpty()");
        }

        this.fontDirectory = fontDirectory;
    }

    public String getFontDirectory() {
        return fontDirectory;
    }

    /**
     * Returns null for a key that escapes the directory. For example, with directory
     * "/data/fonts", the key "../x.ttf" canonicalizes to "/data/x.ttf", which lacks the prefix
     * "/data/fonts/".
     */
    private File resolveFontFile(String key) {
        File file = new File(fontDirectory, key);
        try {
            String base = new File(fontDirectory).getCanonicalPath();
            // The trailing separator stops a sibling such as "/data/fonts2/a.ttf" from passing a
            // prefix test against "/data/fonts".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix)) {
                return null;
            }
        } catch (IOException e) {
            // A failure to canonicalize is treated as out of bounds.
            return null;
        }
        return file;
    }

    public Typeface getTypeface(String key) {
        if (key == null || key.isEmpty()) {
            // An empty key stands for the default font, which matches the empty-path first entry
            // of listFonts.
            return Typeface.DEFAULT;
        }

        Typeface typeface = typefaceCache.get(key);
        if (typeface == null) {
            File file = resolveFontFile(key);
            if (file == null || !file.exists()) {
                // A missing or rejected file returns null and is not cached, so a later call
                // checks the disk again.
                return null;
            }

            try {
                typeface = Typeface.createFromFile(file);
            } catch (Exception e) {
                Timber.d(e);
            }

            if (typeface == null) {
                // A file that fails to load falls back to DEFAULT, and that fallback is cached
                // until eviction.
                typeface = Typeface.DEFAULT;
            }

            typefaceCache.put(key, typeface);
        }

        return typeface;
    }

    public FontFile importFont(String sourcePath) {
        if (sourcePath == null || sourcePath.isEmpty()) {
            return null;
        }

        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            return null;
        }

        // Fonts outside the font directory are copied into it first
        if (!fontDirectory.equals(sourceFile.getParent())) {
            // The check compares getParent as a string with fontDirectory, so the same directory
            // written differently counts as outside and the file is copied.
            if (!FileUtils2.copyFile(sourceFile, new File(fontDirectory, sourceFile.getName()))) {
                return null;
            }
        }

        String fontKey = sourceFile.getName();
        // Evicts any Typeface cached under this name so that getTypeface loads the imported
        // content.
        typefaceCache.remove(fontKey);

        File fontFile = new File(fontDirectory, fontKey);
        return new FontFile(fontFile.getAbsolutePath());
    }

    public boolean deleteFont(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }

        File fontFile = resolveFontFile(key);
        // Returns false when the file is missing, rejected or not deleted; the cache is only
        // touched after a successful delete.
        if (fontFile == null || !fontFile.exists() || !fontFile.delete()) {
            return false;
        }

        typefaceCache.remove(key);

        return true;
    }

    public FontFile renameFont(String oldKey, String newKey) {
        // Empty keys, or a new key equal to the old one, give null without touching the disk.
        if (oldKey == null || oldKey.isEmpty() || newKey == null || newKey.isEmpty() || oldKey.equals(newKey)) {
            return null;
        }

        File oldFile = resolveFontFile(oldKey);
        if (oldFile == null || !oldFile.isFile()) {
            return null;
        }

        // The target name comes from FileUtils2.resolveUniqueFile applied to the sanitized new key
        // within the directory.
        String fileName = FileUtils2.resolveUniqueFile(fontDirectory, FileUtils2.sanitizeFileName(newKey));
        File newFile = new File(fontDirectory, fileName);

        // Returns null if renameTo fails.
        return oldFile.renameTo(newFile) ? new FontFile(newFile.getAbsolutePath()) : null;
    }

    public List<FontFile> listFonts() {
        List<FontFile> fontList = new ArrayList<>();
        // This entry is present even when the directory is missing or holds no fonts.
        fontList.add(new FontFile("")); // Default font

        File dir = new File(fontDirectory);
        if (dir.exists() && dir.isDirectory()) {
            // The suffix match is case-sensitive, so a name like "A.TTF" is not listed.
            File[] files = dir.listFiles((d, name) -> name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".woff") || name.endsWith(".woff2"));

            if (files == null || files.length == 0) {
                return fontList;
            }

            // Fonts are ordered by name, ignoring case.
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                fontList.add(new FontFile(file.getAbsolutePath()));
            }
        }

        return fontList;
    }

    public WebResourceResponse createFontResponse(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }

        File fontFile = resolveFontFile(key);
        if (fontFile == null || !fontFile.isFile()) {
            return null;
        }

        try {
            InputStream stream = new FileInputStream(fontFile);
            // The MIME type comes from the key's extension, with "font/ttf" as the fallback.
            String mimeType = MimeTypes.getMimeTypeFromExtension(FileUtils2.getFileExtension(key), "font/ttf");
            Timber.d("key: %s, mime type: %s", key, mimeType);
            WebResourceResponse response = new WebResourceResponse(mimeType, "UTF-8", stream);

            // setResponseHeaders exists only from API 21. The wildcard origin lets pages from any
            // origin load the font.
            if (Build.VERSION.SDK_INT >= 21) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "immutable");
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Content-Type", mimeType);
                response.setResponseHeaders(headers);
            }

            return response;
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }
}
