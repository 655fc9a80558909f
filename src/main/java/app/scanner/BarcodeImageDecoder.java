package app.scanner;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the text of a barcode in a still image, such as a picture picked from the gallery.
 */
public final class BarcodeImageDecoder {
    /**
     * The formats the scanner looks for, both in the camera preview and in still images.
     */
    public static final List<BarcodeFormat> FORMATS =
            Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);

    private BarcodeImageDecoder() {
    }

    /**
     * Returns the decoded text, or null for a null or recycled bitmap or when no barcode is found.
     */
    public static String decode(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 4000x3000 image needs 12 million ints, 48 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only these formats are tried, the same list the camera scanner uses.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);
        // Trades speed for a more thorough search, which suits a single still image.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
