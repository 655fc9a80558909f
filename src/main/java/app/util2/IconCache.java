/*
 * Keeps site icons as PNG files named toCacheKey(url) + ".png", by default in the "icon" folder of
 * the app's files directory, and builds rounded bitmaps and drawables from them. Files enter the
 * cache either by download (saveIconFromUrl through downloadTo) or by moving an existing file
 * (moveIntoCache). Both pass through resizeIconFile, which center-crops and shrinks the image to
 * fit 144x144 on a white background. Loading goes through loadRoundedBitmap and cropRoundBitmap,
 * and getIconOrDefault falls back to a coloured letter tile when no file loads. Every file name
 * depends on toCacheKey, so changing it would leave existing icons unfound.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import app.browser.url.UrlHelper;
import app.shortcut.LauncherShortcutHelper;
import app.theme.ThemeDrawables;
import app.homepage2.HomepageGenerator;
import app.net.util.Md5;
import app.net.util.UrlResourceLoader;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import inject.AppComponent2;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import mark.viz.gp.R;

public class IconCache {

    /**
     * key is the source file's path and cacheKey the URL the icon belongs to. The source is
     * resized in place before the move, so if a later step fails it stays at its old location,
     * already rewritten. An existing icon for the same key is replaced. The result is that of
     * File.renameTo, which can fail, for example across file systems.
     */
    public static boolean moveIntoCache(String path, String key, String cacheKey) {
        if (cacheKey == null || cacheKey.isEmpty()) return false;
        if (key == null || key.isEmpty()) return false;
        if (!FileUtils2.ensureDirectory(path)) return false;
        File src = new File(key);
        if (!src.exists() || src.isDirectory()) return false;
        if (!resizeIconFile(src)) return false;
        File dest = new File(path, toCacheKey(cacheKey) + ".png");
        if (dest.exists()) {
            if (!dest.delete()) return false;
        }
        return src.renameTo(dest);
    }

    /**
     * key is the icon's URL here. If a file for cacheKey already exists it is kept as is, so an
     * icon is fetched only once. The file created first is deleted again when the download fails,
     * and the result of resizeIconFile is not checked.
     */
    public static void saveIconFromUrl(String path, String key, String cacheKey) {
        if (path == null || path.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (cacheKey == null || cacheKey.isEmpty()) return;
        if (!FileUtils2.ensureDirectory(path)) return;
        File file = new File(path, toCacheKey(cacheKey) + ".png");
        if (file.exists()) return;
        // Errors here are ignored; the FileOutputStream in downloadTo creates or truncates the
        // file anyway.
        try { file.createNewFile(); } catch (Exception e) {}
        boolean success;
        try {
            success = downloadTo(key, file);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        if (!success) {
            file.delete();
            return;
        }
        resizeIconFile(file);
    }

    /**
     * Rewrites the file in place: it decodes the file, fits it to 144x144 with scaleBitmapDown and
     * writes it back as PNG. If the file does not decode, decodeStream gives null and
     * scaleBitmapDown returns null, so false is returned and the file is left untouched.
     */
    public static boolean resizeIconFile(File file) {
        if (!file.exists() || file.isDirectory()) return false;
        try {
            InputStream is = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            bitmap = scaleBitmapDown(bitmap, 144, 144);
            if (bitmap == null) return false;
            FileOutputStream os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
            bitmap.recycle();
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    public static boolean deletePath(String path) {
        return FileUtils2.deletePath(path);
    }

    /**
     * A missing file counts as success; only a failed delete returns false.
     */
    public static boolean deleteIcon(String path, String cacheKey) {
        if (cacheKey == null || cacheKey.isEmpty()) return false;
        File file = new File(path, toCacheKey(cacheKey) + ".png");
        if (file.exists()) {
            if (!file.delete()) return false;
        }
        return true;
    }

    /**
     * Deletes every regular file in the directory whose name is not toCacheKey(k) + ".png" for
     * some kept key k. A missing directory, null or empty keys, or an empty directory all return
     * true without deleting anything, so an empty set keeps every file. A set holding only null or
     * empty strings, however, leaves the comparison set empty and deletes every file. Otherwise
     * true means at least one file was deleted.
     */
    public static boolean deleteIconsExcept(String path, Set<String> keys) {
        File directory = new File(path);
        if (!directory.isDirectory()) return true;
        if (keys == null || keys.isEmpty()) return true;
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) return true;
        Set<String> set = new HashSet<>();
        for (String key : keys) {
            if (key == null || key.isEmpty()) continue;
            key = toCacheKey(key);
            set.add(key + ".png");
        }
        int count = 0;
        for (File file : files) {
            if (!file.isFile()) continue;
            String key = file.getName();
            if (set.contains(key)) continue;
            if (!file.delete()) continue;
            ++count;
        }
        return count > 0;
    }

    /**
     * Any non-200 response returns false before dest is opened, and finally still disconnects. The
     * body is copied in 1 KB chunks until read returns -1 or 0. success is set only after the
     * whole copy, so a download that breaks midway reports false.
     */
    public static boolean downloadTo(String url, File dest) {
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection conn = null;
        boolean success = false;
        try {
            URL myFileUrl = new URL(url);
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            os = new FileOutputStream(dest);
            is = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            success = true;
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            UrlResourceLoader.closeQuietly(os);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return success;
    }

    /**
     * Fills a width x height rounded rectangle with color and draws letter, which must not be
     * null, in letterColor. Text size is the larger of 16dp and a quarter of the width; at density
     * 3 and width 144 that is 48, beating 36. x centres the measured text bounds horizontally, and
     * y places the baseline half the bounds height below the middle, which centres the glyph
     * vertically.
     */
    public static Bitmap createLetterBitmap(Context context, String letter, int letterColor, int color, int width, int height, int radius) {
        float scale = context.getResources().getDisplayMetrics().density;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        Rect windowRect = new Rect(0, 0, width, height);
        canvas.drawRoundRect(new RectF(windowRect), radius, radius, paint);
        paint.setColor(letterColor);
        int minTextSize = (int) (16 * scale);
        int maxTextSize = width / 4;
        int finalTextSize = Math.max(minTextSize, maxTextSize);
        paint.setTextSize(finalTextSize);
        Rect bound = new Rect();
        paint.getTextBounds(letter, 0, letter.length(), bound);
        int x = (bitmap.getWidth() - bound.width()) / 2;
        int y = (bitmap.getHeight() + bound.height()) / 2;
        canvas.drawText(letter, x, y, paint);
        return bitmap;
    }

    /**
     * Returns null when name is empty, when the file is missing or is a directory, or when it does
     * not decode, since cropRoundBitmap returns null for a null bitmap.
     */
    public static Bitmap loadRoundedBitmap(String path, String name, int width, int height, int radius) {
        Bitmap bitmap = null;
        if (name == null || name.isEmpty()) return null;
        File file = new File(path, name);
        if (!file.exists() || file.isDirectory()) return null;
        try (InputStream is = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(is);
            bitmap = cropRoundBitmap(bitmap, width, height, radius);
        } catch (Exception e) {
            Timber.e(e);
        }
        return bitmap;
    }

    public static Drawable loadIconDrawable(String path, String cacheKey, int width, int height, int radius) {
        String key = IconCache.toCacheKey(cacheKey) + ".png";
        return loadDrawable(path, key, width, height, radius);
    }

    public static Drawable loadDrawable(String path, String name, int width, int height, int radius) {
        Bitmap bitmap = loadRoundedBitmap(path, name, width, height, radius);
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }

    /**
     * Builds the path whether or not the file exists.
     */
    public static String getIconPath(String path, String cacheKey) {
        String key = IconCache.toCacheKey(cacheKey) + ".png";
        File file = new File(path, key);
        return file.getAbsolutePath();
    }

    public static String getIconDirectory(Context context) {
        String key = "icon";
        File path = new File(context.getFilesDir(), key);
        return path.getAbsolutePath();
    }

    /**
     * Uses the same "icon" folder name as getIconDirectory, written as a relative path starting
     * with ".".
     */
    public static String getIconRelativePath(String cacheKey) {
        String key = IconCache.toCacheKey(cacheKey) + ".png";
        return "." + File.separator + "icon" + File.separator + key;
    }

    public static Drawable createRoundedDrawable(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * A translucent grey fill with a 1dp dashed border of 4dp dashes and 4dp gaps. The theme icon,
     * tinted via SRC_IN with the colour resolved from the theme attribute, sits 12dp inside each
     * edge as layer 1.
     */
    public static Drawable createPlaceholderDrawable(Context context, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x20c0c0c0);
        background.setCornerRadius(radius);
        background.setStroke(ViewUtils.dpToPx(context, 1), 0x40000000, ViewUtils.dpToPx(context, 4), ViewUtils.dpToPx(context, 4));
        Drawable icon = ThemeDrawables.getIcon(context, R.drawable.draw001e, R.string.str0328);
        if (icon != null) {
            icon.setColorFilter(ThemeUtils.resolveThemeData(context, R.attr.attr0026), PorterDuff.Mode.SRC_IN);
        }
        LayerDrawable layer = new LayerDrawable(new Drawable[] {background, icon});
        int padding = ViewUtils.dpToPx(context, 12);
        layer.setLayerInset(1, padding, padding, padding, padding);
        return layer;
    }

    /**
     * Loads a square icon at the launcher icon size from the same directory and key scheme as the
     * rest of the class. When no cached file loads, it draws a white letter on a background colour
     * computed from the URL by HomepageGenerator.colorFromString. The letter is helper.getSiteName
     * of the host when name is empty, otherwise StringUtils.firstCodePoint of name.
     */
    public static Bitmap getIconOrDefault(Context context, String url, String name) {
        int iconSize = LauncherShortcutHelper.getIconSize(context);
        int radius = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            float corner = AppComponent2.getReaderSettings().getRendererOptions().getPercent();
            // corner is a percent; at 100 the radius is half the icon size, which gives a circle.
            // From API 26 on the radius stays 0.
            radius = (int) (corner / 100.0F * iconSize / 2.0F);
        }
        String key = IconCache.toCacheKey(url) + ".png";
        Bitmap bitmap = loadRoundedBitmap(getIconDirectory(context), key, iconSize, iconSize, radius);
        if (bitmap == null) {
            UrlHelper helper = UrlHelper.instance;
            String host = helper.getHostname(url);
            if (name == null || name.isEmpty()) {
                name = helper.getSiteName(host);
            } else {
                name = StringUtils.firstCodePoint(name);
            }
            int color = HomepageGenerator.colorFromString(url);
            bitmap = IconCache.createLetterBitmap(context, name, 0xffffffff, color, iconSize, iconSize, radius);
        }
        return bitmap;
    }

    public static String toCacheKey(String url) {
        if (url == null || url.isEmpty()) {
            return "untitled";
        }
        UrlHelper helper = UrlHelper.instance;
        if (!helper.isWebUrl(url)) {
            return Md5.md5(url.toLowerCase(Locale.ROOT));
        }
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        if (end < 0) end = url.indexOf('?', start);
        if (end < 0) end = url.length();
        if (end > start) {
            url = url.substring(start, end);
            return url.toLowerCase(Locale.ROOT);
        }
        return Md5.md5(url.toLowerCase(Locale.ROOT));
    }

    /**
     * Center-crops and shrinks like cropRoundBitmap, but into an RGB_565 output, which has no
     * alpha, so the white fill shows through any transparent source pixels. For a 300x200 bitmap
     * and a 144x144 target, the crop is 200x200 and scale is 0.72, so a 216x144 copy is drawn at
     * left -36, top 0. A 100x50 bitmap keeps scale 1 and gives a 50x50 output.
     */
    public static Bitmap scaleBitmapDown(Bitmap bitmap, int targetWidth, int targetHeight) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        Timber.d("bitmap width: %d, bitmap height: %d", bmWidth, bmHeight);
        float aspectRatio = bmWidth / (float) bmHeight;
        float targetRatio = targetWidth / (float) targetHeight;
        int dstWidth, dstHeight;
        if (aspectRatio >= targetRatio) {
            dstWidth = (int) (targetRatio * bmHeight);
            dstHeight = bmHeight;
        } else {
            dstHeight = (int) (bmWidth / targetRatio);
            dstWidth = bmWidth;
        }
        Timber.d("dst width: %d, dst height: %d", dstWidth, dstHeight);
        // Capped at 1, so small images are never enlarged; the output then takes the crop size.
        float scale = Math.min(targetHeight / (float) dstHeight, 1);
        Timber.d("scale: %.3f", scale);
        if (scale < 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmWidth, bmHeight, matrix, true);
        } else {
            targetWidth = dstWidth;
            targetHeight = dstHeight;
        }
        Timber.d("after scale, dst width: %d, dst height: %d, bitmap width: %d, bitmap height: %d", targetWidth, targetHeight, bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        canvas.drawColor(0xffffffff);
        // These left and top values are only logged, with the opposite sign. drawBitmap below
        // computes its own offsets, which centre the scaled bitmap.
        float left = (bmWidth * scale) / 2f - targetWidth / 2f;
        float top = (bmHeight * scale) / 2f - targetHeight / 2f;
        Timber.d("draw bitmap, left: %.3f, top: %.3f", left, top);
        canvas.drawBitmap(bitmap, targetWidth / 2f - (bmWidth * scale) / 2f,
            targetHeight / 2f - (bmHeight * scale) / 2f, paint);
        canvas.save();
        // Recycles the bitmap it drew from. When scale is 1 that is the caller's own bitmap, which
        // must not be used afterwards; otherwise it is the scaled copy, and the caller's bitmap is
        // left alone.
        bitmap.recycle();
        Timber.d("compress done");
        return output;
    }

    /**
     * Same crop-and-shrink as scaleBitmapDown, but into an ARGB_8888 output with rounded corners,
     * and it recycles its source in the same way. For a 100x300 bitmap and a 48x48 target, the
     * crop is 100x100 and scale is 0.48, so a 48x144 copy is drawn at top -48.
     */
    public static Bitmap cropRoundBitmap(Bitmap bitmap, int targetWidth, int targetHeight, int corner) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        Timber.d("bitmap width: %d, bitmap height: %d, dst width: %d, dst height: %d", bmWidth, bmHeight, targetWidth, targetHeight);
        float aspectRatio = bmWidth / (float) bmHeight;
        float targetRatio = targetWidth / (float) targetHeight;
        int dstWidth, dstHeight;
        if (aspectRatio >= targetRatio) {
            dstWidth = (int) (targetRatio * bmHeight);
            dstHeight = bmHeight;
        } else {
            dstHeight = (int) (bmWidth / targetRatio);
            dstWidth = bmWidth;
        }
        Timber.d("dst width: %d, dst height: %d", dstWidth, dstHeight);
        float scale = Math.min(targetHeight / (float) dstHeight, 1);
        Timber.d("scale: %.3f", scale);
        if (scale < 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmWidth, bmHeight, matrix, true);
        } else {
            targetWidth = dstWidth;
            targetHeight = dstHeight;
        }
        Timber.d("after scale, dst width: %d, dst height: %d, bitmap width: %d, bitmap height: %d", targetWidth, targetHeight, bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect windowRect = new Rect(0, 0, targetWidth, targetHeight);
        canvas.drawColor(0);
        // The opaque rounded rectangle is the mask: after SRC_IN is set, the bitmap's pixels are
        // kept only inside it, leaving the corners transparent.
        canvas.drawRoundRect(new RectF(windowRect), corner, corner, paint);

        //最终绘图区域
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        float left = targetWidth / 2f - (bmWidth * scale) / 2f;
        float top = targetHeight / 2f - (bmHeight * scale) / 2f;
        canvas.drawBitmap(bitmap, left, top, paint);
        canvas.save();
        bitmap.recycle();
        Timber.d("compress done");
        return output;
    }
}
