package app.pages;

import android.content.Context;

import java.io.File;

import app.util2.InternalUrls;

/**
 * Tells the app's own pages from the web: the v:// addresses and the generated homepage file.
 */
public class PackageUtils {

    /**
     * True for a v:// address and for the homepage HomepageGenerator writes into the files
     * directory; such pages may use the app's script bridge and show no page details.
     */
    public static boolean isInternalUrl(Context context, String url) {
        // Null or empty is never internal.
        if (url == null || url.isEmpty()) {
            return false;
        }
        if (InternalUrls.isInternalUrl(url)) {
            return true;
        }
        // Built from the files directory on each call; url must match it exactly, so an added
        // query or fragment makes it external.
        String homepage = "file://" + new File(context.getFilesDir(), "homepage2.html").getAbsolutePath();
        return url.equals(homepage);
    }
}
