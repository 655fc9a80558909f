/*
 * Stores one small favicon per site host as a PNG in the app's external cache. getFaviconPath
 * turns a page URL into a file path from extractHost and the Md5.md5 value of that host, so every
 * page of a host shares one file. saveFavicon crops, shrinks and rounds a bitmap to a 24dp square
 * with 4dp corners and writes it to that path. getFaviconUri returns a file URI only once that
 * file exists.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import app.net.util.Md5;
import app.ui.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;

public class FaviconStore {


    public static String extractHost(String url) {
        String key = "://";
        int start = url.indexOf(key);
        if (start >= 0) {
            start += key.length();
        } else {
            start = url.indexOf(':') + 1;
        }
        int end = url.indexOf('/', start);
        if (end < 0) end = url.indexOf('?', start);
        if (end < 0) end = url.length();
        String host = url.substring(start, end);
        return host;
    }

    public static String getFaviconPath(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) return null;
        String host = extractHost(url);
        if (host.isEmpty()) return null;
        String name = Md5.md5(host);
        String parent = "favicons";
        return FileUtils2.getExternalCacheFilePath(context, parent, name);
    }

    public static Uri getFaviconUri(Context context, String url) {
        String path = getFaviconPath(context, url);
        if (path == null) return null;
        File file = new File(path);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * Center-crops to the target aspect ratio and only ever shrinks. A 200x100 bitmap with a 24x24
     * target gives a 100x100 crop and scale 0.24, so a 48x24 copy is drawn at left -12, top 0.
     * When scale stays 1, the output takes the crop size instead, so a 16x16 bitmap stays 16x16
     * rather than growing to 24x24.
     */
    public static Bitmap scaleRoundBitmap(Bitmap bitmap, int targetWidth, int targetHeight, int corner) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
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

        float scale = Math.min(targetHeight / (float) dstHeight, 1);
        if (scale < 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmWidth, bmHeight, matrix, true);
        } else {
            targetHeight = dstHeight;
            targetWidth = dstWidth;
        }

        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect windowRect = new Rect(0, 0, targetWidth, targetHeight);
        canvas.drawColor(0);
        // The opaque rounded rectangle acts as a mask: with SRC_IN, bitmap pixels are kept only
        // inside it, so the corners stay transparent in the ARGB_8888 output.
        canvas.drawRoundRect(new RectF(windowRect), corner, corner, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        float left = targetWidth / 2f - (bmWidth * scale) / 2f;
        float top = targetHeight / 2f - (bmHeight * scale) / 2f;
        canvas.drawBitmap(bitmap, left, top, paint);
        canvas.save();
        return output;
    }

    public static boolean saveBitmapAsPng(Bitmap bitmap, String path, int size, int corner) {
        if (bitmap == null || bitmap.isRecycled()) return false;
        if (path == null || path.isEmpty()) return false;
        bitmap = scaleRoundBitmap(bitmap, size, size, corner);
        if (bitmap == null) return false;
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent == null || (!parent.exists() && !parent.mkdirs())) return false;
        // An existing file is removed first. Any exception while writing is printed and reported
        // as false.
        if (file.exists() && !file.delete()) return false;
        boolean saved = false;
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    public static boolean saveFavicon(Context context, String url, Bitmap bitmap) {
        String path = getFaviconPath(context, url);
        if (path == null) return false;
        int size = ViewUtils.dpToPx(context, 24);
        return saveBitmapAsPng(bitmap, path, size, ViewUtils.dpToPx(context, 4));
    }
}
