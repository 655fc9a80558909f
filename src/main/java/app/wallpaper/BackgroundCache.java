/*
 * Keeps the wallpaper as screen-sized JPEG copies in the content directory, one per orientation.
 * createScaledImages decodes a source image once, crops and scales it to portrait and landscape
 * screen sizes, and writes each through saveBitmap under a name from fileName. currentFilePath
 * builds the name for the current screen size to find the matching copy. clearCache deletes files
 * that follow that naming pattern.
 */
package app.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.ui.util.ViewUtils;
import app.util2.BitmapUtils;
import app.util2.FileUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import timber.log.Timber;

public class BackgroundCache {
    /**
     * Remove all cached files
     *
     * @param context context
     */
    public static void clearCache(Context context) {
        String cacheDir = FileUtils2.getContentDir(context);
        // A missing directory, a non-directory path or an unlistable directory ends the call with
        // nothing removed.
        if (cacheDir == null || cacheDir.isEmpty()) {
            return;
        }

        File dir = new File(cacheDir);
        if (!dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            // Only regular files named like fileName's output are deleted; any other content in
            // the directory stays.
            if (file.isFile() && file.getName().startsWith("background-") && file.getName().endsWith(".jpeg")) {
                file.delete();
            }
        }
    }

    /**
     * Get cache file name
     *
     * @param width  image width
     * @param height image height
     * @return cached file name
     */
    public static String fileName(int width, int height) {
        // Locale.ROOT keeps the digits ASCII in every locale, so names match the pattern
        // clearCache looks for. For example, 1080 by 2400 gives "background-1080x2400.jpeg".
        return "background" + String.format(Locale.ROOT, "-%dx%d.jpeg", width, height);
    }

    /**
     * Get current wallpaper file path
     * According to screen width and height
     *
     * @return current file path
     */
    public static String currentFilePath(Context context) {
        String dir = FileUtils2.getContentDir(context);
        int width = ViewUtils.getRealScreenWidth(context);
        int height = ViewUtils.getRealScreenHeight(context);
        // Width and height follow the current orientation, so the path switches between the
        // portrait and landscape copies when the screen rotates.
        return new File(dir, fileName(width, height)).getAbsolutePath();
    }

    /**
     * Scale picture file to several size caches
     *
     * @param context  context
     * @param filePath wallpaper file
     */
    public static String[] createScaledImages(Context context, String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            Timber.w("Can not process with null or empty path");
            return new String[0];
        }

        File file1 = new File(filePath);
        if (!file1.exists() || file1.isDirectory()) {
            Timber.w("Can not process with invalid file: %s", filePath);
            return new String[0];
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image's dimensions into outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int screenWidth = ViewUtils.getRealScreenWidth(context);
        int screenHeight = ViewUtils.getRealScreenHeight(context);
        int max = Math.max(screenHeight, screenWidth);
        int min = Math.min(screenHeight, screenWidth);
        // The smaller of the portrait and landscape sample sizes is used, so the single decoded
        // bitmap is subsampled no more than either target allows.
        options.inSampleSize = Math.min(
                BitmapUtils.calculateInSampleSize(options.outWidth, options.outHeight, min, max),
                BitmapUtils.calculateInSampleSize(options.outWidth, options.outHeight, max, min)
        );
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            Timber.w("Can not process with null bitmap");
            return new String[0];
        }
        String dir = FileUtils2.getContentDir(context);
        String[] outFiles = new String[2];
        // int[width, height]
        int[][] sizes = {{min, max}, {max, min}};
        for (int i = 0; i < outFiles.length; i++) {
            Bitmap scaledBmp = BitmapUtils
                    .cropAndScale(bitmap, sizes[i][0], sizes[i][1]);
            String outFilePath = new File(dir, fileName(sizes[i][0], sizes[i][1])).getAbsolutePath();
            if (saveBitmap(scaledBmp, outFilePath)) {
                outFiles[i] = outFilePath;
            } else {  // cancel
                Timber.w("Can not save bitmap to %s", outFilePath);
                // A failed save discards all paths and returns an empty array; a copy saved
                // earlier in the loop stays on disk.
                outFiles = new String[0];
                break;
            }
            // When cropAndScale returns the source bitmap itself, it isn't recycled here, because
            // the next size is still cut from it.
            if (!scaledBmp.equals(bitmap)) {
                scaledBmp.recycle();
            }
        }
        bitmap.recycle();
        return outFiles;
    }

    /**
     * Writes a JPEG at quality 100, first creating the parent directory and deleting any existing
     * file. Returns false if either step fails or if writing throws; in that case the stream is
     * closed before the exception is logged.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath) {
        if (bitmap == null || filePath == null || filePath.isEmpty()) {
            return false;
        }

        File file = new File(filePath);
        File dir = file.getParentFile();
        // can't create folder
        if (dir == null || !(dir.exists() || dir.mkdirs())) {
            return false;
        }
        if (file.exists()) {
            if (!file.delete()) {
                return false;
            }
        }

        boolean saved = false;
        try {
            FileOutputStream fos = new FileOutputStream(file);

            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                saved = true;
            } catch (Throwable t) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                    // ignored
                }
                throw t;
            }
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }
}
