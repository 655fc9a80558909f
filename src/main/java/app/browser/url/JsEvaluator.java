/*
 * Declares a contract for evaluating JavaScript, reading the current URL and checking whether
 * scripts are enabled, plus a static helper that resolves a defaulted callback and then dispatches
 * to the implementation.
 */
package app.browser.url;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface JsEvaluator {

  String getUrl();
  void evaluateJavaScript(String script, Function2<? super String, ? super String, Unit> callback);
  boolean isJavaScriptEnabled();

  // Default-argument bridge: the callback defaults to null when bit 2 of the mask is set.
  static final class DefaultImpls {
    public static void evaluateJavaScript$default(
        JsEvaluator evaluator,
        String script,
        Function2<? super String, ? super String, Unit> callback,
        int mask,
        Object handler
    ) {
        // Any non-null handler aborts before evaluation runs.
        if (handler != null) {
            throw new UnsupportedOperationException(
                "Super calls with default arguments not supported in this target, function: evaluateJavaScript"
            );
        }
        // For example, mask 3 passes null, while mask 0 or 1 passes the given callback.
        evaluator.evaluateJavaScript(script, (mask & 0x2) != 0 ? null : callback);
    }
  }
}
