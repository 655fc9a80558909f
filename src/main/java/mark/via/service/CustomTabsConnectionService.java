/*
 * Answers Custom Tabs client calls with fixed values and keeps no state. Sessions, warm-up,
 * mayLaunchUrl and relationship validation all report success without further work, while
 * postMessage, visual updates, message channels and file transfers are declined and extraCommand
 * returns no bundle.
 */
package mark.via.service;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

public class CustomTabsConnectionService extends CustomTabsService {

    @Override
    public boolean newSession(CustomTabsSessionToken session) {
        return true;
    }

    @Override
    public boolean validateRelationship(CustomTabsSessionToken session, int subId, Uri uri, Bundle extra) {
        return true;
    }

    @Override
    public int postMessage(CustomTabsSessionToken session, String url, Bundle extra) {
        // -1 is CustomTabsService.RESULT_FAILURE_DISALLOWED, so clients learn that messaging is
        // not allowed.
        return -1;
    }

    @Override
    public boolean updateVisuals(CustomTabsSessionToken session, Bundle extra) {
        return false;
    }

    @Override
    public boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri url) {
        return false;
    }

    @Override
    public boolean receiveFile(CustomTabsSessionToken session, Uri url, int relationship, Bundle extra) {
        return false;
    }

    @Override
    public boolean warmup(long extra) {
        // Returning true reports the warm-up as accepted even though nothing is prepared here; the
        // same holds for mayLaunchUrl below.
        return true;
    }

    @Override
    public boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extra, List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override
    public Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

}
