package mark.via.service;

import android.net.Uri;
import android.os.Bundle;

import c.c.b.d_2;
import c.c.b.e_2;

import java.util.List;

/**
 * A Custom Tabs service that accepts warmup, sessions and may-launch hints but does nothing with
 * them. Posting messages and origin checks are refused, and extra commands return null.
 */
public class CustomTabsConnectionService extends d_2 {

    @Override
    public boolean e(e_2 session) {
        return true;
    }

    @Override
    public boolean l(e_2 session, int subId, Uri uri, Bundle extra) {
        return true;
    }

    @Override
    public int f(e_2 session, String url, Bundle extra) {
        // Returns -1 for every postMessage request.
        return -1;
    }

    @Override
    public boolean k(e_2 session, Bundle extra) {
        return false;
    }

    @Override
    public boolean h(e_2 session, Uri url) {
        return false;
    }

    @Override
    public boolean g(e_2 session, Uri url, int relationship, Bundle extra) {
        return false;
    }

    @Override
    public boolean m(long extra) {
        return true;
    }

    @Override
    public boolean d(e_2 session, Uri url, Bundle extra, List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override
    public Bundle b(String commandName, Bundle args) {
        return null;
    }

}
