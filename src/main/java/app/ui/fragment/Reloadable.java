/*
 * Reload hook taking a boolean flag, named useExtras here.
 */
package app.ui.fragment;

public interface Reloadable {
    void reload(boolean useExtras);
}
