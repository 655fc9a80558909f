/*
 * Turns the fetch response JSON, an object with a "toggles" array, into FeatureToggle objects.
 * parseAll walks the array and keeps each entry that parse accepts. parse reads name and enabled,
 * plus an optional variant object holding a name, its own enabled flag and a payload value.
 */
package app.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class FeatureToggleParser {
    /**
     * Returns null for a null object or for a missing or empty name, which makes parseAll skip the
     * entry.
     */
    public static FeatureToggle parse(JSONObject json) {
        if (json == null) return null;
        String name = json.optString("name");
        if (name.isEmpty()) return null;

        FeatureToggle toggle = new FeatureToggle(name);
        toggle.setEnabled(json.optBoolean("enabled",false));

        JSONObject variantJson = json.optJSONObject("variant");
        if (variantJson == null) {
            return toggle;
        }
        JSONObject payloadJson = variantJson.optJSONObject("payload");
        if (payloadJson != null && payloadJson.has("value")) {
            toggle.setPayload(payloadJson.optString("value"));
        }
        String enabledVariant = variantJson.optString("name");
        // A missing variant enabled flag defaults to the inverse of the toggle's state, which
        // satisfies the check below. E.g. a toggle with enabled=true and variant {name:"disabled"}
        // gives variantFlags=false, so the variant stays null.
        boolean variantFlags = variantJson.optBoolean("enabled", !toggle.isEnabled());
        // 当 variant.name = disabled 时
        if ("disabled".equals(enabledVariant)
                && variantFlags == !toggle.isEnabled()) {
            // The payload was already set above, so a "disabled" variant still keeps its payload
            // value.
            return toggle;
        }
        toggle.setVariant(enabledVariant);
        return toggle;
    }

    public static List<FeatureToggle> parseAll(String toggleStr) {
        // Null or empty text, malformed JSON, or a missing or empty array each yield an immutable
        // empty list.
        if (toggleStr==null || toggleStr.isEmpty()) return Collections.emptyList();
        JSONArray toggles;
        try {
            JSONObject data = new JSONObject(toggleStr);
            toggles = data.optJSONArray("toggles");
        } catch (JSONException e) {
            Timber.d(e);
            toggles = null;
        }
        if (toggles==null || toggles.length() == 0) {
            return Collections.emptyList();
        }
        List<FeatureToggle> list = new ArrayList<>();
        int count = toggles.length();
        for (int i = 0; i < count; i++) {
            // Non-object entries come back as null here, and parse turns them into null so they
            // are dropped.
            JSONObject item = toggles.optJSONObject(i);
            FeatureToggle toggle = parse(item);
            if (toggle != null) {
                list.add(toggle);
            }
        }
        return list;
    }
}
