/*
 * Forwards to the shared DragScript instance for its page script.
 */
package app.browser.url;

public final class DragScriptProvider {
public static final DragScriptProvider instance = new DragScriptProvider();

public final String getDragScript() {
return DragScript.instance.getDragScript();
}
}
