package app.browser.url;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * A [JsEvaluator] implementation that delegates evaluation to an existing [WebView].
 */
public final class WebViewEvaluator implements JsEvaluator {

  /**
   * Held weakly so this evaluator does not keep a destroyed WebView alive; every call must handle
   * a cleared reference.
   */
  public final WeakReference<WebView> webViewRef;

  public WebViewEvaluator(WebView webView) {
    Intrinsics.checkNotNullParameter(webView, "webView");
    this.webViewRef = new WeakReference<>(webView);
  }

  @Override
  public String getUrl() {
    WebView webView = webViewRef.get();
    return webView != null ? webView.getUrl() : null;
  }

  @Override
  public boolean isJavaScriptEnabled() {
    WebView webView = webViewRef.get();
    if (webView != null) {
      WebSettings settings = webView.getSettings();
      if (settings != null) {
        return settings.getJavaScriptEnabled();
      }
    }
    // Defaults to true when the WebView or its settings are unavailable.
    return true;
  }

  @Override
  public void evaluateJavaScript(String script, Function2<? super String, ? super String, Unit> callback) {
    WebView webView = webViewRef.get();
    // Failures are reported as (null, message); successes always pass a null error.
    if (webView == null) {
      if (callback != null) {
        callback.invoke(null, "WebView reference is null");
      }
      return;
    }

    if (script == null || script.length() == 0) {
      if (callback != null) {
        callback.invoke(null, "Script is empty");
      }
      return;
    }

    // Before KitKat there is no evaluateJavascript, so the script runs as a javascript: URL and
    // the callback is never invoked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      String normalized = StringsKt.startsWith(script, "javascript:", true) ? script : "javascript:" + script;
      webView.loadUrl(normalized);
      return;
    }

    if (callback == null) {
      webView.evaluateJavascript(script, null);
      return;
    }

    webView.evaluateJavascript(script, value -> deliverResult(callback, value));
  }

  // Strips the surrounding quotes of a string result and unescapes quotes and backslashes.
  public static void deliverResult(Function2<? super String, ? super String, Unit> callback, String value) {
    String normalized = value;
    // Every quoted result is unwrapped, so an empty string result "" arrives as empty text;
    // non-string results such as numbers, null or objects are delivered as given.
    if (normalized != null && normalized.length() >= 2 && normalized.charAt(0) == '"') {
      normalized = normalized.substring(1, normalized.length() - 1);
      // Escaped quotes are restored before backslashes so that a sequence of backslash and quote
      // is not collapsed twice.
      normalized = StringsKt.replace(normalized, "\\\"", "\"", false);
      normalized = StringsKt.replace(normalized, "\\\\", "\\", false);
      normalized = StringsKt.trim(normalized).toString();
    }
    callback.invoke(normalized, null);
  }
}
