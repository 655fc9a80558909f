package app.webview.action;

/**
 * Receives a selection-menu item together with the text selected on the page.
 */
public interface ActionItemClickListener {
    void onActionItemClick(ActionItem item, String selectedText);
}
