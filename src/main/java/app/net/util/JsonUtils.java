/*
 * Converts between JSON text and Java string collections using org.json. JSON arrays and objects
 * are parsed into lists and maps of strings, and lists, sets and maps are serialized back with
 * null or empty entries skipped. Parse failures are logged as warnings and the collection built so
 * far is returned. The serializers return null instead of an empty JSON value.
 */
package app.net.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    public static final String TAG = "e";

    /**
     * Returns an empty list, never null, for null, empty or malformed input. Each element is
     * converted with optString, so [1,"a"] gives "1" and "a".
     */
    public static List<String> parseJsonArray(String jsonArrayString) {
        List<String> out = new ArrayList<>();

        if (jsonArrayString == null || jsonArrayString.isEmpty()) {
            return out;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            final int length = jsonArray.length();

            for (int i = 0; i < length; ++i) {
                out.add(jsonArray.optString(i));
            }
        } catch (Exception e) {
            AppLog.logWarningThrowable(TAG, e);
        }

        return out;
    }

    /**
     * Concatenates the two parsed lists, the first before the second. When either input is null or
     * empty, only the other is parsed, so two empty inputs give an empty list.
     */
    public static List<String> parseJsonArrays(String jsonArrayString1, String jsonArrayString2) {
        if (jsonArrayString1 == null || jsonArrayString1.isEmpty()) {
            return parseJsonArray(jsonArrayString2);
        }

        if (jsonArrayString2 == null || jsonArrayString2.isEmpty()) {
            return parseJsonArray(jsonArrayString1);
        }

        List<String> output = new ArrayList<>();

        output.addAll(parseJsonArray(jsonArrayString1));
        output.addAll(parseJsonArray(jsonArrayString2));

        return output;
    }

    /**
     * Unlike parseJsonArray, this returns null for null or empty input but an empty map for
     * malformed JSON. Values are converted with optString, so numbers and booleans become their
     * text form.
     */
    public static HashMap<String, String> parseJsonMap(String jsonMapString) {
        if (jsonMapString == null || jsonMapString.isEmpty()) {
            return null;
        }

        HashMap<String, String> out = new HashMap<>();

        try {
            JSONObject json = new JSONObject(jsonMapString);
            Iterator<String> keysIterator = json.keys();

            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                out.put(key, json.optString(key));
            }
        } catch (Exception e) {
            AppLog.logWarningThrowable(TAG, e);
        }

        return out;
    }

    /**
     * Null and empty strings are dropped, so ["a", "", null] serializes to ["a"]. If nothing
     * survives, null is returned rather than "[]".
     */
    public static String listToJsonArray(List<String> inputList) {
        if (inputList == null || inputList.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (String value : inputList) {
            if (value != null && !value.isEmpty()) {
                jsonArray.put(value);
            }
        }

        return jsonArray.length() == 0 ? null : jsonArray.toString();
    }

    public static String mapToJsonObject(Map<String, String> inputMap) {
        if (inputMap == null || inputMap.isEmpty()) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // An entry is left out when its key or its value is null or empty; a put failure is
            // logged and skips only that entry.
            if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                try {
                    jsonObject.put(key, value);
                } catch (Exception e) {
                    AppLog.logWarningThrowable(TAG, e);
                }
            }

        }

        return jsonObject.length() == 0 ? null : jsonObject.toString();
    }

    /**
     * Behaves like listToJsonArray, but the output order follows the set's iteration order.
     */
    public static String setToJsonArray(Set<String> inputList) {
        if (inputList == null || inputList.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (String value : inputList) {
            if (value != null && !value.isEmpty()) {
                jsonArray.put(value);
            }
        }

        return jsonArray.length() == 0 ? null : jsonArray.toString();
    }
}
