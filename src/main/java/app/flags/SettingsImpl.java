/*
 * Keeps the app's settings as typed values in a persistent KeyValueStore, with a ClearableStore in
 * front that remembers each value once it has been read or written. The static ENTRIES table,
 * filled in definition order, gives each fixed key its value type, its default and its scope, and
 * that table drives the typed getters, resetToDefaults, toJson and fromJson. The named getters and
 * setters each map one interface method onto one store key through those typed helpers, and a few
 * derive a value from others or from a file. Keys built at run time, such as per-book times,
 * update times and custom values, sit outside the table and fall back to zero or null. A write
 * made straight to the persistent store must be followed by memory.clear(), as fromJson and
 * resetToDefaults do, or later reads keep returning the value remembered before it.
 */
package app.flags;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import app.homepage.style.BackgroundDesignInfo;
import app.homepage.style.BitmapCache;
import app.homepage.style.ButtonLayout;
import app.homepage.style.ColorScheme;
import app.homepage.style.LogoDesignInfo;
import app.server.endpoints.DefaultServerUrls;
import app.server.endpoints.GlobalServerUrls;
import app.server.endpoints.ServerUrls;
import app.util2.LabelFormatter;
import app.util2.SearchEngines;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * ReaderSettings kept in a KeyValueStore. Every setter writes through to the persistent store at
 * once, so save() has nothing left to do. The ClearableStore holds the values read so far, for the
 * life of the process; reload() drops them so the next reads come from the persistent store again.
 * Flag and design objects are stored as their packed int; id lists as comma separated text.
 */
public class SettingsImpl implements ReaderSettings {
    /**
     * Value types for Entry.type. toJson and fromJson switch on them: TYPE_INT, TYPE_LONG and
     * TYPE_BOOLEAN go through the store's own typed calls, and every other type goes through it as
     * text.
     */
    public static final int TYPE_INT = 0;
    public static final int TYPE_LONG = 1;
    public static final int TYPE_BOOLEAN = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_FLOAT = 4;
    /**
     * An int list held as comma separated text, written by putIds and read back by getIds; for
     * example {4, 9} is stored as "4,9".
     */
    public static final int TYPE_IDS = 5;

    /**
     * Written by toJson and read by fromJson.
     */
    public static final int EXPORT = 0;
    /**
     * Written by toJson only when full is true: values that name files on this device.
     */
    public static final int EXPORT_FULL = 1;
    /**
     * Never exported and left alone by resetToDefaults: keys, account and per-install values.
     */
    public static final int LOCAL = 2;

    /**
     * The web settings defaults, as WebSettingsUpgrade takes them.
     */
    public static final int DEFAULT_WEB_FLAGS = 96495261;

