/*
 * Injects the load-reporting bridge script into a JsEvaluator. It does nothing when the secret or
 * view is null or empty, or when no evaluator is given.
 */
package app.browser.url;

public final class MessageSender {
public static final MessageSender instance = new MessageSender();

public final void sendMessage(  JsEvaluator webView,   String secret,   String view) {
if ((secret == null || secret.length() == 0) || view == null || view.length() == 0) {
return;
}
if (webView == null) {
return;
}
// mask 2 leaves the callback argument at its default value
JsEvaluator.DefaultImpls.evaluateJavaScript$default(webView, BridgeScript.instance.buildBridgeScript(secret, view), null, 2, null);
}
}
