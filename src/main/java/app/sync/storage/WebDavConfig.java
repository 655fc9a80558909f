/*
 * Holds WebDAV connection settings and serializes them to JSON, encrypting the user name and
 * password through CryptoUtils with the given seed and salt. The constructor normalizes the URL,
 * so every instance has either a null URL or one ending in '/'.
 */
package app.sync.storage;

import app.util2.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDavConfig implements StorageConfig {

	public final String url;
	public final String user;
	public final String password;
	public final boolean digestAuth;
	public final String path;

	public WebDavConfig() {
		this(null, null, null, false, null);
	}

	public WebDavConfig(String url, String user, String password, boolean digestAuth, String path) {
		if (url == null || url.isEmpty()) {
			url = null;
		} else if (url.charAt(url.length() - 1) != '/') {
			url += '/';
		}

		this.url = url;
		this.user = user;
		this.password = password;
		this.digestAuth = digestAuth;
		this.path = path;
	}

	/**
	 * Missing string keys read as empty; only a non-empty user or password is decrypted, and an
	 * empty URL ends up null through the constructor.
	 */
	public static WebDavConfig fromJson(JSONObject json, String seed, String salt) {
		final String url = json.optString("url");
		String user = json.optString("user");
		String pass = json.optString("pass");
		String path = json.optString("path");
		boolean digestAuth = json.optBoolean("digestAuth", false);

		if (!user.isEmpty())
			user = CryptoUtils.decryptAesCbc(seed, salt, user);

		if (!pass.isEmpty())
			pass = CryptoUtils.decryptAesCbc(seed, salt, pass);

		return new WebDavConfig(url, user, pass, digestAuth, path);
	}

	@Override
	public boolean isEmpty() {
		// Counts as empty when any of URL, user or password is absent; path and digestAuth play no
		// part.
		return this.url == null || this.url.isEmpty()
				|| this.user == null || this.user.isEmpty()
				|| this.password == null || this.password.isEmpty();
	}

	public String getUrl() {
		return url;
	}

	public String getPassword() {
		return password;
	}

	public String getPath() {
		return path;
	}

	public String getUser() {
		return user;
	}

	public boolean isDigestAuth() {
		return digestAuth;
	}

	/**
	 * An empty URL, user or password is left out rather than written empty, and fromJson reads a
	 * missing key back as an empty string; digestAuth and path are always put.
	 */
	public JSONObject toJson(String seed, String salt) throws JSONException {
		JSONObject json = new JSONObject();
		if (url != null && !url.isEmpty())
			json.put("url", this.url);

		if (user != null && !user.isEmpty())
			json.put("user", CryptoUtils.encryptAesCbc(seed, salt, this.user));

		if (password != null && !password.isEmpty())
			json.put("pass", CryptoUtils.encryptAesCbc(seed, salt, this.password));

		json.put("digestAuth", digestAuth);
		json.put("path", path);

		return json;
	}

}
