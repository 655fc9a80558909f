/*
 * Builds its language lists once, in the constructor, with names shown in the given locale.
 * translate sends one blocking HTTP GET to the translate service and joins the translated segments
 * of the JSON reply. toServiceCode and fromServiceCode convert between the app's codes and the
 * service's codes in each direction. Any failure in translate returns null. The lookups fall back
 * to English for targets and to auto-detect for sources.
 */
package app.translate;

import android.net.Uri;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;
import translate.TranslateLanguage;
import translate.Translation;
import translate.Translator;

/**
 * Translates text with Google's translate endpoint (the service the page translator loads too).
 * Language names are shown in the given locale; "auto" (source only) lets the service detect the
 * language. Codes are the app's: "zh" is Simplified and "zh_HANT" Traditional Chinese.
 */
public class TranslatorImpl implements Translator {

    public static String ENDPOINT = "https://translate.googleapis.com/translate_a/single";
    /**
     * One list order is used for both lists. Each code serves as both the language code and the
     * service key; Traditional Chinese uses the underscore form.
     */
    public static final String[] CODES = {"af", "ar", "bg", "bn", "ca", "cs", "da", "de", "el", "en",
            "es", "et", "fa", "fi", "fr", "he", "hi", "hr", "hu", "id", "it", "ja", "ko", "lt", "lv",
            "ms", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sr", "sv", "sw", "ta", "th", "tl",
            "tr", "uk", "ur", "vi", "zh", "zh_HANT"};

    /**
     * Index 0 is always "auto", and findLanguageByName falls back on that position.
     */
    public final List<TranslateLanguage> sourceLanguages = new ArrayList<>();
    public final List<TranslateLanguage> targetLanguages = new ArrayList<>();

    public TranslatorImpl(Locale locale) {
        sourceLanguages.add(new TranslateLanguage("auto", null, "auto"));
        for (String code : CODES) {
            // Locale.forLanguageTag needs a hyphenated tag, so "zh_HANT" becomes "zh-Hant", whose
            // script subtag gives the Traditional Chinese display name.
            Locale language = Locale.forLanguageTag(code.replace("zh_HANT", "zh-Hant"));
            String name = language.getDisplayName(locale);
            sourceLanguages.add(new TranslateLanguage(code, name, code));
            targetLanguages.add(new TranslateLanguage(code, name, code));
        }
    }

    @Override
    public Translation translate(String fromText, String fromLangCode, String toLangCode) {
        // A null or empty source is sent as "auto".
        String source = fromLangCode == null || fromLangCode.isEmpty() ? "auto" : fromLangCode;
        String url = ENDPOINT + "?client=gtx&dt=t&sl=" + toServiceCode(source)
                + "&tl=" + toServiceCode(toLangCode) + "&q=" + Uri.encode(fromText);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 15 seconds.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A non-200 reply returns null, the same result as an exception, so callers cannot
            // tell the failures apart.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // [[["translated part","source part",...],...],null,"detected code",...]
            JSONArray json = new JSONArray(out.toString("UTF-8"));
            // The first element holds one array per text segment. The translated text of each
            // segment is at index 0, and the segments are joined in order.
            JSONArray parts = json.getJSONArray(0);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < parts.length(); i++) {
                JSONArray part = parts.optJSONArray(i);
                if (part != null && !part.isNull(0)) {
                    text.append(part.optString(0));
                }
            }
            // If the service reports "zh-TW" for an "auto" request, the result records "zh_HANT".
            // Without that element, the requested source, possibly "auto", is kept.
            String detected = json.length() > 2 && !json.isNull(2) ? fromServiceCode(json.optString(2)) : source;
            // Records the caller's fromLangCode as passed, which may be null, not the "auto"
            // substituted above.
            return new Translation(fromText, fromLangCode, toLangCode, detected, text.toString());
        } catch (Exception e) {
            Timber.w(e);
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public List<TranslateLanguage> getSourceLanguages() {
        // Returns the translator's own list, so changes made by callers affect later lookups.
        return sourceLanguages;
    }

    @Override
    public List<TranslateLanguage> getTargetLanguages() {
        return targetLanguages;
    }

    /**
     * A target language by code; English when the code is not offered.
     */
    @Override
    public TranslateLanguage findLanguage(String langCode) {
        // A null or unknown code matches nothing here and falls through to "en". The recursive
        // call ends because "en" is in CODES.
        for (TranslateLanguage language : targetLanguages) {
            if (language.getCode().equals(langCode)) {
                return language;
            }
        }
        return findLanguage("en");
    }

    /**
     * A source language by code or by shown name; auto-detect when neither matches.
     */
    @Override
    public TranslateLanguage findLanguageByName(String name) {
        // Matches the code, such as "de", or the name shown for it in the constructor's locale.
        for (TranslateLanguage language : sourceLanguages) {
            if (language.getCode().equals(name) || language.getDisplayName().equals(name)) {
                return language;
            }
        }
        return sourceLanguages.get(0);
    }

    /**
     * "zh" becomes "zh-CN" and "zh_HANT" becomes "zh-TW". Every other code, "auto" included, is
     * sent unchanged.
     */
    public static String toServiceCode(String code) {
        if ("zh".equals(code)) {
            return "zh-CN";
        }
        return "zh_HANT".equals(code) ? "zh-TW" : code;
    }

    /**
     * "zh-TW" and "zh-HK" map to "zh_HANT", any other code starting with "zh" maps to "zh", and
     * "iw" maps to "he".
     */
    public static String fromServiceCode(String code) {
        if ("zh-TW".equals(code) || "zh-HK".equals(code)) {
            return "zh_HANT";
        }
        if (code.startsWith("zh")) {
            return "zh";
        }
        return "iw".equals(code) ? "he" : code;
    }
}
