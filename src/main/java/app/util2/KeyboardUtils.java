package app.util2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.ui.util.ViewUtils;

/**
 * Soft keyboard show/hide, plus the sample text the font and zoom settings preview their size
 * with and the device summary the log screen starts with.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        // getSystemService can give null, and then nothing happens.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard of whatever view has the focus in the context's activity.
     */
    public static void hideKeyboard(Context context) {
        Activity activity = ViewUtils.findActivity(context);
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // Without a focused view, the decor view still carries the window's token, which is what
        // the hide call needs.
        hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
    }

    /**
     * Focuses the view first, since the keyboard only opens for a focused view.
     */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not made directly by the user, so the system may
            // decline to show the keyboard.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static String getPreviewText() {
        // The text holds every letter from a to z and all digits, so the preview shows each glyph
        // at the chosen size.
        return "The quick brown fox jumps over the lazy dog. 0123456789";
    }

    /**
     * One "name: value" line per item: app channel, then the DeviceInfo values.
     */
    public static String getDeviceInfo(Context context) {
        // One item per line; the last line has no trailing newline.
        return "Package: " + context.getPackageName() + "\n"
                + "Channel: " + AppChannels.getAppChannel() + "\n"
                + "Brand: " + DeviceInfo.getBrand() + "\n"
                + "Manufacturer: " + DeviceInfo.getManufacturer() + "\n"
                + "Model: " + DeviceInfo.getModel() + "\n"
                + "Product: " + DeviceInfo.getProduct() + "\n"
                + "ABI: " + DeviceInfo.getAbi() + "\n"
                + "Android: " + DeviceInfo.getOsVersion() + " (API " + DeviceInfo.sdkInt + ")\n"
                + "Display: " + DeviceInfo.getDisplay();
    }
}
