package app.site.config;

import app.browser.url.HtmlEntities;
import app.settings.upgrade.UserAgentResolver;
import app.browser.url.Punycode;
import app.util2.UserAgentUtils;

import androidx.core.util.Pair;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Static utility class to manage and convert SiteConfs
 */
public class SiteConfs {
    /**
     * Merges two {@link SiteConf}s to one single {@code SiteConf} object.
     * The priority will be given to enabled flags in {@code a} for flags,
     * text size flag, and user agent string / choice.
     * Note: if one of the configurations is not enabled or not applied,
     * the other one will be returned transparently
     *
     * @param a the more prior configuration
     * @param b the backup configuration
     * @return a merged configuration, created from both {@code a} and {@code b}
     */
    public static SiteConf merge(SiteConf a, SiteConf b) {
        // Flag 1 marks a conf as applied; an unapplied or null side is skipped entirely.
        if (a == null || !a.getFlag1())
            return b;
        if (b == null || !b.getFlag1())
            return a;
        EditableSiteConf result = new EditableSiteConf();
        // The result must stay applied, or a later merge would skip it.
        result.setFlag1(true);
        String ua;
        // The choice and the custom agent are taken together from the same side, so a's agent
        // never pairs with b's choice.
        if (a.getUserAgentChoice() == -1000) {
            // UA of a is not available
            result.setUserAgentChoice(b.getUserAgentChoice());
            ua = b.getUserAgentOrDefault(null);
        } else {
            result.setUserAgentChoice(a.getUserAgentChoice());
            ua = a.getUserAgentOrDefault(null);
        }
        result.setCustomUserAgent(ua);
        // favor a's flags and enabled flags
        result.setFlags(a.getFlags());
        // Copying a's enabled bits first means the checks below fill in only bits a left unset.
        result.setEnabledFlags(a.getEnabledFlags());
        // take enabled flags of b when not enabled in a
        if (!result.isFlag2() && b.isFlag2())
            result.setFlag2(b.getFlag2OrDefault(false));
        if (!result.isFlag4() && b.isFlag4())
            result.setFlag4(b.getFlag4(false));
        if (!result.isFlag8() && b.isFlag8())
            result.setFlag8(b.getFlag8(false));
        if (!result.isFlag16() && b.isFlag16())
            result.setFlag16(b.getFlag16(false));
        if (!result.isFlag32() && b.isFlag32())
            result.setFlag32(b.getFlag32(false));
        // Mode 0 means a set neither 64 nor 128, so b's mode is used.
        if (result.getMode64() == 0 && b.getMode64() != 0)
            result.setMode64(b.getMode64());
        // A text size of zero or below in a defers to b.
        result.setTextSize((a.getTextSizeOrDefault(0) != 0
                ? a.getTextSizeOrDefault(0)
                : b.getTextSizeOrDefault(0)));
        return result;
    }

