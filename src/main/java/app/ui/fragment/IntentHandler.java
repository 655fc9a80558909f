/*
 * Takes an Intent and returns a boolean result to the caller.
 */
package app.ui.fragment;

import android.content.Intent;

public interface IntentHandler {
    boolean handleIntent(Intent intent);
}
