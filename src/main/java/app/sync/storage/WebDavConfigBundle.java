/*
 * Converts a WebDavConfig to and from an Android Bundle under fixed keys; missing keys read as
 * empty strings or false, and a null or empty Bundle, or a null config, gives null.
 */
package app.sync.storage;

import android.os.Bundle;

public class WebDavConfigBundle {

	public static WebDavConfig fromBundle(Bundle bundle) {
		if (bundle == null || bundle.isEmpty())
			return null;

		String url = bundle.getString("URL", "");
		String user = bundle.getString("USERNAME", "");
		String pass = bundle.getString("PASSWORD", "");
		boolean digestAuth = bundle.getBoolean("DIGEST_AUTH", false);
		String path = bundle.getString("PATH", "");

		// An empty URL from the Bundle becomes null through the WebDavConfig constructor.
		return new WebDavConfig(url, user, pass, digestAuth, path);
	}

	public static Bundle toBundle(WebDavConfig config) {
		if (config == null)
			return null;

		Bundle bundle = new Bundle();
		bundle.putString("URL", config.getUrl());
		bundle.putString("USERNAME", config.getUser());
		bundle.putString("PASSWORD", config.getPassword());
		bundle.putBoolean("DIGEST_AUTH", config.isDigestAuth());
		bundle.putString("PATH", config.getPath());
		return bundle;
	}
}