    /**
     * converts {@code flags} int representation into
     * two ints, each for enabled flags / flags.
     * {@code data} array size must be sufficient
     * (at least 2 elements) for the operation,
     * and transforms results by mutation.
     */
    public static void encodeFlags(int flags, int[] data) {
        // Leaves data untouched on null, a short array or zero flags, so callers should pre-fill
        // it.
        if (data == null || data.length < 2 || flags == 0)
            return;
        int b32 = 0, b16 = 0;
        // The legacy value is read two bits at a time. The high bit of each pair feeds data[0],
        // and the low bit mostly feeds data[1].
        int chunks = flags >> 2;
        int chunk = flags;
        if ((chunk & 0b11) != 0) {
            b32 |= (chunk & 0b10) != 0 ? 0b001 : 0;
            b16 |= (chunk & 0b01) != 0 ? 0b001 : 0;
        }
        chunk = chunks;
        if ((chunk & 0b11) != 0) {
            b32 |= (chunk & 0b10) != 0 ? 0b010 : 0;
            b16 |= (chunk & 0b01) != 0 ? 0b010 : 0;
        }
        chunks = chunk >> 2;
        chunk = chunks;
        if ((chunk & 0b11) != 0) {
            b32 |= (chunk & 0b10) != 0 ? 0b100 : 0;
            b16 |= (chunk & 0b01) != 0 ? 0b100 : 0b000;
        }
        chunks = chunk >> 2;
        chunk = chunks;
        if ((chunk & 0b11) != 0) {
            b32 |= (chunk & 0b10) != 0 ? 0b1000 : 0;
            b16 |= (chunk & 0b01) == 0 ? 0b000 : 0b1000;
        }
        chunks = chunk >> 2;
        chunk = chunks;
        if ((chunk & 0b11) != 0) {
            b32 |= (chunk & 0b10) != 0 ? 0b10000 : 0;
            b16 |= (chunk & 0b01) == 0 ? 0b00000 : 0b10000;
        }
        chunks = chunk >> 2;
        chunk = chunks;
        if ((chunk & 0b11) != 0) {
            b32 |= (chunk & 0b10) != 0 ? 0b100000 : 0;
            b16 |= (chunk & 0b01) == 0 ? 0b0000000 : 0b10_0000;
        }
        chunks = chunk >> 2;
        chunk = chunks;
        if ((chunk & 0b11) != 0) {
            if (chunk == 0b11) {
                b32 |= 0b10_0000_00;
                b16 |= 0b10_0000_00;
            } else {
                b32 |= 0b1000000;
                b16 |= (chunk == 0b10 ? 0b100_0000 : 0);
            }
        }
        data[0] = b32;
        data[1] = b16;
    }

    /**
     * copies the {@code original} to a new instance
     *
     * @param original original object to be copied
     * @return a copy of {@code original} conf
     */
    public static EditableSiteConf copy(SiteConf original) {
        // Goes through the setters, so an empty custom agent becomes null and a text size of zero
        // or below becomes 0.
        EditableSiteConf result = new EditableSiteConf();
        result.setCustomUserAgent(original.getUserAgentOrDefault(null));
        result.setUserAgentChoice(original.getUserAgentChoice());
        result.setEnabledFlags(original.getEnabledFlags());
        result.setFlags(original.getFlags());
        result.setTextSize(original.getTextSizeOrDefault(0));
        return result;
    }

    /**
     * @param code code to be translated
     * @return the user agent corresponding to code
     */
    public static String resolveUserAgent(String code) {
        return Punycode.INSTANCE.decodeUrl(code);
    }

    /**
     * build a label for constant UA code and its stringifier
     *
     * @param code code to be processed
     * @return label for {@code code}, as CODE (content)
     */
    public static String formatUserAgentLabel(String code) {
        String ua = resolveUserAgent(code);
        return ua != null && !ua.isEmpty()
                && !ua.equals(code)
                ? String.format(Locale.ROOT,
                "%s (%s)", code, ua)
                : code;
    }

    /**
     * @param host host name to be converted
     * @return {@code host} with its non-ASCII labels encoded in Punycode, through {@link HtmlEntities}
     */
    public static String toAsciiHost(String host) {
        return HtmlEntities.INSTANCE.encodePunycodeHost(host);
    }

    /**
     * @param openJson JSON data source we take conf from
     * @return the appropriate configuration if specified in
     * the JSON data, otherwise {@code null}
     */
    public static SiteConf fromLegacyJson(JSONObject openJson) {
        if (!openJson.has("flag")) {
            return null;
        }
        EditableSiteConf config = new EditableSiteConf();
        Pair uaConf = UserAgentResolver.resolve(openJson.optInt("uac"),
                openJson.optString("ua"));
        // The resolver's first field is the choice, and its second field is the agent string.
        config.setUserAgentChoice((Integer) uaConf.first);
        // The agent string is kept only for a custom choice.
        if (UserAgentUtils.isCustom((Integer) uaConf.first))
            config.setCustomUserAgent((String) uaConf.second);
        // Zero-filled, so when encodeFlags returns early both masks stay 0.
        int b[] = new int[2];
        encodeFlags(openJson.optInt("flag", 0), b);
        config.setEnabledFlags(b[0]);
        config.setFlags(b[1]);
        return config;
    }