    /**
     * Every menu id, in the order the menu shows them until the user edits it.
     */
    public static final int[] DEFAULT_MENU_IDS = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            24, 25, 26, 23, 27, 28, 29, 30, 31, 32, 33, 40, 34, 35, 36, 37, 38, 39, 41};

    /**
     * Shared empty default for the id lists. getIds hands out a clone of any default, so callers
     * never receive this array itself and cannot change it.
     */
    public static final int[] NO_IDS = new int[0];

    /**
     * Keyed by store key. The LinkedHashMap keeps definition order, so toJson, resetToDefaults and
     * fromJson visit entries in the order of the define calls below. It must be declared above the
     * static block, as must DEFAULT_MENU_IDS and NO_IDS, because static initialisers run top to
     * bottom and define would otherwise meet a null map or store null defaults.
     */
    public static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    static {
        // Each default must be boxed as its type expects, because the getters cast it: Integer for
        // TYPE_INT, Long for TYPE_LONG (hence 0L, since a plain 0 boxes to Integer and fails the
        // cast), Boolean, a String or null for TYPE_STRING, Float for TYPE_FLOAT and int[] for
        // TYPE_IDS. Defining a key twice keeps the later Entry.
        define("night_mode", TYPE_BOOLEAN, false, EXPORT);
        define("homepage", TYPE_STRING, "about:home", EXPORT);
        // EXPORT_FULL entries are left out of toJson(false). fromJson still applies them like any
        // other entry, because it skips only LOCAL ones.
        define("download_folder", TYPE_STRING, Environment.DIRECTORY_DOWNLOADS, EXPORT_FULL);
        define("ai_backend", TYPE_STRING, null, EXPORT);
        define("ai_model", TYPE_STRING, null, EXPORT);
        // LOCAL entries are skipped by toJson, fromJson and resetToDefaults, so their stored
        // values outlive an import or a reset.
        define("password_key", TYPE_STRING, null, LOCAL);
        define("system_download_ids", TYPE_STRING, "", LOCAL);
        // The 0 here is used by the one-argument getInt and as the fromJson fallback. getOpacity
        // passes SearchEngines.getDefaultEngineId() as its default instead.
        define("search_engine", TYPE_INT, 0, EXPORT);
        define("search_url", TYPE_STRING, null, EXPORT);
        define("search_engine_order", TYPE_STRING, null, EXPORT);
        define("hidden_search_engines", TYPE_STRING, null, EXPORT);
        define("suggestion_sources", TYPE_INT, 0, EXPORT);
        define("user_agent", TYPE_INT, 0, EXPORT);
        define("user_agent_string", TYPE_STRING, null, EXPORT);
        define("desktop_user_agent", TYPE_INT, 0, EXPORT);
        define("desktop_user_agent_string", TYPE_STRING, null, EXPORT);
        define("user_agent_extra", TYPE_STRING, null, EXPORT);
        define("night_dim", TYPE_INT, 0, EXPORT);
        define("night_dark_pages", TYPE_BOOLEAN, false, EXPORT);
        define("reader_font_size", TYPE_INT, 17, EXPORT);
        define("reader_color", TYPE_INT, 0, EXPORT);
        define("reader_text", TYPE_STRING, null, EXPORT);
        define("toolbar_mode", TYPE_INT, 0, EXPORT);
        define("volume_key_action", TYPE_INT, 0, EXPORT);
        define("display_mode", TYPE_INT, 0, EXPORT);
        define("fullscreen_mode", TYPE_BOOLEAN, false, EXPORT);
        define("orientation", TYPE_INT, 1, EXPORT);
        define("download_app", TYPE_STRING, null, EXPORT);
        define("video_player", TYPE_STRING, null, EXPORT);
        define("app_language", TYPE_STRING, "", EXPORT);
        define("pending_changes", TYPE_INT, 0, LOCAL);
        define("font", TYPE_STRING, null, EXPORT_FULL);
        define("skin", TYPE_STRING, null, EXPORT_FULL);
        define("zoom_level", TYPE_INT, 0, EXPORT);
        define("account_tab", TYPE_INT, 0, EXPORT);
        define("account_logged_in", TYPE_BOOLEAN, false, LOCAL);
        define("account_name", TYPE_STRING, "", LOCAL);
        define("account_password", TYPE_STRING, "", LOCAL);
        define("account_server", TYPE_INT, 0, LOCAL);
        define("ssl_ignored_errors", TYPE_INT, 0, EXPORT);
        define("gesture_0", TYPE_INT, 0, EXPORT);
        define("gesture_1", TYPE_INT, 0, EXPORT);
        define("gesture_2", TYPE_INT, 0, EXPORT);
        define("gesture_3", TYPE_INT, 0, EXPORT);
        define("gesture_4", TYPE_INT, 0, EXPORT);
        define("gesture_5", TYPE_INT, 0, EXPORT);
        define("gesture_6", TYPE_INT, 0, EXPORT);
        define("gesture_option_1", TYPE_BOOLEAN, false, EXPORT);
        define("gesture_option_2", TYPE_BOOLEAN, false, EXPORT);
        define("gesture_option_4", TYPE_BOOLEAN, false, EXPORT);
        define("clear_data_flags", TYPE_INT, 0, EXPORT);
        define("auto_clear_flags", TYPE_INT, 0, EXPORT);
        define("adblock_option", TYPE_BOOLEAN, false, EXPORT);
        define("blocked_count", TYPE_INT, 0, LOCAL);
        define("blocked_since", TYPE_LONG, 0L, LOCAL);
        // With nothing stored, getIds returns a fresh clone of DEFAULT_MENU_IDS. Once putIds has
        // stored a list, even an empty one, this default is no longer used.
        define("menu_ids", TYPE_IDS, DEFAULT_MENU_IDS, EXPORT);
        define("menu_hidden_ids", TYPE_IDS, NO_IDS, EXPORT);
        define("menu_unchecked_ids", TYPE_IDS, NO_IDS, EXPORT);
        define("bookmark_sort", TYPE_INT, 0, EXPORT);
        define("bookmark_span", TYPE_INT, 0, EXPORT);
        define("text_zoom", TYPE_INT, 100, EXPORT);
        // TYPE_FLOAT is kept as the text of Float.toString, so 1.0f would be written as "1.0" and
        // parsed back by getFloat. The Float default is used only when the stored text is missing,
        // empty or unparsable.
        define("speech_rate", TYPE_FLOAT, 1.0f, EXPORT);
        define("logo_type", TYPE_INT, 0, EXPORT);
        define("logo_html", TYPE_STRING, null, EXPORT_FULL);
        define("homepage_background_color", TYPE_INT, -1, EXPORT);
        define("homepage_background_image", TYPE_STRING, null, EXPORT_FULL);
        define("homepage_css", TYPE_STRING, null, EXPORT);
        define("night_mode_option", TYPE_BOOLEAN, false, EXPORT);
        define("auto_flip", TYPE_BOOLEAN, false, EXPORT);
        define("hyphenation", TYPE_BOOLEAN, false, EXPORT);
        define("bookmarked", TYPE_BOOLEAN, false, EXPORT);
        define("continuous", TYPE_BOOLEAN, false, EXPORT);
        define("locked", TYPE_BOOLEAN, false, EXPORT);
        define("top_padding", TYPE_INT, 0, EXPORT);
        define("blur", TYPE_BOOLEAN, false, EXPORT);
        define("background_blur", TYPE_BOOLEAN, false, EXPORT);
        define("search_package", TYPE_STRING, null, EXPORT);
        define("agreement_state", TYPE_INT, 0, LOCAL);
        define("dictionary_name", TYPE_STRING, "*", EXPORT);
        define("two_page", TYPE_BOOLEAN, false, EXPORT);
        define("auto_scroll_speed", TYPE_INT, 0, EXPORT);
        define("background_color", TYPE_INT, 0, EXPORT);
        define("background_image_path", TYPE_STRING, null, EXPORT_FULL);
        define("backup_path", TYPE_STRING, null, EXPORT_FULL);
        define("bookmarks_json", TYPE_STRING, null, EXPORT);
        define("brightness", TYPE_INT, 0, EXPORT);
        define("center_tap_action", TYPE_INT, 0, EXPORT);
        define("column_count", TYPE_INT, 0, EXPORT);
        define("current_page", TYPE_INT, 0, EXPORT);
        define("custom_css", TYPE_STRING, null, EXPORT);
        define("date_format", TYPE_STRING, null, EXPORT);
        define("double_tap_action", TYPE_INT, 0, EXPORT);
        define("download_path", TYPE_STRING, null, EXPORT_FULL);
        define("encoding", TYPE_STRING, null, EXPORT);
        define("filter_text", TYPE_STRING, null, EXPORT);
        define("font_path", TYPE_STRING, null, EXPORT_FULL);
        define("footer_height", TYPE_INT, 0, EXPORT);
        define("header_height", TYPE_INT, 0, EXPORT);
        define("highlights_json", TYPE_STRING, null, EXPORT);
        define("hyphenation_language", TYPE_STRING, null, EXPORT);
        define("indent_size", TYPE_INT, 0, EXPORT);
        define("last_book_path", TYPE_STRING, null, EXPORT_FULL);
        define("last_book_title", TYPE_STRING, null, EXPORT_FULL);
        define("last_sync_time", TYPE_LONG, 0L, LOCAL);
        define("left_tap_action", TYPE_INT, 0, EXPORT);
        define("letter_spacing", TYPE_INT, 0, EXPORT);
        define("library_path", TYPE_STRING, null, EXPORT_FULL);
        define("line_spacing_level", TYPE_INT, 0, EXPORT);
        define("link_color", TYPE_INT, 0, EXPORT);
        define("long_press_action", TYPE_INT, 0, EXPORT);
        define("margin_level", TYPE_INT, 0, EXPORT);
        define("margin", TYPE_INT, 0, EXPORT);
        define("night_background_color", TYPE_INT, 0, EXPORT);
        define("night_text_color", TYPE_INT, 0, EXPORT);
        define("screen_orientation", TYPE_INT, 0, EXPORT);
        define("paddings", TYPE_IDS, NO_IDS, EXPORT);
        define("page_animation", TYPE_INT, 0, EXPORT);
        define("page_count", TYPE_INT, 0, EXPORT);
        define("paragraph_spacing", TYPE_INT, 0, EXPORT);
        define("recent_colors", TYPE_IDS, NO_IDS, EXPORT);
        define("recent_files", TYPE_STRING, null, EXPORT_FULL);
        define("right_tap_action", TYPE_INT, 0, EXPORT);
        define("screen_timeout", TYPE_INT, 0, EXPORT);
        define("scroll_mode", TYPE_INT, 0, EXPORT);
        define("search_history", TYPE_STRING, null, EXPORT_FULL);
        define("selection_color", TYPE_INT, 0, EXPORT);
        define("sort_field", TYPE_STRING, null, EXPORT);
        define("sort_order", TYPE_INT, 0, EXPORT);
        define("status_bar_mode", TYPE_INT, 0, EXPORT);
        define("style_name", TYPE_STRING, null, EXPORT);
        define("swipe_action", TYPE_INT, 0, EXPORT);
        define("sync_account", TYPE_STRING, null, LOCAL);
        define("tap_zone_layout", TYPE_INT, 0, EXPORT);
        define("text_color", TYPE_INT, 0, EXPORT);
        define("theme_index", TYPE_INT, 0, EXPORT);
        define("time_format", TYPE_STRING, null, EXPORT);
        define("translation_language", TYPE_STRING, null, EXPORT);
        define("tts_engine", TYPE_STRING, null, EXPORT);
        define("tts_voice", TYPE_STRING, null, EXPORT);
        define("view_mode", TYPE_STRING, null, EXPORT);
        define("word_spacing", TYPE_INT, 0, EXPORT);
        define("auto_brightness", TYPE_BOOLEAN, false, EXPORT);
        define("embedded_fonts", TYPE_BOOLEAN, false, EXPORT);
        // Defaults to true, so a fresh install reads true until setFirstLaunch stores otherwise.
        // Being LOCAL, it is not changed by resetToDefaults or fromJson.
        define("first_launch", TYPE_BOOLEAN, true, LOCAL);
        define("hyphenation_enabled", TYPE_BOOLEAN, false, EXPORT);
        define("keep_screen_on", TYPE_BOOLEAN, false, EXPORT);
        define("original_styles", TYPE_BOOLEAN, false, EXPORT);
        define("show_battery", TYPE_BOOLEAN, false, EXPORT);
        define("show_page_number", TYPE_BOOLEAN, false, EXPORT);
        define("show_status_bar", TYPE_BOOLEAN, false, EXPORT);
        define("sync_enabled", TYPE_BOOLEAN, false, LOCAL);
        define("tts_enabled", TYPE_BOOLEAN, false, EXPORT);
        define("volume_key_paging", TYPE_BOOLEAN, false, EXPORT);
        // Packed flag ints are stored whole. Each flag getter wraps the stored int in a new flag
        // object, and only the matching setter writes one back.
        define("web_flags", TYPE_INT, DEFAULT_WEB_FLAGS, EXPORT);
        define("view_flags", TYPE_INT, ViewFlags.DEFAULT_FLAGS, EXPORT);
        define("lock_flags", TYPE_INT, 0, EXPORT);
        define("toggle_flags", TYPE_INT, 0, EXPORT);
        // Design objects are stored as the int their getValue returns and rebuilt from that int by
        // the matching getter. These defaults apply until a setter stores another int.
        define("favinfo", TYPE_INT, 0x19002E, EXPORT);
        define("logoinfo2", TYPE_INT, 0x0B8CA400, EXPORT);
        define("searchinfo", TYPE_INT, 0x260064, EXPORT);
        define("custominfo", TYPE_INT, 0, EXPORT);
        define("background_info", TYPE_INT, 0, EXPORT);
        // Zero stands for "not yet recorded": getInstallTime stores the current time the first
        // time it reads 0.
        define("install_time", TYPE_LONG, 0L, LOCAL);
        // A LOCAL string read through getGenerated, so the null default makes the first
        // getLanguage call create and store a random value. The same holds for sync_seed and
        // sync_salt below.
        define("language", TYPE_STRING, null, LOCAL);
        define("sync_seed", TYPE_STRING, null, LOCAL);
        define("sync_salt", TYPE_STRING, null, LOCAL);
        define("auto_clear_time", TYPE_LONG, 0L, LOCAL);
    }

    /**
     * The persistent store. Every setter writes here first, and toJson checks this store, not
     * memory, to find which keys were ever set.
     */
    public final KeyValueStore prefs;
    /**
     * Remembers values read or written in this process. A key found here is returned without
     * touching prefs, so it has to be cleared after any write that goes only to prefs.
     */
    public final ClearableStore memory;
    /**
     * The path the cached typeface was loaded from. getTypeface reloads only when getFontPath
     * differs from this text, and reload() resets it.
     */
    public String typefacePath;
    /**
     * Null when the file at typefacePath was missing or failed to load. It then stays null for
     * that path until the path changes or reload runs.
     */
    public Typeface typeface;

    /**
     * Nothing is read here; each key is read from the stores lazily, by the first getter that asks
     * for it.
     */
    public SettingsImpl(KeyValueStore prefs, ClearableStore memory) {
        this.prefs = prefs;
        this.memory = memory;
    }

    /**
     * Describes one fixed setting: its store key, a TYPE_ value, the default the getters fall back
     * to, and its scope (EXPORT, EXPORT_FULL or LOCAL). All four fields are final.
     */
    public static final class Entry {
        public final String key;
        public final int type;
        public final Object defaultValue;
        public final int scope;

        public Entry(String key, int type, Object defaultValue, int scope) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
            this.scope = scope;
        }
    }

    /**
     * A second call with the same key replaces the earlier Entry but keeps that key's first
     * position in the map's iteration order.
     */
    public static void define(String key, int type, Object defaultValue, int scope) {
        ENTRIES.put(key, new Entry(key, type, defaultValue, scope));
    }

    // ===== typed access; reads fill the memory store, writes go to both stores =====

    public final int getInt(String key) {
        // Unboxes the table default, so the key must be in ENTRIES with an Integer default; a key
        // missing from the table throws NullPointerException. Keys built at run time use
        // getKeyedLong or readString instead.
        return getInt(key, (Integer) ENTRIES.get(key).defaultValue);
    }

    public final int getInt(String key, int defaultValue) {
        // Only a miss reaches prefs. The value read there, default included, is then remembered,
        // so later calls return it even when they pass a different defaultValue.
        if (memory.contains(key)) {
            return memory.getInt(key, defaultValue);
        }
        int value = prefs.getInt(key, defaultValue);
        memory.putInt(key, value);
        return value;
    }

    public final void putInt(String key, int value) {
        // Writes prefs first and memory second, so the remembered value matches what this object
        // last persisted.
        prefs.putInt2(key, value);
        memory.putInt(key, value);
    }

    public final long getLong(String key) {
        // There is no overload that takes a default, so the key needs a Long default in ENTRIES.
        // The keyed per-book and update values therefore go through getKeyedLong.
        long defaultValue = (Long) ENTRIES.get(key).defaultValue;
        if (memory.contains(key)) {
            return memory.getLong(key, defaultValue);
        }
        long value = prefs.getLong(key, defaultValue);
        memory.putLong(key, value);
        return value;
    }

    public final void putLong(String key, long value) {
        prefs.putLong2(key, value);
        memory.putLong(key, value);
    }

    public final boolean getBoolean(String key) {
        // Same read path as getInt, with a Boolean default taken from the table.
        boolean defaultValue = (Boolean) ENTRIES.get(key).defaultValue;
        if (memory.contains(key)) {
            return memory.getBoolean(key, defaultValue);
        }
        boolean value = prefs.getBoolean(key, defaultValue);
        memory.putBoolean(key, value);
        return value;
    }

    public final void putBoolean(String key, boolean value) {
        prefs.putBoolean2(key, value);
        memory.putBoolean(key, value);
    }

    public final String getString(String key) {
        return readString(key, (String) ENTRIES.get(key).defaultValue);
    }

    /**
     * The string counterpart of getInt(key, default). Any value read from prefs, the default
     * included, is passed to memory before it is returned.
     */
    public final String readString(String key, String defaultValue) {
        if (memory.contains(key)) {
            return memory.getString(key, defaultValue);
        }
        String value = prefs.getString(key, defaultValue);
        memory.putString(key, value);
        return value;
    }

    /**
     * A null value removes the key, so the default is read back.
     */
    public final void putString(String key, String value) {
        writeString(key, value, (String) ENTRIES.get(key).defaultValue);
    }

    public final void writeString(String key, String value, String defaultValue) {
        // prefs receives the value as given, null included. memory receives defaultValue in place
        // of null, so the next read in this process returns what a fresh read of the removed key
        // would. Example: putString("homepage", null) removes the key and remembers "about:home".
        prefs.putString2(key, value);
        memory.putString(key, value == null ? defaultValue : value);
    }

    public final float getFloat(String key) {
        // Floats go through the string path. Missing, empty or unparsable text gives the table
        // default; for example, stored text "fast" logs a warning, and getLineSpacing returns
        // 1.0f.
        float defaultValue = (Float) ENTRIES.get(key).defaultValue;
        String text = readString(key, null);
        if (text == null || text.isEmpty()) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            Timber.w(e);
            return defaultValue;
        }
    }

    public final void putFloat(String key, float value) {
        // The null default is never used, because Float.toString never returns null; 1.25f is
        // stored as "1.25".
        writeString(key, Float.toString(value), null);
    }

    /**
     * A missing list gives a copy of the default; a stored empty text gives an empty list.
     */
    public final int[] getIds(String key) {
        // Reads with a null default so that a missing list (null) can be told apart from a stored
        // empty one ("").
        String text = readString(key, null);
        if (text == null) {
            // Cloned so that a caller changing the returned array cannot alter DEFAULT_MENU_IDS or
            // NO_IDS.
            return ((int[]) ENTRIES.get(key).defaultValue).clone();
        }
        if (text.isEmpty()) {
            return new int[0];
        }
        // Parts that do not parse are logged and dropped, and the rest keep their order. For "3,
        // x,7", the parts are "3", " x" and "7", count ends at 2, and the result is {3, 7}.
        // String.split also drops trailing empty parts, so "1,2," reads as {1, 2}.
        String[] parts = text.split(",");
        int[] ids = new int[parts.length];
        int count = 0;
        for (String part : parts) {
            try {
                ids[count] = Integer.parseInt(part.trim());
                count++;
            } catch (NumberFormatException e) {
                Timber.w(e);
            }
        }
        // Every part parsed, so the full array is returned without copying.
        if (count == ids.length) {
            return ids;
        }
        // Some parts failed, so only the first count slots hold parsed ids; copy just those.
        int[] valid = new int[count];
        System.arraycopy(ids, 0, valid, 0, count);
        return valid;
    }

    /**
     * A null list removes the key, so the default is read back.
     */
    public final void putIds(String key, int[] ids) {
        if (ids == null) {
            // Null removes the key, and getIds then falls back to a clone of the table default.
            writeString(key, null, null);
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // A comma goes only between ids, so {} becomes "", which getIds reads back as an empty
            // array, not the default.
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(id);
        }
        writeString(key, text.toString(), null);
    }

    /**
     * Returns the stored text, making and storing a random one the first time.
     */
    public final String getGenerated(String key) {
        // The key needs a TYPE_STRING Entry, because getString looks up its default. Empty text
        // counts as unset too, so a stored "" makes the next call generate and store a new value.
        // A UUID's 36 characters minus its four hyphens leave 32 hex digits.
        String value = getString(key);
        if (value == null || value.isEmpty()) {
            value = UUID.randomUUID().toString().replace("-", "");
            putString(key, value);
        }
        return value;
    }

    // ===== values =====

    /**
     * Night mode.
     */
    @Override
    public boolean isAnimating() {
        return getBoolean("night_mode");
    }

    @Override
    public void setAnimating(boolean value) {
        // updateDisplayMode stores its night mode choice through this setter, and resolveDarkMode
        // reads it back through isAnimating.
        putBoolean("night_mode", value);
    }

    /**
     * Homepage url.
     */
    @Override
    public String getCoverPath() {
        return getString("homepage");
    }

    @Override
    public void setCoverPath(String value) {
        // Storing null removes the homepage, so getCoverPath returns "about:home" and
        // getLineLength returns 0.
        putString("homepage", value);
    }

    /**
     * Download folder: a path or a content:// tree uri.
     */
    @Override
    public String getCurrentPath() {
        return getString("download_folder");
    }

    @Override
    public void setCurrentPath(String value) {
        putString("download_folder", value);
    }

    /**
     * Chosen AI backend.
     */
    @Override
    public String getOutputPath() {
        return getString("ai_backend");
    }

    @Override
    public void setOutputPath(String value) {
        putString("ai_backend", value);
    }

    /**
     * Chosen AI model.
     */
    @Override
    public String getPath() {
        return getString("ai_model");
    }

    @Override
    public void setPath(String value) {
        putString("ai_model", value);
    }

    /**
     * Password key, wrapped by the key store, in base64.
     */
    @Override
    public String getLastSearch() {
        return getString("password_key");
    }

    @Override
    public void setLastSearch(String value) {
        putString("password_key", value);
    }

    /**
     * Ids of downloads handed to the system download manager, comma separated.
     */
    @Override
    public String getDisplayText() {
        return getString("system_download_ids");
    }

    @Override
    public void setDisplayText(String value) {
        putString("system_download_ids", value);
    }

    /**
     * Search engine id.
     */
    @Override
    public int getOpacity() {
        // Passes the engine default rather than the table's 0, so with nothing stored the id comes
        // from SearchEngines.getDefaultEngineId(), and that value is then remembered like a stored
        // one. getTopPadding derives a suggestion source from this id.
        return getInt("search_engine", SearchEngines.getDefaultEngineId());
    }

    @Override
    public void setOpacity(int value) {
        putInt("search_engine", value);
    }

    /**
     * Url template of the search engine.
     */
    @Override
    public String getFontFamilyName() {
        return getString("search_url");
    }

    @Override
    public void setFontFamilyName(String value) {
        putString("search_url", value);
    }

    /**
     * Search engine ids in display order, comma separated.
     */
    @Override
    public String getInputText() {
        return getString("search_engine_order");
    }

    @Override
    public void setInputText(String value) {
        putString("search_engine_order", value);
    }

    /**
     * Hidden search engine ids, comma separated.
     */
    @Override
    public String getThemeName() {
        return getString("hidden_search_engines");
    }

    @Override
    public void setThemeName(String value) {
        putString("hidden_search_engines", value);
    }

    /**
     * Suggestion sources, one bit each.
     */
    @Override
    public int getMaxLines() {
        return getInt("suggestion_sources");
    }

    @Override
    public void setMaxLines(int value) {
        putInt("suggestion_sources", value);
    }

    /**
     * User agent id.
     */
    @Override
    public int getSpacing() {
        return getInt("user_agent");
    }

    @Override
    public void setSpacing(int value) {
        putInt("user_agent", value);
    }

    /**
     * User agent string of a built-in user agent.
     */
    @Override
    public String getSuffix() {
        return getString("user_agent_string");
    }

    @Override
    public void setSuffix(String value) {
        putString("user_agent_string", value);
    }

    /**
     * Desktop user agent id.
     */
    @Override
    public int getRightPadding() {
        return getInt("desktop_user_agent");
    }

    @Override
    public void setRightPadding(int value) {
        putInt("desktop_user_agent", value);
    }

    /**
     * User agent string of a built-in desktop user agent.
     */
    @Override
    public String getHintText() {
        return getString("desktop_user_agent_string");
    }

    @Override
    public void setHintText(String value) {
        putString("desktop_user_agent_string", value);
    }

    @Override
    public String getBackgroundImage() {
        return getString("user_agent_extra");
    }

    @Override
    public void setBackgroundImage(String value) {
        putString("user_agent_extra", value);
    }

    /**
     * Night mode dimming, 0 to 154.
     */
    @Override
    public int getFontSize() {
        return getInt("night_dim");
    }

    @Override
    public void setFontSize(int value) {
        putInt("night_dim", value);
    }

    @Override
    public boolean isFullscreen() {
        return getBoolean("night_dark_pages");
    }

    @Override
    public void setFullscreen(boolean value) {
        putBoolean("night_dark_pages", value);
    }

    /**
     * Reader font size in px.
     */
    @Override
    public int getSelectionStart() {
        return getInt("reader_font_size");
    }

    @Override
    public void setSelectionStart(int value) {
        putInt("reader_font_size", value);
    }

    /**
     * Reader colour index.
     */
    @Override
    public int getTextAlignment() {
        return getInt("reader_color");
    }

    @Override
    public void setTextAlignment(int value) {
        putInt("reader_color", value);
    }

    @Override
    public String getEditorText() {
        return getString("reader_text");
    }

    @Override
    public void setEditorText(String value) {
        putString("reader_text", value);
    }

    @Override
    public int getHistoryLength() {
        return getInt("toolbar_mode");
    }

    @Override
    public void setHistoryLength(int value) {
        putInt("toolbar_mode", value);
    }

    @Override
    public int getVolumeKeyAction() {
        return getInt("volume_key_action");
    }

    @Override
    public void setVolumeKeyAction(int value) {
        putInt("volume_key_action", value);
    }

    @Override
    public int getMaximumHeight() {
        return getInt("display_mode");
    }

    @Override
    public void setMaximumHeight(int value) {
        putInt("display_mode", value);
    }

    @Override
    public boolean isFullscreenMode() {
        return getBoolean("fullscreen_mode");
    }

    @Override
    public void setFullscreenMode(boolean value) {
        putBoolean("fullscreen_mode", value);
    }

    /**
     * Screen orientation choice plus one; 1 lets the user setting decide.
     */
    @Override
    public int getColumnWidth() {
        return getInt("orientation");
    }

    @Override
    public void setColumnWidth(int value) {
        putInt("orientation", value);
    }

    /**
     * Download app target.
     */
    @Override
    public String getTooltip() {
        return getString("download_app");
    }

    @Override
    public void setTooltip(String value) {
        putString("download_app", value);
    }

    /**
     * Package of the video player.
     */
    @Override
    public String getNotes() {
        return getString("video_player");
    }

    @Override
    public void setNotes(String value) {
        putString("video_player", value);
    }

    /**
     * App language tag; empty follows the system.
     */
    @Override
    public String getSortKey() {
        return getString("app_language");
    }

    @Override
    public void setSortKey(String value) {
        putString("app_language", value);
    }

    /**
     * Change flags (OptionFlags) kept over a restart.
     */
    @Override
    public int getPageTurnSpeed() {
        return getInt("pending_changes");
    }

    @Override
    public void setPageTurnSpeed(int value) {
        putInt("pending_changes", value);
    }

    /**
     * Key of the chosen font.
     */
    @Override
    public String getSource() {
        return getString("font");
    }

    @Override
    public void setSource(String value) {
        putString("font", value);
    }

    /**
     * Name of the chosen skin.
     */
    @Override
    public String getStatusText() {
        return getString("skin");
    }

    @Override
    public void setStatusText(String value) {
        putString("skin", value);
    }

    @Override
    public int getZoomLevel() {
        return getInt("zoom_level");
    }

    @Override
    public void setZoomLevel(int value) {
        putInt("zoom_level", value);
    }

    @Override
    public int getMinimumWidth() {
        return getInt("account_tab");
    }

    @Override
    public void setMinimumWidth(int value) {
        putInt("account_tab", value);
    }

    /**
     * Whether the account is logged in.
     */
    @Override
    public boolean isDoubleTap() {
        return getBoolean("account_logged_in");
    }

    @Override
    public void setDoubleTap(boolean value) {
        putBoolean("account_logged_in", value);
    }

    /**
     * Account name.
     */
    @Override
    public String getAuthor() {
        return getString("account_name");
    }

    @Override
    public void setAuthor(String value) {
        putString("account_name", value);
    }

    /**
     * Account password, as the md5 hex the server takes.
     */
    @Override
    public String getCoverUrl() {
        return getString("account_password");
    }

    @Override
    public void setCoverUrl(String value) {
        // account_password is LOCAL, so it is never written by toJson, whatever the full flag.
        putString("account_password", value);
    }

    /**
     * Server choice: 0 default, 1 global.
     */
    @Override
    public int getViewportHeight() {
        return getInt("account_server");
    }

    @Override
    public void setViewportHeight(int value) {
        // getServerUrls reads this value back through getViewportHeight to pick its server set.
        putInt("account_server", value);
    }

    /**
     * SSL errors to pass over, one bit each.
     */
    @Override
    public int getFontHeight() {
        return getInt("ssl_ignored_errors");
    }

    @Override
    public void setFontHeight(int value) {
        putInt("ssl_ignored_errors", value);
    }

    /**
     * Gesture actions 0 to 6.
     */
    @Override
    public int getCharCount() {
        return getInt("gesture_0");
    }

    @Override
    public void setCharCount(int value) {
        putInt("gesture_0", value);
    }

    @Override
    public int getScrollOffset() {
        return getInt("gesture_1");
    }

    @Override
    public void setScrollOffset(int value) {
        putInt("gesture_1", value);
    }

    @Override
    public int getFontWeight() {
        return getInt("gesture_2");
    }

    @Override
    public void setFontWeight(int value) {
        putInt("gesture_2", value);
    }

    @Override
    public int getBatteryLevel() {
        return getInt("gesture_3");
    }

    @Override
    public void setBatteryLevel(int value) {
        putInt("gesture_3", value);
    }

    @Override
    public int getReadCount() {
        return getInt("gesture_4");
    }

    @Override
    public void setReadCount(int value) {
        putInt("gesture_4", value);
    }

    @Override
    public int getMaximumWidth() {
        return getInt("gesture_5");
    }

    @Override
    public void setMaximumWidth(int value) {
        putInt("gesture_5", value);
    }

    @Override
    public int getPageHeight() {
        return getInt("gesture_6");
    }

    @Override
    public void setPageHeight(int value) {
        putInt("gesture_6", value);
    }

    @Override
    public boolean isShowPageNumbers() {
        return getBoolean("gesture_option_1");
    }

    @Override
    public void setShowPageNumbers(boolean value) {
        putBoolean("gesture_option_1", value);
    }

    @Override
    public boolean isTapToTurn() {
        return getBoolean("gesture_option_2");
    }

    @Override
    public void setTapToTurn(boolean value) {
        putBoolean("gesture_option_2", value);
    }

    @Override
    public boolean isRtl() {
        return getBoolean("gesture_option_4");
    }

    @Override
    public void setRtl(boolean value) {
        putBoolean("gesture_option_4", value);
    }

    /**
     * Data kinds last chosen for clearing, one bit each.
     */
    @Override
    public int getBottomPadding() {
        return getInt("clear_data_flags");
    }

    @Override
    public void setBottomPadding(int value) {
        putInt("clear_data_flags", value);
    }

    /**
     * Data kinds cleared automatically, one bit each.
     */
    @Override
    public int getDensity() {
        return getInt("auto_clear_flags");
    }

    @Override
    public void setDensity(int value) {
        putInt("auto_clear_flags", value);
    }

    @Override
    public boolean isSystemFont() {
        return getBoolean("adblock_option");
    }

    @Override
    public void setSystemFont(boolean value) {
        putBoolean("adblock_option", value);
    }

    @Override
    public int getFilterRuleCount() {
        // blocked_count and blocked_since are LOCAL, so they survive resetToDefaults and are never
        // exported.
        return getInt("blocked_count");
    }

    @Override
    public void setFilterRuleCount(int value) {
        putInt("blocked_count", value);
    }

    @Override
    public long getFilterLoadTime() {
        return getLong("blocked_since");
    }

    @Override
    public void setFilterLoadTime(long value) {
        putLong("blocked_since", value);
    }

    /**
     * Menu ids shown, in order.
     */
    @Override
    public int[] getMargins() {
        // Returns a fresh array on each call, so changing it has no effect until it is passed to
        // setMargins.
        return getIds("menu_ids");
    }

    @Override
    public void setMargins(int[] value) {
        // Null removes the stored list, so DEFAULT_MENU_IDS comes back. An empty array stores "",
        // which reads back as an empty list.
        putIds("menu_ids", value);
    }

    /**
     * Menu ids hidden, in order.
     */
    @Override
    public int[] getPadding() {
        return getIds("menu_hidden_ids");
    }

    @Override
    public void setPadding(int[] value) {
        putIds("menu_hidden_ids", value);
    }

    @Override
    public int[] getColorPalette() {
        return getIds("menu_unchecked_ids");
    }

    @Override
    public void setColorPalette(int[] value) {
        putIds("menu_unchecked_ids", value);
    }

    /**
     * Bookmark sort mode.
     */
    @Override
    public int getSortMode() {
        return getInt("bookmark_sort");
    }

    @Override
    public void setSortMode(int value) {
        putInt("bookmark_sort", value);
    }

    @Override
    public int getPageTurnStyle() {
        return getInt("bookmark_span");
    }

    @Override
    public void setPageTurnStyle(int value) {
        putInt("bookmark_span", value);
    }

    /**
     * Text zoom in percent.
     */
    @Override
    public int getSelectionEnd() {
        return getInt("text_zoom");
    }

    @Override
    public void setSelectionEnd(int value) {
        putInt("text_zoom", value);
    }

    /**
     * Read-aloud speed.
     */
    @Override
    public float getLineSpacing() {
        // speech_rate is the one TYPE_FLOAT entry, so it is the only value here read through
        // getFloat.
        return getFloat("speech_rate");
    }

    @Override
    public void setLineSpacing(float value) {
        putFloat("speech_rate", value);
    }

    /**
     * Logo type: 0 none, 1 image, 2 text, 3 html, 4 blank.
     */
    @Override
    public int getHighlightColor() {
        return getInt("logo_type");
    }

    @Override
    public void setHighlightColor(int value) {
        putInt("logo_type", value);
    }

    /**
     * Logo markup.
     */
    @Override
    public String getAuthorName() {
        return getString("logo_html");
    }

    @Override
    public void setAuthorName(String value) {
        putString("logo_html", value);
    }

    /**
     * Homepage background colour; -1 for none.
     */
    @Override
    public int getHomepageBackgroundColor() {
        return getInt("homepage_background_color");
    }

    @Override
    public void setHomepageBackgroundColor(int value) {
        putInt("homepage_background_color", value);
    }

    /**
     * Homepage background image path.
     */
    @Override
    public String getProfileName() {
        return getString("homepage_background_image");
    }

    @Override
    public void setProfileName(String value) {
        putString("homepage_background_image", value);
    }

    /**
     * Extra homepage style sheet.
     */
    @Override
    public String getAppName() {
        return getString("homepage_css");
    }

    @Override
    public void setAppName(String value) {
        putString("homepage_css", value);
    }

    @Override
    public boolean isNightMode() {
        return getBoolean("night_mode_option");
    }

    @Override
    public void setNightMode(boolean value) {
        putBoolean("night_mode_option", value);
    }

    @Override
    public boolean isAutoFlip() {
        return getBoolean("auto_flip");
    }

    @Override
    public void setAutoFlip(boolean value) {
        putBoolean("auto_flip", value);
    }

    @Override
    public boolean isHyphenation() {
        return getBoolean("hyphenation");
    }

    @Override
    public void setHyphenation(boolean value) {
        putBoolean("hyphenation", value);
    }

    @Override
    public boolean isBookmarked() {
        return getBoolean("bookmarked");
    }

    @Override
    public void setBookmarked(boolean value) {
        putBoolean("bookmarked", value);
    }

    @Override
    public boolean isContinuous() {
        return getBoolean("continuous");
    }

    @Override
    public void setContinuous(boolean value) {
        putBoolean("continuous", value);
    }

    @Override
    public boolean isLocked() {
        return getBoolean("locked");
    }

    @Override
    public void setLocked(boolean value) {
        putBoolean("locked", value);
    }

    /**
     * Remote suggestion source (SuggestionService: 1 Google, 2 Baidu, 3 Bing, 4 360): the one set,
     * else the one of the chosen search engine's maker (none for the others).
     */
    @Override
    public int getTopPadding() {
        // Any nonzero stored source wins, and 0 means derive one from the search engine. Example:
        // with top_padding unset and search engine -5, the result is 4; engine -4, or any id of
        // zero or above, gives 0.
        int mode = getInt("top_padding");
        if (mode != 0) {
            return mode;
        }
        switch (getOpacity()) {
            case -1: return 1;
            case -2: return 2;
            case -3: return 3;
            case -5: return 4;
            default: return 0;
        }
    }

    @Override
    public void setTopPadding(int value) {
        // Storing 0 returns getTopPadding to the value derived from the search engine.
        putInt("top_padding", value);
    }

    @Override
    public boolean isBlurEnabled() {
        return getBoolean("blur");
    }

    @Override
    public void setBlurEnabled(boolean value) {
        putBoolean("blur", value);
    }

    @Override
    public boolean isBackgroundBlurEnabled() {
        return getBoolean("background_blur");
    }

    @Override
    public void setBackgroundBlurEnabled(boolean value) {
        putBoolean("background_blur", value);
    }

    @Override
    public String getSearchPackage() {
        return getString("search_package");
    }

    @Override
    public void setSearchPackage(String value) {
        putString("search_package", value);
    }

    @Override
    public int getAgreementState() {
        return getInt("agreement_state");
    }

    @Override
    public void setAgreementState(int value) {
        putInt("agreement_state", value);
    }

    @Override
    public String getDictionaryName() {
        return getString("dictionary_name");
    }

    @Override
    public void setDictionaryName(String value) {
        putString("dictionary_name", value);
    }

    @Override
    public boolean isTwoPage() {
        return getBoolean("two_page");
    }

    @Override
    public void setTwoPage(boolean value) {
        putBoolean("two_page", value);
    }

    @Override
    public int getAutoScrollSpeed() {
        return getInt("auto_scroll_speed");
    }

    @Override
    public void setAutoScrollSpeed(int value) {
        putInt("auto_scroll_speed", value);
    }

    @Override
    public int getBackgroundColor() {
        return getInt("background_color");
    }

    @Override
    public void setBackgroundColor(int value) {
        putInt("background_color", value);
    }

    @Override
    public String getBackgroundImagePath() {
        return getString("background_image_path");
    }

    @Override
    public void setBackgroundImagePath(String value) {
        putString("background_image_path", value);
    }

    @Override
    public String getBackupPath() {
        return getString("backup_path");
    }

    @Override
    public void setBackupPath(String value) {
        putString("backup_path", value);
    }

    @Override
    public String getBookmarksJson() {
        return getString("bookmarks_json");
    }

    @Override
    public void setBookmarksJson(String value) {
        putString("bookmarks_json", value);
    }

    @Override
    public int getBrightness() {
        return getInt("brightness");
    }

    @Override
    public void setBrightness(int value) {
        putInt("brightness", value);
    }

    @Override
    public int getCenterTapAction() {
        return getInt("center_tap_action");
    }

    @Override
    public void setCenterTapAction(int value) {
        putInt("center_tap_action", value);
    }

    @Override
    public int getColumnCount() {
        return getInt("column_count");
    }

    @Override
    public void setColumnCount(int value) {
        putInt("column_count", value);
    }

    @Override
    public int getCurrentPage() {
        return getInt("current_page");
    }

    @Override
    public void setCurrentPage(int value) {
        putInt("current_page", value);
    }

    @Override
    public String getCustomCss() {
        return getString("custom_css");
    }

    @Override
    public void setCustomCss(String value) {
        putString("custom_css", value);
    }

    @Override
    public String getDateFormat() {
        return getString("date_format");
    }

    @Override
    public void setDateFormat(String value) {
        putString("date_format", value);
    }

    @Override
    public int getDoubleTapAction() {
        return getInt("double_tap_action");
    }

    @Override
    public void setDoubleTapAction(int value) {
        putInt("double_tap_action", value);
    }

    @Override
    public String getDownloadPath() {
        return getString("download_path");
    }

    @Override
    public void setDownloadPath(String value) {
        putString("download_path", value);
    }

    @Override
    public String getEncoding() {
        return getString("encoding");
    }

    @Override
    public void setEncoding(String value) {
        putString("encoding", value);
    }

    @Override
    public String getFilterText() {
        return getString("filter_text");
    }

    @Override
    public String getFontPath() {
        return getString("font_path");
    }

    @Override
    public void setFontPath(String value) {
        // getTypeface notices the new path on its next call and loads that file in place of the
        // cached typeface.
        putString("font_path", value);
    }

    @Override
    public int getFooterHeight() {
        return getInt("footer_height");
    }

    @Override
    public void setFooterHeight(int value) {
        putInt("footer_height", value);
    }

    @Override
    public int getHeaderHeight() {
        return getInt("header_height");
    }

    @Override
    public void setHeaderHeight(int value) {
        putInt("header_height", value);
    }

    @Override
    public String getHighlightsJson() {
        return getString("highlights_json");
    }

    @Override
    public void setHighlightsJson(String value) {
        putString("highlights_json", value);
    }

    @Override
    public String getHyphenationLanguage() {
        return getString("hyphenation_language");
    }

    @Override
    public int getIndentSize() {
        return getInt("indent_size");
    }

    @Override
    public void setIndentSize(int value) {
        putInt("indent_size", value);
    }

    @Override
    public String getLastBookPath() {
        return getString("last_book_path");
    }

    @Override
    public void setLastBookPath(String value) {
        putString("last_book_path", value);
    }

    @Override
    public String getLastBookTitle() {
        return getString("last_book_title");
    }

    @Override
    public void setLastBookTitle(String value) {
        putString("last_book_title", value);
    }

    @Override
    public long getLastSyncTime() {
        return getLong("last_sync_time");
    }

    @Override
    public int getLeftTapAction() {
        return getInt("left_tap_action");
    }

    @Override
    public void setLeftTapAction(int value) {
        putInt("left_tap_action", value);
    }

    @Override
    public int getLetterSpacing() {
        return getInt("letter_spacing");
    }

    @Override
    public void setLetterSpacing(int value) {
        putInt("letter_spacing", value);
    }

    @Override
    public String getLibraryPath() {
        return getString("library_path");
    }

    @Override
    public void setLibraryPath(String value) {
        putString("library_path", value);
    }

    @Override
    public int getLineSpacingLevel() {
        return getInt("line_spacing_level");
    }

    @Override
    public void setLineSpacingLevel(int value) {
        putInt("line_spacing_level", value);
    }

    @Override
    public int getLinkColor() {
        return getInt("link_color");
    }

    @Override
    public void setLinkColor(int value) {
        putInt("link_color", value);
    }

    @Override
    public int getLongPressAction() {
        return getInt("long_press_action");
    }

    @Override
    public void setLongPressAction(int value) {
        putInt("long_press_action", value);
    }

    @Override
    public int getMarginLevel() {
        return getInt("margin_level");
    }

    @Override
    public void setMarginLevel(int value) {
        putInt("margin_level", value);
    }

    @Override
    public void setMargin(int value) {
        putInt("margin", value);
    }

    @Override
    public int getNightBackgroundColor() {
        return getInt("night_background_color");
    }

    @Override
    public void setNightBackgroundColor(int value) {
        putInt("night_background_color", value);
    }

    @Override
    public int getNightTextColor() {
        return getInt("night_text_color");
    }

    @Override
    public void setNightTextColor(int value) {
        putInt("night_text_color", value);
    }

    @Override
    public int getOrientation() {
        return getInt("screen_orientation");
    }

    @Override
    public void setOrientation(int value) {
        putInt("screen_orientation", value);
    }

    @Override
    public int[] getPaddings() {
        return getIds("paddings");
    }

    @Override
    public void setPaddings(int[] value) {
        putIds("paddings", value);
    }

    @Override
    public int getPageAnimation() {
        return getInt("page_animation");
    }

    @Override
    public void setPageAnimation(int value) {
        putInt("page_animation", value);
    }

    @Override
    public int getPageCount() {
        return getInt("page_count");
    }

    @Override
    public void setPageCount(int value) {
        putInt("page_count", value);
    }

    @Override
    public int getParagraphSpacing() {
        return getInt("paragraph_spacing");
    }

    @Override
    public void setParagraphSpacing(int value) {
        putInt("paragraph_spacing", value);
    }

    @Override
    public int[] getRecentColors() {
        return getIds("recent_colors");
    }

    @Override
    public void setRecentColors(int[] value) {
        // Colours are plain ints, so negative ARGB values round-trip through the text form:
        // -16777216 is stored as "-16777216", and Integer.parseInt reads it back.
        putIds("recent_colors", value);
    }

    @Override
    public String getRecentFiles() {
        return getString("recent_files");
    }

    @Override
    public void setRecentFiles(String value) {
        putString("recent_files", value);
    }

    @Override
    public int getRightTapAction() {
        return getInt("right_tap_action");
    }

    @Override
    public void setRightTapAction(int value) {
        putInt("right_tap_action", value);
    }

    @Override
    public int getScreenTimeout() {
        return getInt("screen_timeout");
    }

    @Override
    public void setScreenTimeout(int value) {
        putInt("screen_timeout", value);
    }

    @Override
    public int getScrollMode() {
        return getInt("scroll_mode");
    }

    @Override
    public void setScrollMode(int value) {
        putInt("scroll_mode", value);
    }

    @Override
    public String getSearchHistory() {
        return getString("search_history");
    }

    @Override
    public void setSearchHistory(String value) {
        putString("search_history", value);
    }

    @Override
    public int getSelectionColor() {
        return getInt("selection_color");
    }

    @Override
    public void setSelectionColor(int value) {
        putInt("selection_color", value);
    }

    @Override
    public String getSortField() {
        return getString("sort_field");
    }

    @Override
    public int getSortOrder() {
        return getInt("sort_order");
    }

    @Override
    public int getStatusBarMode() {
        return getInt("status_bar_mode");
    }

    @Override
    public void setStatusBarMode(int value) {
        putInt("status_bar_mode", value);
    }

    @Override
    public String getStyleName() {
        return getString("style_name");
    }

    @Override
    public int getSwipeAction() {
        return getInt("swipe_action");
    }

    @Override
    public void setSwipeAction(int value) {
        putInt("swipe_action", value);
    }

    @Override
    public String getSyncAccount() {
        return getString("sync_account");
    }

    @Override
    public void setSyncAccount(String value) {
        // sync_account is LOCAL, so it keeps its value across resetToDefaults and fromJson.
        putString("sync_account", value);
    }

    @Override
    public int getTapZoneLayout() {
        return getInt("tap_zone_layout");
    }

    @Override
    public void setTapZoneLayout(int value) {
        putInt("tap_zone_layout", value);
    }

    @Override
    public int getTextColor() {
        return getInt("text_color");
    }

    @Override
    public void setTextColor(int value) {
        putInt("text_color", value);
    }

    @Override
    public int getThemeIndex() {
        return getInt("theme_index");
    }

    @Override
    public void setThemeIndex(int value) {
        putInt("theme_index", value);
    }

    @Override
    public String getTimeFormat() {
        return getString("time_format");
    }

    @Override
    public void setTimeFormat(String value) {
        putString("time_format", value);
    }

    @Override
    public String getTranslationLanguage() {
        return getString("translation_language");
    }

    @Override
    public void setTranslationLanguage(String value) {
        putString("translation_language", value);
    }

    @Override
    public String getTtsEngine() {
        return getString("tts_engine");
    }

    @Override
    public void setTtsEngine(String value) {
        putString("tts_engine", value);
    }

    @Override
    public String getTtsVoice() {
        return getString("tts_voice");
    }

    @Override
    public void setTtsVoice(String value) {
        putString("tts_voice", value);
    }

    @Override
    public String getViewMode() {
        return getString("view_mode");
    }

    @Override
    public int getWordSpacing() {
        return getInt("word_spacing");
    }

    @Override
    public void setWordSpacing(int value) {
        putInt("word_spacing", value);
    }

    @Override
    public boolean isAutoBrightness() {
        return getBoolean("auto_brightness");
    }

    @Override
    public void setAutoBrightness(boolean value) {
        putBoolean("auto_brightness", value);
    }

    @Override
    public boolean isEmbeddedFontsEnabled() {
        return getBoolean("embedded_fonts");
    }

    @Override
    public boolean isFirstLaunch() {
        return getBoolean("first_launch");
    }

    @Override
    public void setFirstLaunch(boolean value) {
        putBoolean("first_launch", value);
    }

    @Override
    public boolean isHyphenationEnabled() {
        return getBoolean("hyphenation_enabled");
    }

    @Override
    public boolean isKeepScreenOn() {
        return getBoolean("keep_screen_on");
    }

    @Override
    public void setKeepScreenOn(boolean value) {
        putBoolean("keep_screen_on", value);
    }

    @Override
    public boolean isOriginalStyles() {
        return getBoolean("original_styles");
    }

    @Override
    public boolean isShowBattery() {
        return getBoolean("show_battery");
    }

    @Override
    public boolean isShowPageNumber() {
        return getBoolean("show_page_number");
    }

    @Override
    public void setShowPageNumber(boolean value) {
        putBoolean("show_page_number", value);
    }

    @Override
    public boolean isShowStatusBar() {
        return getBoolean("show_status_bar");
    }

    @Override
    public void setShowStatusBar(boolean value) {
        putBoolean("show_status_bar", value);
    }

    @Override
    public boolean isSyncEnabled() {
        return getBoolean("sync_enabled");
    }

    @Override
    public void setSyncEnabled(boolean value) {
        putBoolean("sync_enabled", value);
    }

    @Override
    public boolean isTtsEnabled() {
        return getBoolean("tts_enabled");
    }

    @Override
    public boolean isVolumeKeyPaging() {
        return getBoolean("volume_key_paging");
    }

    @Override
    public void setVolumeKeyPaging(boolean value) {
        putBoolean("volume_key_paging", value);
    }

    @Override
    public ReaderOptions getReadingFlags() {
        // Builds a new ReaderOptions from the stored int on each call. A changed object is stored
        // only when passed to setReadingFlags, which writes its getFlags(). The other flag and
        // design getters below follow the same pattern.
        return new ReaderOptions(getInt("web_flags"));
    }

    @Override
    public void setReadingFlags(ReaderOptions options) {
        // Stores the packed int at once through putInt; the options object itself is not kept.
        putInt("web_flags", options.getFlags());
    }

    @Override
    public ViewFlags getLayoutFlags() {
        return new ViewFlags(getInt("view_flags"));
    }

    @Override
    public void setLayoutFlags(ViewFlags flags) {
        putInt("view_flags", flags.getFlags());
    }

    @Override
    public SwitchFlags getLockFlags() {
        return new SwitchFlags(getInt("lock_flags"));
    }

    @Override
    public void setLockFlags(SwitchFlags flags) {
        putInt("lock_flags", flags.getFlags());
    }

    @Override
    public ToggleFlags getToggleFlags() {
        return new ToggleFlags(getInt("toggle_flags"));
    }

    @Override
    public void setToggleFlags(ToggleFlags flags) {
        putInt("toggle_flags", flags.getFlags());
    }

    @Override
    public ButtonLayout getRendererOptions() {
        // Wraps the stored int, or the table default when none is stored, in a new ButtonLayout
        // each time.
        return new ButtonLayout(getInt("favinfo"));
    }

    @Override
    public void setRendererOptions(ButtonLayout layout) {
        putInt("favinfo", layout.getValue());
    }

    @Override
    public LogoDesignInfo getNavigator() {
        return new LogoDesignInfo(getInt("logoinfo2"));
    }

    @Override
    public void setNavigator(LogoDesignInfo info) {
        putInt("logoinfo2", info.getValue());
    }

    @Override
    public ColorScheme getOrientationLock() {
        return new ColorScheme(getInt("searchinfo"));
    }

    @Override
    public void setOrientationLock(ColorScheme scheme) {
        putInt("searchinfo", scheme.getValue());
    }

    @Override
    public BitmapCache getBitmapCache() {
        return new BitmapCache(getInt("custominfo"));
    }

    @Override
    public void setBitmapCache(BitmapCache cache) {
        putInt("custominfo", cache.getValue());
    }

    @Override
    public BackgroundDesignInfo getBackgroundDesignInfo() {
        return new BackgroundDesignInfo(getInt("background_info"));
    }

    @Override
    public void setBackgroundDesignInfo(BackgroundDesignInfo info) {
        putInt("background_info", info.getValue());
    }


    // ===== derived and keyed values =====

    @Override
    public int getLineLength() {
        // Maps the homepage to a choice index by exact text: "about:home" gives 0, "about:blank"
        // 1, "about:bookmarks" 2, and anything else, such as a web address, 3. Putting the
        // constant first in each equals call means a null url does not throw; it falls through to
        // 3.
        String url = getCoverPath();
        if ("about:home".equals(url)) {
            return 0;
        }
        if ("about:blank".equals(url)) {
            return 1;
        }
        if ("about:bookmarks".equals(url)) {
            return 2;
        }
        return 3;
    }

    /**
     * Passes the stored download folder, path or tree uri alike, to LabelFormatter.format along
     * with the context, and returns its text.
     */
    @Override
    public String getResourceLabel(Context context) {
        return LabelFormatter.format(context, getCurrentPath());
    }

    /**
     * Only account_server 1 picks GlobalServerUrls; 0 and every other value give
     * DefaultServerUrls. A new object is made on each call.
     */
    @Override
    public ServerUrls getServerUrls() {
        return getViewportHeight() == 1 ? new GlobalServerUrls() : new DefaultServerUrls();
    }

    @Override
    public long getReadDuration() {
        // Returns the time stored by clearHistory, in milliseconds since the epoch, or 0 if that
        // method has never run.
        return getLong("auto_clear_time");
    }

    @Override
    public void clearHistory() {
        // Stores the current wall-clock time under auto_clear_time, which getReadDuration then
        // returns.
        putLong("auto_clear_time", System.currentTimeMillis());
    }

    @Override
    public long getLongSetting(String key) {
        // The key is a prefix plus the caller's key; for example, "feeds" becomes
        // "update_interval_feeds". Such keys have no Entry, so they read through getKeyedLong with
        // a default of 0 and are never exported, imported or reset.
        return getKeyedLong("update_interval_" + key);
    }

    @Override
    public void setLongSetting(String key, long period) {
        // putLong does not consult ENTRIES, so any built key can be written this way.
        putLong("update_interval_" + key, period);
    }

    @Override
    public long getTimestampFor(String key) {
        // Same prefix scheme as getLongSetting, under "update_time_"; 0 means no time is stored.
        return getKeyedLong("update_time_" + key);
    }

    @Override
    public void setTimestampFor(String key, long time) {
        putLong("update_time_" + key, time);
    }

    @Override
    public long getReadingTime(String bookId) {
        // One value per book id, under "reading_time_" plus the id; the default is 0.
        return getKeyedLong("reading_time_" + bookId);
    }

    @Override
    public void setReadingTime(String bookId, long time) {
        putLong("reading_time_" + bookId, time);
    }

    @Override
    public long getLastOpenedTime(String bookId) {
        // One value per book id, under "last_opened_" plus the id; the default is 0.
        return getKeyedLong("last_opened_" + bookId);
    }

    @Override
    public void setLastOpenedTime(String bookId, long time) {
        putLong("last_opened_" + bookId, time);
    }

    /**
     * Same memory-then-prefs read path as getLong, but with a fixed 0 default, because these keys
     * have no Entry to supply one.
     */
    public final long getKeyedLong(String key) {
        if (memory.contains(key)) {
            return memory.getLong(key, 0L);
        }
        long value = prefs.getLong(key, 0L);
        memory.putLong(key, value);
        return value;
    }

    @Override
    public String getCustomValue(String key) {
        // Gives null when nothing is stored. These keys are outside ENTRIES, so resetToDefaults,
        // toJson and fromJson never touch them.
        return readString("custom_" + key, null);
    }

    @Override
    public long getInstallTime() {
        // The first call stores the current time, so later calls return that same time.
        // install_time is LOCAL, so resetToDefaults and fromJson never change it.
        long time = getLong("install_time");
        if (time == 0L) {
            time = System.currentTimeMillis();
            putLong("install_time", time);
        }
        return time;
    }

    /**
     * Made once per install; the password store uses it as a key salt.
     */
    @Override
    public String getLanguage() {
        // After setLanguage(null) removes the value, the next getLanguage call generates and
        // stores a new one.
        return getGenerated("language");
    }

    @Override
    public void setLanguage(String language) {
        putString("language", language);
    }

    @Override
    public String getFileName() {
        // Each of sync_seed and sync_salt is generated on its own first read, so the two values
        // are unrelated.
        return getGenerated("sync_seed");
    }

    @Override
    public String getDisplayName() {
        return getGenerated("sync_salt");
    }

    @Override
    public String getFontDisplayName(Context context) {
        // A null font key is turned into empty text, so callers always receive a non-null string.
        String font = getSource();
        return font == null ? "" : font;
    }

    /**
     * The typeface of the font file at getFontPath, or null when none is set or it cannot be read.
     */
    @Override
    public Typeface getTypeface() {
        // An unset or empty path gives null and leaves the cache fields as they are.
        String path = getFontPath();
        if (path == null || path.isEmpty()) {
            return null;
        }
        // The cache is keyed on the path text only, so a file replaced under the same path is not
        // reloaded until reload() clears typefacePath.
        if (!path.equals(typefacePath)) {
            typefacePath = path;
            // Cleared before loading, so a missing or unreadable file leaves null rather than the
            // previous path's typeface.
            typeface = null;
            // isFile returns false for missing paths and directories, so those never reach
            // createFromFile.
            if (new File(path).isFile()) {
                try {
                    // A file that cannot be turned into a font throws a RuntimeException here; it
                    // is logged, and typeface stays null for this path.
                    typeface = Typeface.createFromFile(path);
                } catch (RuntimeException e) {
                    Timber.w(e);
                }
            }
        }
        return typeface;
    }

    /**
     * Announcing marks the web settings and the homepage styles as changed.
     */
    @Override
    public void updateDisplayMode(boolean nightMode, boolean notify) {
        // The choice is stored whether or not notify is set; notify only adds the OptionFlags
        // marks.
        setAnimating(nightMode);
        if (notify) {
            OptionFlags.getInstance().setHighlighted(true).setMonospace(true);
        }
    }

    @Override
    public boolean resolveDarkMode(boolean systemDark) {
        // Dark when the system is dark or night_mode is on, so the stored setting cannot switch
        // dark off while the system is dark.
        return systemDark || isAnimating();
    }

    /**
     * Every setter has already written through, so nothing is pending.
     */
    @Override
    public void save() {
    }

    @Override
    public void reload() {
        // Drops the remembered values so the next getters reread prefs, and forgets the typeface
        // so getTypeface loads the font file again.
        memory.clear();
        typefacePath = null;
        typeface = null;
    }

    /**
     * Puts back the default of every exported value; keys, account and per-install values stay.
     */
    @Override
    public void resetToDefaults() {
        // EXPORT_FULL entries are reset too, since only LOCAL ones are skipped. Keys outside
        // ENTRIES, such as update_time_ or reading_time_ values, are left alone.
        for (Entry entry : ENTRIES.values()) {
            if (entry.scope != LOCAL) {
                writeDefault(entry);
            }
        }
        // writeDefault changes only prefs, so memory must be cleared here, or the getters would
        // keep returning the values from before the reset.
        memory.clear();
    }

    /**
     * A null string removes the key whatever its type, so the default is read back.
     */
    public final void writeDefault(Entry entry) {
        // Called once per Entry by resetToDefaults. Used on its own, it leaves any remembered
        // value in memory until memory is cleared.
        prefs.putString2(entry.key, null);
    }

    /**
     * Writes the values that were set, under their store keys; without full, values naming files
     * on this device are left out.
     */
    @Override
    public JSONObject toJson(boolean full) throws JSONException {
        JSONObject json = new JSONObject();
        for (Entry entry : ENTRIES.values()) {
            // Checks prefs.contains rather than memory, so a default that was only read, and then
            // remembered, is not exported. A key that was reset, or set to null through putString,
            // is left out of the output.
            if (entry.scope == LOCAL || (entry.scope == EXPORT_FULL && !full) || !prefs.contains(entry.key)) {
                continue;
            }
            switch (entry.type) {
                case TYPE_INT:
                    // Reading through the getters also fills memory with each exported value.
                    json.put(entry.key, getInt(entry.key));
                    break;
                case TYPE_LONG:
                    json.put(entry.key, getLong(entry.key));
                    break;
                case TYPE_BOOLEAN:
                    json.put(entry.key, getBoolean(entry.key));
                    break;
                // Strings, floats and id lists are exported as their stored text; for example, a
                // speech_rate of 1.5 appears as the string "1.5", and a menu list as "1,2,3".
                default:
                    // Strings, floats and id lists are all stored as text.
                    json.put(entry.key, readString(entry.key, null));
                    break;
            }
        }
        return json;
    }

    /**
     * Applies the exported values found in json; false when json is null or holds none of them.
     */
    @Override
    public boolean fromJson(JSONObject json) {
        // Returns before any write, so a null import changes nothing and leaves memory as it was.
        if (json == null) {
            return false;
        }
        boolean applied = false;
        for (Entry entry : ENTRIES.values()) {
            // Only presence counts: a key holding any value, JSON null included, is applied. Keys
            // in json that have no Entry are ignored.
            if (entry.scope == LOCAL || !json.has(entry.key)) {
                continue;
            }
            switch (entry.type) {
                case TYPE_INT:
                    // optInt falls back to the table default when the value cannot be read as an
                    // int, so "abc" for reader_font_size stores 17, while a numeric string such as
                    // "18" stores 18.
                    prefs.putInt2(entry.key, json.optInt(entry.key, (Integer) entry.defaultValue));
                    break;
                case TYPE_LONG:
                    // A value that cannot be read as a long stores the table default, for example
                    // 0L.
                    prefs.putLong2(entry.key, json.optLong(entry.key, (Long) entry.defaultValue));
                    break;
                case TYPE_BOOLEAN:
                    // A value that optBoolean cannot read as a boolean stores the table default
                    // instead.
                    prefs.putBoolean2(entry.key, json.optBoolean(entry.key, (Boolean) entry.defaultValue));
                    break;
                default:
                    // JSON null removes the key, so the default comes back. Any other value is
                    // stored as its text, so a number 1.5 for speech_rate becomes "1.5", which
                    // getFloat then parses.
                    prefs.putString2(entry.key, json.isNull(entry.key) ? null : json.optString(entry.key));
                    break;
            }
            // Set for each present key, even when its value fell back to the table default.
            applied = true;
        }
        // The writes went straight to prefs, so memory is cleared to make the getters read the
        // imported values. The typeface cache is not reset here, but getTypeface notices a changed
        // font_path on its own.
        memory.clear();
        return applied;
    }
}
