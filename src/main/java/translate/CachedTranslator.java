/*
 * Wraps another Translator and remembers its successful translations in an in-memory list.
 * Language lookups pass straight through to the delegate. translate rejects null or blank text and
 * a missing target code, trims the text, and returns a cached entry if one matches. Otherwise it
 * asks the delegate and stores any non-null result. The list is created on first store and grows
 * with every miss that the delegate answers.
 */
package translate;

import java.util.ArrayList;
import java.util.List;

public class CachedTranslator implements Translator {

    public final Translator delegate;
    /**
     * Null until the first result is stored; findCached treats null as an empty cache.
     */
    public List<Translation> cache;

    public CachedTranslator(Translator delegate) {
        this.delegate = delegate;
        this.cache = null;
    }

    @Override
    public TranslateLanguage findLanguage(String langCode) {
        return delegate.findLanguage(langCode);
    }

    @Override
    public List<TranslateLanguage> getSourceLanguages() {
        return delegate.getSourceLanguages();
    }

    @Override
    public List<TranslateLanguage> getTargetLanguages() {
        return delegate.getTargetLanguages();
    }

    @Override
    public Translation translate(String fromText, String fromLangCode, String toLangCode) {
        if (fromText == null) {
            return null;
        }

        // Trimming happens before both the cache lookup and the delegate call, so "  hi " and "hi"
        // are looked up and translated as the same text "hi".
        fromText = fromText.trim();
        if (fromText.isEmpty()) {
            return null;
        }

        // Only the target code is required; fromLangCode may be null or empty and is passed to the
        // delegate unchanged.
        if (toLangCode == null || toLangCode.isEmpty()) {
            return null;
        }

        // cached entries are matched by source text and target language only
        Translation found = findCached(fromText, fromLangCode, toLangCode);

        if (found != null) {
            return found;
        }

        found = delegate.translate(fromText, fromLangCode, toLangCode);

        // Null results are never cached, so the same request reaches the delegate again next time.
        if (found == null) {
            return found;
        }

        addToCache(found);
        return found;
    }

    @Override
    public TranslateLanguage findLanguageByName(String langName) {
        return delegate.findLanguageByName(langName);
    }

    /**
     * Appends without checking for an equal entry; translate only calls this after findCached has
     * missed.
     */
    public final void addToCache(Translation found) {
        if (cache == null) {
            cache = new ArrayList<>();
        }
        cache.add(found);
    }

    /**
     * A hit needs the entry's own source text to equal the trimmed input. If the delegate stores
     * different source text, such as untrimmed text, the entry is never found again and each
     * repeat adds another.
     */
    public final Translation findCached(String fromText, String fromLangCode, String toLangCode) {
        if (cache == null) {
            return null;
        } else {
            // Scans in insertion order and returns the first match, so the earliest stored entry
            // wins when several match.
            for (Translation look : cache) {
                    if (fromText.equals(look.getSourceText()) &&
                            toLangCode.equals(look.getTargetLangCode())) {
                        return look;
                    }
            }
        }
        return null;
    }
}
