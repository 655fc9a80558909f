package translate;

import java.util.List;

/**
 * General API for translation functions.
 */
public interface Translator {
    /**
     * Translates text from one language to another.
     */
    public Translation translate(String fromText, String fromLangCode, String toLangCode);

    /**
     * The languages available as translation sources.
     */
    public List<TranslateLanguage> getSourceLanguages();

    /**
     * The languages available as translation targets.
     */
    public List<TranslateLanguage> getTargetLanguages();

    /**
     * Finds a language by its code.
     */
    public TranslateLanguage findLanguage(String langCode);

    /**
     * Finds a language by its name.
     */
    public TranslateLanguage findLanguageByName(String name);


}
