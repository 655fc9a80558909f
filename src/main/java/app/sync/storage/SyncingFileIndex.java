/*
 * Tracks the server's last modified time and the last sync time for one remote file name, both as
 * longs, and converts them to and from one JSON object. A value of 0 means unknown, and an entry
 * with either time at 0 produces no JSON.
 */
package app.sync.storage;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SyncingFileIndex {
	
	public final String fileName;
	public long remoteModified;
	public long lastSynced;

	public SyncingFileIndex(String fileName) {
		this.fileName = fileName;
	}

	public SyncingFileIndex(String fileName, long remoteModified, long lastSynced) {
		this.fileName = fileName;
		this.remoteModified = remoteModified;
		this.lastSynced = lastSynced;
	}

	/**
	 * Missing times read as 0 and a missing name as an empty string.
	 */
	public static SyncingFileIndex fromJson(JSONObject json) {
		return new SyncingFileIndex(json.optString("name"), json.optLong("modified", 0),
				json.optLong("synced", 0));
	}

	public String getFileName() {
		return fileName;
	}

	public long getLastSynced() {
		return lastSynced;
	}

	public long getRemoteModified() {
		return remoteModified;
	}

	/**
	 * Never goes below the stored remote time: with remoteModified 500, updateLastSynced(300) sets
	 * lastSynced to 500.
	 */
	public void updateLastSynced(long modified) {
		lastSynced = Math.max(remoteModified, modified);
	}

	public void setRemoteModified(long remoteModified) {
		this.remoteModified = remoteModified;
	}

	public JSONObject toJson() {
		// Returning null here lets callers skip entries that were never fully synced.
		if (remoteModified == 0 || lastSynced == 0)
			return null;

		JSONObject json = new JSONObject();
		try {
			json.put("name", this.fileName);
			json.put("modified", this.remoteModified);
			json.put("synced", this.lastSynced);
		} catch (JSONException e) {
			Timber.w(e);
		}
		return json;
	}

	@Override
	public String toString() {
		return "SyncingFileIndex{" +
				"fileName='" + fileName + '\'' +
				", remoteModified=" + remoteModified +
				", lastSynced=" + lastSynced +
				'}';
	}
}
