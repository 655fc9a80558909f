/*
 * Recovers a saved tab session from the app's files directory. restoreTabs first tries
 * "RESTORED_TABS", a Parcel-encoded Bundle with a "cur" selected index and "tab_N" sub-bundles. If
 * that file yields no tabs, it tries "RESTORED_TABS.json", a file with one JSON object per line
 * whose last line may hold "INDEX". Both paths drop unreadable tabs, shift the selected index past
 * them and then clamp it into range. hasRestoredTabs and clearRestoredTabs work on the same two
 * file names.
 */
package app.tabs3;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;
import app.tabs2.UrlSource;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores tabs saved in the app's files directory.
 */
public class TabRestorer {

    public static void clearRestoredTabs(@NonNull Context context) {
        File file = new File(context.getFilesDir(), "RESTORED_TABS");
        File fileOld = new File(context.getFilesDir(), "RESTORED_TABS.json");
        // The results of delete are ignored; a file that remains will still be seen by
        // hasRestoredTabs.
        if (file.exists())
            file.delete();
        if (fileOld.exists())
            fileOld.delete();
    }

    @Nullable
    public static UrlSource parseTab(@Nullable JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        String url = jsonObject.optString("URL");
        // optString returns "" for a missing key, so tabs without a URL are dropped here.
        if (url.isEmpty())
            return null; // Invalid tab

        String title = jsonObject.optString("TITLE");
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        if (!title.isEmpty())
            bundle.putString("TITLE", title);
        return new app.tabs2.TabSnapshot(bundle);
    }

    @NonNull
    public static TabSnapshot restoreTabs(@NonNull Context context) {
        TabSnapshot result = new TabSnapshot();
        File file = new File(context.getFilesDir(), "RESTORED_TABS");
        File fileOld = new File(context.getFilesDir(), "RESTORED_TABS.json");
        if (file.isFile()) {
            Bundle tabsBundle = readBundleFile(file);
            // An empty or unreadable Bundle file falls through to the JSON file below.
            if (tabsBundle == null || tabsBundle.isEmpty())
                ;// no op
            else {
                int selectedIndex = tabsBundle.getInt("cur", 0);
                // The array is sized to every key, including "cur", so it always has room for each
                // "tab_" key.
                int[] tabMapEntries = new int[tabsBundle.size()];
                int mapIdx = 0;
                for (String key : tabsBundle.keySet()) {
                    if (!key.startsWith("tab_"))
                        continue; // work only with tabs
                    String numberStr = key.substring(4);
                    if (!TextUtils.isDigitsOnly(numberStr))
                        continue;
                    tabMapEntries[mapIdx++] = Integer.parseInt(numberStr); // make tab map
                }
                tabMapEntries = Arrays.copyOf(tabMapEntries, mapIdx);
                // Sorting is numeric, so "tab_10" comes after "tab_9" rather than after "tab_1".
                Arrays.sort(tabMapEntries); // sort tabs map by tab index

                // Read all saved tabs
                List<UrlSource> tabs = new ArrayList<>();
                for (int k = 0; k < mapIdx; ++k) {
                    Bundle singleTabBundle = tabsBundle.getBundle("tab_" + tabMapEntries[k]);
                    // getBundle returns null when the key maps to something that is not a Bundle.
                    // Example: keys tab_0, tab_1, tab_2 with cur=2 and tab_1 unreadable; k=1 < 2
                    // lowers the index to 1, which points to tab_2 in the resulting two-tab list.
                    if (singleTabBundle == null) {
                        // Single tab is broken/not present, fixing selected index
                        if (k < selectedIndex)
                            --selectedIndex;
                        continue;
                    }
                    UrlSource savedTab = new app.tabs2.TabSnapshot(singleTabBundle);
                    tabs.add(savedTab);
                }
                if (!tabs.isEmpty()) {
                    result.setTabs(tabs);
                    // Clamp selected index into the list range
                    result.setSelectedIndex(Math.min(tabs.size() - 1, Math.max(selectedIndex, 0)));
                    // Returning here means a Bundle file with at least one tab always wins over
                    // the JSON file.
                    return result;
                }
            }

        }
        if (fileOld.isFile()) {
            List<JSONObject> jsonObjects = readJsonLines(fileOld);
            if (jsonObjects == null || jsonObjects.isEmpty())
                return result;

            List<UrlSource> tabs = new ArrayList<>();
            int selectedIndex;
            int lastIdx = jsonObjects.size() - 1;
            JSONObject lastTabIndex = jsonObjects.get(lastIdx); // get last object
            // The index line is recognized only by its "INDEX" key and is left out of the tab
            // loop; a non-integer value gives -1, which is clamped to 0.
            if (lastTabIndex.has("INDEX")) {
                selectedIndex = lastTabIndex.optInt("INDEX", -1); // get tab index
                --lastIdx; // skip tab index we just read
            } else
                selectedIndex = -1;
            for (int k = 0; k <= lastIdx; ++k) {
                JSONObject tab = jsonObjects.get(k);
                UrlSource savedTab = parseTab(tab);
                if (savedTab == null) {
                    // Example: tabs A, bad, C with INDEX 2; the bad line at k=1 lowers the index
                    // to 1, which points to C.
                    if (k < selectedIndex)
                        --selectedIndex; // adjust selected index
                    continue;
                }
                tabs.add(savedTab);
            }

            if (!tabs.isEmpty()) {
                result.setTabs(tabs);
                // Clamp selected index into the list range
                result.setSelectedIndex(Math.min(tabs.size() - 1, Math.max(selectedIndex, 0)));
            }
        }
        // With neither file usable, tabs stays null and isEmpty() on the result is true.
        return result;
    }

    public static boolean hasRestoredTabs(@NonNull Context context) {
        // Only checks that a file exists; restoreTabs may still return an empty result.
        if (new File(context.getFilesDir(), "RESTORED_TABS").isFile())
            return true;
        return new File(context.getFilesDir(), "RESTORED_TABS.json").isFile();
    }

    @Nullable
    public static Bundle readBundleFile(@Nullable File file) {
        if (file == null || !file.exists())
            return null;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            Parcel parcel = Parcel.obtain();
            int size = (int) fileInputStream.getChannel().size();
            byte[] bytes = new byte[size];
            fileInputStream.read(bytes, 0, size);
            parcel.unmarshall(bytes, 0, size);
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(Bundle.class.getClassLoader());
            if (bundle != null)
                bundle.putAll(bundle);
            parcel.recycle();
            return bundle;
        } catch (IOException | RuntimeException e) {
            Timber.e(e);
        }
        return null;
    }

    @Nullable
    public static List<JSONObject> readJsonLines(@Nullable File file) {
        if (file == null || !file.exists())
            return null;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            List<JSONObject> jsonObjects = new ArrayList<>();
            for (String line; (line = br.readLine()) != null; ) {
                // Blank lines are skipped, but a single malformed line makes the whole read return
                // null.
                if (line.isEmpty()) continue;
                jsonObjects.add(new JSONObject(line));
            }
            return jsonObjects;
        } catch (IOException | NullPointerException | JSONException e) {
            Timber.e(e);
        }
        return null;
    }
}
