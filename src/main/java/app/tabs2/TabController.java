/*
 * Declares the tab operations that WebTab implements. These cover navigation and history checks,
 * load control, pausing and resuming of views and timers, and state saving. It also reads out the
 * current page's URL, title, favicon and certificate. In WebTab, moveToFront returns false only
 * for an index outside the entry list.
 */
package app.tabs2;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;

import app.webview.ui.FastScrollWebView;

import java.util.List;

public interface TabController {
    void focusView();
    void activate();
    List<String> getHistoryUrls();
    FastScrollWebView getCurrentWebView();
    String getUrl();
    void onResume();
    int getId();
    Bundle saveState();
    String getTitle();
    void onPause();
    boolean isLoading();
    void reload();
    boolean moveToFront(int fromIndex);
    void closeAll();
    boolean isIncognito();
    void stopLoading();
    void goBack();
    void resetClient();
    Bitmap getFavicon();
    long getLastUsedTime();
    boolean hasBackHistory();
    void markActive();
    void loadUrl(String url);
    SslCertificate getCertificate();
    void resumeTimers();
    void goForward();
    void preloadAround(int position);
    void pauseTimers();
    boolean hasForwardHistory();
}
