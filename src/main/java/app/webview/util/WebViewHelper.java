/*
 * Static helpers around the platform WebView: configuring a new view, tearing one down, finding
 * the installed WebView provider package, sampling a view's color, running scripts, pausing and
 * resuming, and saving web archives. Every method that takes a view returns early when it is null.
 * Many methods catch exceptions and return null, 0 or false, or simply stop, instead of throwing.
 */
package app.webview.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewHelper {

    public static void destroyWebView(final WebView webView) {

        if(webView == null) {

            return;
        }

        // Teardown order: stop loading, turn off JavaScript, swap in a plain client and drop the
        // chrome client, clear the tag, history and in-memory cache (false keeps disk files),
        // pause, then remove children and destroy. Any exception ends the sequence silently.
        try {

            webView.stopLoading();

            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(false);

            webView.setWebViewClient(new WebViewClient());

            webView.setWebChromeClient(null);

            webView.setTag(null);

            webView.clearHistory();

            webView.clearCache(false);

            webView.onPause();

            // freeMemory is called only on KitKat and earlier.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

                webView.freeMemory();
            }

            webView.removeAllViews();

            webView.destroyDrawingCache();

            webView.destroy();
        }
        catch(Exception e) {

        }
    }

    public static PackageInfo getWebViewPackage(final Context context) {

        // There is no lookup before Lollipop; Oreo and later have a public call.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            return null;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            return WebView.getCurrentWebViewPackage();
        }

        // Below Oreo, the loaded package is read by reflection. If that returns null, the provider
        // name is looked up instead, but a reflection failure here returns null without trying the
        // name lookup.
        try {

            PackageInfo packageInfo = findLoadedPackageInfo();

            if(packageInfo != null) {

                return packageInfo;
            }
        }
        catch(ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {

            return null;
        }

        return findWebViewPackageInfo(context);
    }


    /**
     * Calls WebViewFactory's hidden static getLoadedPackageInfo by reflection; every reflection
     * error propagates to the caller.
     */
    @SuppressLint("PrivateApi")
    public static PackageInfo findLoadedPackageInfo() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
        Method methodGetLoadedPackageInfo = webViewFactoryClass.getMethod("getLoadedPackageInfo");
        Object result = methodGetLoadedPackageInfo.invoke(null);
        return (PackageInfo)result;
    }


    @SuppressLint("PrivateApi")
    public static PackageInfo findWebViewPackageInfo(final Context context) {

        String webViewPackageName;

        try {

            // Lollipop through Marshmallow ask WebViewFactory for the provider name, and every
            // other version asks WebViewUpdateService. The name is then resolved through
            // PackageManager, and any failure gives null.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method methodGetWebViewPackageName = webViewFactoryClass.getMethod("getWebViewPackageName");
                Object result = methodGetWebViewPackageName.invoke(null);
                webViewPackageName = (String)result;
            }
            else {

                Class<?> webViewUpdateServiceClass = Class.forName("android.webkit.WebViewUpdateService");
                Method methodGetCurrentWebViewPackageName = webViewUpdateServiceClass.getMethod("getCurrentWebViewPackageName");
                Object result = methodGetCurrentWebViewPackageName.invoke(null);
                webViewPackageName = (String)result;
            }
        }
        catch(ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {

            return null;
        }

        if(webViewPackageName == null) {

            return null;
        }

        PackageManager packageManager = context.getPackageManager();

        try {

            return packageManager.getPackageInfo(webViewPackageName, 0);
        }
        catch(PackageManager.NameNotFoundException e) {

            return null;
        }
    }

    public static int getViewColor(final View view) {

        if(view == null) {

            return 0;
        }

        Bitmap snapshot = null;

        try {

            // Draws the view into a 1x1 bitmap, so the result is the ARGB color of its top-left
            // pixel, or 0 on failure. The finally block recycles the bitmap after the pixel has
            // been read.
            snapshot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(snapshot);
            view.draw(canvas);

            return snapshot.getPixel(0, 0);
        }
        catch(Exception e) {

            e.printStackTrace();
        }
        finally {

            if(snapshot != null) {

                snapshot.recycle();
            }
        }

        return 0;
    }

    public static void configureWebView(final WebView webView) {

        if(webView == null) {

            return;
        }

        final Context context = webView.getContext();

        webView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

        webView.setFocusable(true);

        // The animation cache is turned off only before Marshmallow.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            webView.setAnimationCacheEnabled(false);
        }

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollbarFadingEnabled(true);
        webView.setSaveEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            webView.setScrollBarSize(10);
        }

        final WebSettings webSettings = webView.getSettings();

        webSettings.setEnableSmoothTransition(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            try {

                // Media playback requires a user gesture, and failures of this call are ignored.
                webSettings.setMediaPlaybackRequiresUserGesture(true);
            }
            catch(Exception e) {

            }
        }

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

            // The database path under the cache directory is set only on KitKat and earlier.
            webSettings.setDatabasePath(context.getCacheDir() + "/databases");
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationDatabasePath(context.getFilesDir().toString());
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setAllowContentAccess(true);

        webSettings.setMinimumFontSize(1);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            //Security
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {

                // From Lollipop on, mixed content follows the platform's compatibility mode.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            catch(Exception e) {

            }
        }


        // Cookies are accepted process-wide, and before Lollipop a CookieSyncManager is created
        // for the application context.
        CookieManager.getInstance().setAcceptCookie(true);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            CookieSyncManager.createInstance(context.getApplicationContext());
        }
    }

    public static void evaluateScript(final WebView webView, final String script) {

        if(script == null || script.isEmpty() || webView == null) {

            return;
        }

        // KitKat and later run the script with no result callback and ignore errors. Older
        // versions load it as a javascript: URL, adding the prefix when it is missing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            try {

                webView.evaluateJavascript(script, null);
            }
            catch(Exception e) {

            }
        }
        else {

            String url = script;

            if(!URLUtil.isJavaScriptUrl(url)) {

                url = "javascript:" + url;
            }

            webView.loadUrl(url);
        }
    }

    /**
     * Null-checked wrapper around onPause; resumeWebView does the same for onResume.
     */
    public static void pauseWebView(final WebView webView) {

        if(webView == null) {

            return;
        }

        webView.onPause();
    }

    public static void resumeWebView(final WebView webView) {

        if(webView == null) {

            return;
        }

        webView.onResume();
    }

    public static boolean saveArchive(final WebView webView, final String filePath) {

        if(webView == null || filePath == null || filePath.length() <= 0) {

            return false;
        }

        // A true result means only that saveWebArchive returned without throwing.
        try {

            webView.saveWebArchive(filePath);
            return true;
        }
        catch(Exception e) {

            return false;
        }
    }
}