    public static SiteConf fromUaJson(JSONObject openJson) {
        if (!openJson.has("uastring") && !openJson.has("uachoice")) {
            return null;
        }
        EditableSiteConf config = new EditableSiteConf();
        config.setUserAgentChoice(openJson.optInt("uachoice", -1000));
        // An empty string here is stored as null by setCustomUserAgent.
        config.setCustomUserAgent(openJson.optString("uastring", ""));
        int b[] = new int[2];
        encodeFlags(openJson.optInt("flag", 0), b);
        config.setEnabledFlags(b[0]);
        config.setFlags(b[1]);
        return config;
    }

    /**
     * @param openJson JSON data feeder where conf data will be taken
     * @return translated {@link SiteConf} from {@code openJson}
     * or {@code null} if un-processable
     */
    public static SiteConf fromJson(JSONObject openJson) {
        // "flags" marks the current format. Older formats are tried by parseJson only after this
        // returns null.
        if (!openJson.has("flags")) {
            return null;
        }
        EditableSiteConf config = new EditableSiteConf();
        config.setUserAgentChoice(openJson.optInt("uachoice", -1000));
        config.setCustomUserAgent(openJson.optString("uastring", ""));
        config.setEnabledFlags(openJson.optInt("enabled", 0));
        config.setTextSize(openJson.optInt("textsize", 0));
        config.setFlags(openJson.optInt("flags", 0));
        return config;
    }

    /**
     * @param openJson JSON data feeder where conf data will be taken
     * @return parsed configuration from {@code openJson}, or {@code null}
     */
    public static SiteConf parseJson(JSONObject openJson) {
        // Tries the formats newest first. An object with no recognised keys gives null.
        if (openJson == null || openJson.length() == 0) {
            return null;
        }
        SiteConf newer = fromJson(openJson);
        if (newer != null)
            return newer;
        newer = fromUaJson(openJson);
        if (newer != null)
            return newer;
        return fromLegacyJson(openJson);
    }

    /**
     * @param json json string
     * @return parsed json string to config
     */
    public static SiteConf parse(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Malformed JSON is logged and returns null rather than throwing.
            return parseJson(new JSONObject(json));
        } catch (JSONException e) {
            Timber.w(e);
        }
        return null;
    }

    /**
     * @return converted {@code siteConf} to JSONObject
     * representation
     */
    public static JSONObject toJson(SiteConf siteConf) {
        JSONObject data = new JSONObject();
        try {
            String sua;
            // Optional fields are written only when set, so a default conf serialises to just
            // "flags".
            if ((sua = siteConf.getUserAgentOrDefault(null)) != null && !sua.isEmpty())
                data.put("uastring", sua);
            if (siteConf.getUserAgentChoice() != -1000) {
                data.put("uachoice", siteConf.getUserAgentChoice());
            }
            if (siteConf.getEnabledFlags() != 0) {
                data.put("enabled", siteConf.getEnabledFlags());
            }
            if (siteConf.getTextSizeOrDefault(0) != 0) {
                data.put("textsize", siteConf.getTextSizeOrDefault(0));
            }
            // Always written, because fromJson uses this key to recognise the format.
            data.put("flags", siteConf.getFlags());
        } catch (JSONException e) {
            Timber.w(e);
        }
        return data;
    }

    /**
     * @return converted {@code siteConf} to JSON string
     * representation
     */
    public static String toJsonString(SiteConf siteConf) {
        return toJson(siteConf).toString();
    }
}
