package translate;

/**
 * One translated text: the source text, the requested languages, the language the service
 * detected and the translation.
 */
public class Translation {

    /**
     * All fields are stored as given, and none is checked for null.
     */
    public final String sourceText;
    public final String sourceLangCode;
    public final String targetLangCode;
    public final String detectedLanguage;
    public final String text;

    /**
     * The arguments are source text, source language, target language, detected language,
     * translation. Two swapped strings still compile.
     */
    public Translation(String sourceText, String sourceLangCode, String targetLangCode,
                       String detectedLanguage, String text) {
        this.sourceText = sourceText;
        this.sourceLangCode = sourceLangCode;
        this.targetLangCode = targetLangCode;
        this.detectedLanguage = detectedLanguage;
        this.text = text;
    }

    public String getSourceText() {
        return sourceText;
    }

    public String getSourceLangCode() {
        return sourceLangCode;
    }

    public String getTargetLangCode() {
        return targetLangCode;
    }

    /**
     * The code of the language the text was found to be in; the source code when none was given.
     */
    public String getDetectedLanguage() {
        return detectedLanguage;
    }

    public String getText() {
        return text;
    }
}
