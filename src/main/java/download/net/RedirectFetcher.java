/*
 * Resolves a URL's final location by issuing up to five HTTP requests with automatic redirect
 * following turned off, replacing url on each 3xx and reporting it through RedirectCallback. Each
 * request is configured, handed to onConnecting, and its status decides the outcome: a redirect
 * loops, a final status goes to onResponse, an IOException goes to onFailure, and running out of
 * attempts calls onTooManyRedirects. The connection is disconnected in finally right after the
 * callback returns, so callbacks must read what they need from it before returning.
 */
package download.net;

import android.webkit.CookieManager;

import timber.log.Timber;
import app.download.util.DownloadUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

/**
 * Follow redirects to get the actual download Uri.
 * 
 */
public class RedirectFetcher implements Runnable {
    public static final String TAG = RedirectFetcher.class.getSimpleName();
    
    /**
     * Replaced by each redirect target, so after run it holds the last URL requested.
     */
    public URL url;
    public int connectTimeout = 20 * 1000;
    public int readTimeout = 20 * 1000;
    /**
     * 响应为 chunked 且没有 Content-Length 时，带 Range 头重新请求
     */
    public boolean retryChunked = false;
    public RedirectCallback callback;
    
    public RedirectFetcher(String uri) throws MalformedURLException, GeneralSecurityException {
        url = new URL(uri);
    }

    public void setRetryChunked(boolean chunked)
    {
        retryChunked = chunked;
    }
    public void setCallback(RedirectCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void run() {
        int redirectionCount = 0;
        boolean retrying = false;
        
        // 最多请求 5 次
        while (redirectionCount++ < 5)
        {
            HttpURLConnection conn = null;
            
            try
            {
                Timber.tag(TAG).i("request url: %s", url);
                conn = (HttpURLConnection) url.openConnection();
    
                // Do not automatically follow redirects
                conn.setInstanceFollowRedirects(false);
    
                conn.setConnectTimeout(this.connectTimeout);
                conn.setReadTimeout(this.readTimeout);

                // Asks for the body without content coding, so Content-Length and byte ranges
                // refer to the raw bytes.
                conn.setRequestProperty("Accept-Encoding", "identity");

                try {
                    // Any failure of the cookie lookup is swallowed and the request goes out
                    // without a Cookie header.
                    final String cookie = CookieManager.getInstance().getCookie(url.toString());
                    if(cookie != null)
                        conn.setRequestProperty("Cookie", cookie);
                } catch (Exception ignored) {}

                if(retrying) {
                    conn.setRequestProperty("Range", "bytes=0-");
                }

                DownloadUtils.configureSsl(conn);
    
                if (this.callback != null) {
                    this.callback.onConnecting(conn);
                }
    
                final int status = conn.getResponseCode();
                
                switch (status)
                {
                case HttpURLConnection.HTTP_MOVED_PERM: // permanent
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307: // HTTP_TEMP_REDIRECT
                case 308: // HTTP_PERM_REDIRECT
                    
                    // Location is resolved against the current URL, so relative targets work; 301
                    // and 308 are reported as permanent.
                    URL newUrl = new URL(url, conn.getHeaderField("Location"));
                    url = newUrl;

                    if(this.callback != null){
                        boolean permanent = (status == HttpURLConnection.HTTP_MOVED_PERM || status == 308);
                        this.callback.onRedirect(newUrl.toString(), permanent);
                    }
                    
                    continue; // redirect once more
                
                default:
                    // On a Range retry only 200 or 206 is accepted; any other status drops the
                    // Range header and requests again, where the chunked check below can turn it
                    // back on.
                    if (retrying) {
                        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                            retrying = false;
                            continue;
                        }
                    } else if (retryChunked) {
                        final String contentLength = conn.getHeaderField("Content-Length");
                        boolean notFound = contentLength == null;
                        boolean isChunked = "chunked".equals(conn.getHeaderField("Transfer-Encoding"));
                        // A chunked reply with no Content-Length leads to one more request with
                        // Range: bytes=0-, e.g. a 200 carrying Transfer-Encoding: chunked and no
                        // length is retried instead of reported.
                        if (isChunked && notFound) {
                            retrying = true;
                            continue;
                        }
                    }
    
                    if (this.callback != null) {
                        this.callback.onResponse(conn, status, conn.getResponseMessage());
                    }
    
                    // the finishing result
                    return;
                }
            }
            catch (IOException e)
            {
                Timber.tag(TAG).e(e, e.getMessage());

                if (this.callback != null) {
                    this.callback.onFailure(e);
                }
                return;
            }
            finally
            {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        
        if (this.callback != null) {
            this.callback.onTooManyRedirects();
        }
    }

    public interface RedirectCallback {
        void onConnecting(HttpURLConnection connection);
        void onFailure(IOException e);
        void onRedirect(String url, boolean permanent);
        void onResponse(HttpURLConnection connection, int responseCode, String responseMessage);
        void onTooManyRedirects();
    }
}
