/*
 * Holds one sync target (an id, a storage type, a flags word and the storage settings) and
 * converts it to and from JSON. Bit 0x1 of flags marks the target as enabled, bits 0x70 hold a
 * state value, and the other bits pass through untouched. Settings are written or read only for
 * type 1 with a WebDavConfig, and seed and salt are passed on to WebDavConfig to encrypt or
 * decrypt its credentials.
 */
package app.sync.storage;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SyncingConfig {
	
	public final String id;
	public final int type;
	public int flags;
	public StorageConfig storageConfig;
	
	public SyncingConfig(String id, int type, int flags, StorageConfig storageConfig) {
		this.id = id;
		this.type = type;
		this.flags = flags;
		this.storageConfig = storageConfig;
	}
	
	public SyncingConfig(SyncingConfig config) {
		// Copies id, type and flags but shares the same StorageConfig object with the source.
		this(config.getConfigId(), config.getType(), config.getFlags(), config.getStorageConfig());
	}

	public int getStateFlags() {
		return flags & 0x70;
	}

	public int getFlags() {
		return flags;
	}

	public String getConfigId() {
		return id;
	}

	public StorageConfig getStorageConfig() {
		return storageConfig;
	}

	public int getType() {
		return type;
	}

	public boolean isEnabled() {
		return (flags & 0x1) == 1;
	}
	
	public void setEnabled(boolean enabled) {
		if (enabled) flags |= 0x1;
		else flags &= ~0x1;
	}

	/**
	 * Only the state bits change: with flags 0x13, setStateFlags(0x25) clears 0x10 to give 0x03,
	 * then adds 0x20 to give 0x23.
	 */
	public void setStateFlags(int flags) {
		this.flags &= ~0x70;
		this.flags |= (flags & 0x70);
	}

	/**
	 * A JSONException is logged and the partly filled object is still returned; types other than 1
	 * get no config key.
	 */
	public JSONObject toJson(String seed, String salt) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("flags", this.flags);
			json.put("type", this.type);

			// type 1: WebDAV storage
			if (this.type == 1) {
				if (this.storageConfig instanceof WebDavConfig) {
					json.put("config", ((WebDavConfig) this.storageConfig).toJson(seed, salt));
				}
			}
		} catch (JSONException e) {
			Timber.e(e);
		}
		return json;
	}

	/**
	 * Returns null instead of throwing when id is missing or empty, type is not 1, or the config
	 * object is absent or empty; missing flags read as 0.
	 */
	public static SyncingConfig fromJson(JSONObject json, String seed, String salt) {
		if (json == null || json.length() == 0)
			return null;

		String id = json.optString("id");
		int type = json.optInt("type");
		StorageConfig storageConfig = null;

		// only WebDAV storage (type 1) is supported
		if (id.isEmpty() || type != 1)
			return null;

		JSONObject configJson = json.optJSONObject("config");
		if (configJson == null || configJson.length() == 0)
			return null;

		storageConfig = WebDavConfig.fromJson(configJson, seed, salt);
		int flags = json.optInt("flags");

		return new SyncingConfig(id, type, flags, storageConfig);
	}

	@Override
	public String toString() {
		return "SyncingConfig{" +
				"id='" + id + '\'' +
				", type=" + type +
				", flags=" + flags +
				", storageConfig=" + storageConfig +
				'}';
	}
}
