package app.ui.settings;

import android.os.Bundle;

/**
 * Edits one custom search engine: its name and url template. Saved entries are stored as type 2
 * kv entries and the id is sent back under "engine_result".
 */
public class EngineEditFragment extends ConfigEditFragment {

	public EngineEditFragment() {
		// Set in the constructor, so both values are in place before any lifecycle callback of the
		// base class runs.
		entryType = 2;
		resultKey = "engine_result";
	}

	public static Bundle newArguments(int id) {
		return newArgs(id);
	}
}
