/*
 * Converts share entries to and from a Bundle. Only TextItem is supported, tagged with type 1
 * under a_type.
 */
package app.ui.cell;

import android.os.Bundle;

public class ShareBundles {

    public static Shareable fromBundle(Bundle bundle) {
        if (bundle != null) {
            if (!bundle.isEmpty()) {
                // A missing a_type key reads as 0, so such a bundle, like any type other than 1,
                // yields null.
                int type = bundle.getInt("a_type");
                if (1 == type) {
                    TextItem textItem = new TextItem();
                    // Keys are written by toBundle from getTitle, getUrl and getDetail; the
                    // setters here must keep that mapping for a round trip.
                    textItem.setTitle(bundle.getString("w_title"));
                    textItem.setUrl(bundle.getString("w_url"));
                    textItem.setDetail(bundle.getString("w_content"));
                    return textItem;
                }
            }
        }
        return null;
    }

    public static Bundle toBundle(Shareable item) {
        if (item == null) {
            return null;
        }
        // Stays null for any Shareable other than TextItem, so callers get null both for null
        // input and for unsupported types.
        Bundle bundle = null;
        if (item instanceof TextItem) {
            TextItem textItem = (TextItem) item;
            bundle = new Bundle();
            bundle.putInt("a_type", 1);
            bundle.putString("w_title", textItem.getTitle());
            bundle.putString("w_url", textItem.getUrl());
            bundle.putString("w_content", textItem.getDetail());
        }
        return bundle;
    }
}
