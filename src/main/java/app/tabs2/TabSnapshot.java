/*
 * A UrlSource that carries a saved tab Bundle, reading its URL and TITLE keys. WebTab keeps such a
 * snapshot pending until activate.
 */
package app.tabs2;

import android.os.Bundle;

public class TabSnapshot implements UrlSource {
    public final String url;
    public final Bundle state;
    public final String title;

    public TabSnapshot(Bundle bundle) {
        this.state = bundle;
        this.url = bundle.getString("URL", null);
        this.title = bundle.getString("TITLE", null);
    }

    /**
     * Title stays null and the bundle has no LIST, so WebTab.restoreState falls back to opening
     * this URL.
     */
    public TabSnapshot(String url) {
        state = new Bundle();
        this.state.putString("URL", url);
        this.url = url;
        title = null;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public Bundle getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }
}
