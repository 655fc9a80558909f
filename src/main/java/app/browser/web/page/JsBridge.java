package app.browser.web.page;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.util.UUID;

import app.browser.ActionHost;
import app.browser.BrowserPresenter;
import app.download.DownloadRequest;

import timber.log.Timber;

/**
 * The "via" object pages see. Scripts the app injects carry getSecret() and may hand over
 * downloads and messages; the commands of the app's own pages (the homepage) are taken only while
 * such a page is the one shown.
 */
public class JsBridge {
    public final BrowserPresenter presenter;
    /**
     * A new random value per bridge. download and postMessage ignore any call that does not carry
     * it.
     */
    public final String secret = UUID.randomUUID().toString();

    public JsBridge(BrowserPresenter presenter) {
        this.presenter = presenter;
    }

    public String getSecret() {
        return secret;
    }

    private boolean isTrustedPage() {
        return presenter.isTrusted(presenter.currentWebView());
    }

    /**
     * Homepage commands: 257 the logo (bookmarks), 514 the pull-down gesture (search), 515 asks
     * whether the gesture may run.
     */
    @JavascriptInterface
    public boolean cmd(int code) {
        // On any page but a trusted one, every command answers false and does nothing.
        if (!isTrustedPage()) {
            return false;
        }
        switch (code) {
            case 257:
                // JavascriptInterface methods run on a WebView background thread, so UI work is
                // posted to the main thread.
                presenter.host.runOnMainThread(() -> presenter.routeInternal("v://bookmarks"));
                return true;
            case 514:
                presenter.host.runOnMainThread(() -> presenter.routeInternal("v://search"));
                return true;
            case 515:
                // This only answers; true lets the homepage run its gesture.
                return true;
            default:
                Timber.d("unknown page command %d", code);
                return false;
        }
    }

    /**
     * A file the page made (a blob read as a data URL) to save.
     */
    @JavascriptInterface
    public void download(String secret, String url, String dataUrl) {
        // Only data: URLs are accepted, so this path never starts a download from a network
        // address.
        if (!this.secret.equals(secret) || dataUrl == null || !dataUrl.startsWith("data:")) {
            return;
        }
        presenter.host.runOnMainThread(() -> presenter.onDownloadStart(dataUrl, null, null, null, 0));
    }

    /**
     * Messages of the injected scripts, JSON with an "action": 104 a link to download (url, name),
     * 107 a login form on the page (url) or the login sent from it (url, username, password).
     */
    @JavascriptInterface
    public void postMessage(String secret, String json) {
        if (!this.secret.equals(secret) || json == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject(json);
            int action = message.optInt("action");
            if (action == 104) {
                // A missing key gives the null default, so a message without a url is dropped.
                String href = message.optString("url", null);
                if (href == null || href.isEmpty()) {
                    return;
                }
                DownloadRequest request = new DownloadRequest();
                request.setUrl(href);
                String name = message.optString("name", null);
                if (name != null && !name.isEmpty()) {
                    request.setFileName(name);
                }
                presenter.host.runOnMainThread(() -> presenter.startDownload(request));
            } else if (action == 107) {
                String url = message.optString("url", null);
                String username = message.optString("username", "");
                // A missing username or password arrives as an empty string, while url may be
                // null.
                String password = message.optString("password", "");
                presenter.host.runOnMainThread(() -> ((ActionHost) presenter.host).onLoginForm(url, username, password));
            } else {
                Timber.d("page message %d", action);
            }
        } catch (Exception e) {
            Timber.w(e);
        }
    }
}
