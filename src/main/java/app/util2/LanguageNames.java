/*
 * Turns a language tag into a name written in that language itself, and lists the fixed
 * tag-to-name pairs offered for choice. Chinese tags get fixed simplified or traditional names
 * rather than the Locale display name.
 */
package app.util2;

import androidx.annotation.Nullable;

import androidx.core.os.LocaleListCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageNames {

    public static String getLanguageName(@Nullable String languageTag, String defaultName) {
        String languageName = defaultName;
        if (languageTag != null && !languageTag.isEmpty()) {
            // A bare "zh" does not match "zh-" and goes through Locale below; "zh-Hant-HK" or
            // "zh-TW" gives the traditional name, any other tag such as "zh-Hans-CN" the
            // simplified one.
            if (languageTag.startsWith("zh-")) {
                if (languageTag.startsWith("zh-Hant") || languageTag.equals("zh-TW")) {
                    languageName = "中文(繁體)";
                } else {
                    languageName = "中文(简体)";
                }
            } else {
                // Only the first locale of the parsed list is used, and it names itself; a tag
                // with a region such as "ru-RU" gets the country appended in brackets.
                Locale locale = LocaleListCompat.forLanguageTags(languageTag).get(0);
                languageName = locale.getDisplayLanguage(locale);
                String country = locale.getDisplayCountry(locale);
                if (!country.isEmpty()) {
                    languageName += "(" + country + ")";
                }
                // A built name equal to the tag itself falls back to defaultName.
                if (languageTag.equals(languageName)) {
                    languageName = defaultName;
                }
            }
        }
        return languageName;
    }

    /**
     * A new map is built on every call, so callers may change it.
     */
    public static Map<String, String> getLanguageNames() {
        Map<String, String> names = new HashMap<>();
        names.put("en", "English");
        names.put("ru", "Русский");
        names.put("uk", "Українська");
        names.put("lt", "Lietuvių");
        names.put("zh-CN", "中文(简体)");
        names.put("zh-TW", "中文(繁體)");

        if (!AppChannels.isBetaBuild()) {
            return names;
        }

        return names;
    }
}
