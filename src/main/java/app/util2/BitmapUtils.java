package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

public class BitmapUtils {

    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Unknown or invalid sizes fall back to no subsampling.
        if (height <= 0 || width <= 0 || reqWidth <= 0 || reqHeight <= 0) return 1;

        // Example: 4000x3000 with 1000x1000 requested halves to 2000x1500, giving 2 after one
        // doubling; the next check 1000x750 stops it.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Nullable
    public static Bitmap cropAndScale(Bitmap src, int dstWidth, int dstHeight) {
        if (src == null || src.isRecycled() || dstHeight <= 0 || dstWidth <= 0) {
            return null;
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        if (srcHeight <= 0 || srcWidth <= 0) return null;

        float dstAspectRatio = (float)dstWidth / (float)dstHeight;
        float srcAspectRatio = (float)srcWidth / (float)srcHeight;

        Bitmap result;

        // Cropping centres the area matching the target aspect, e.g. 400x100 to 100x100 keeps x
        // 150 to 250.
        if (srcAspectRatio > dstAspectRatio) {
            // Src area too wide, crop horizontally
            int cropWidth = Math.min((int) ((float) srcHeight * dstAspectRatio), srcWidth);

            int x = (srcWidth - cropWidth) / 2;

            // Crop horizontally keeping the same height
            result = Bitmap.createBitmap(src, x, 0, cropWidth, srcHeight);
            // No upscaling: if the cropped height is already at or below the target, the crop is
            // returned unscaled.
            if (srcHeight <=  dstHeight) return result;
        } else {
            // Src image is too high, crop vertically
            int cropHeight = Math.min((int) ((float) srcWidth / dstAspectRatio), srcHeight);

            int y = (srcHeight - cropHeight) / 2;

            // Crop vertically keeping the same width
            result = Bitmap.createBitmap(src, 0, y, srcWidth, cropHeight);
            if (srcWidth <=  dstWidth) return result;
        }

        // The source bitmap is never recycled here; callers own both it and the result.
        return Bitmap.createScaledBitmap(result, dstWidth, dstHeight, true);
    }

    //it is caller's responsibility to recycle() the bitmap
    @Nullable
    public static Bitmap decodeSampledBitmap(String fileName, int maxWidth, int maxHeight) {
        if (fileName == null || fileName.isEmpty() || maxHeight <= 0 || maxWidth <= 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only dimensions, so a huge image is never fully loaded before
        // sampling.
        options.inJustDecodeBounds = true;

        //get file's width and height, pass the options with inJustDecodeBounds to decode only bounds
        BitmapFactory.decodeFile(fileName, options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
        if (bitmap == null) {
            return null;
        }

        return BitmapUtils.cropAndScale(bitmap, maxWidth, maxHeight);
    }
}
