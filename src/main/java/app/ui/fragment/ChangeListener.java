/*
 * Callback that receives a single boolean enabled state on change.
 */
package app.ui.fragment;

public interface ChangeListener {
    void onChanged(boolean enabled);
}
