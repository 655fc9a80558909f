/*
 * Builds a ScriptPattern from an enabled ScriptContent whose include and exclude lists are JSON
 * string arrays, then checks matchesUrl against sample addresses for globs, letter case,
 * slash-delimited regexes and empty input.
 */
package app.script.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which pages a user script runs on, from the patterns of its stored content. */
@RunWith(RobolectricTestRunner.class)
public class ScriptPatternTest {

    /**
     * Both lists are JSON array text; null leaves that list unset.
     */
    private static ScriptPattern pattern(String includes, String excludes) {
        ScriptContent content = new ScriptContent();
        content.setEnabled(true);
        content.setIncludes(includes);
        content.setExcludes(excludes);
        return ScriptPattern.fromContent(content);
    }

    @Test
    public void globIncludesAndExcludes() {
        ScriptPattern p = pattern("[\"https://*.example.com/*\"]", "[\"*/private/*\"]");
        assertTrue(p.matchesUrl("https://www.example.com/news"));
        // Upper-case scheme and host still match, so matching ignores case.
        assertTrue(p.matchesUrl("HTTPS://WWW.EXAMPLE.COM/News"));
        // An exclude wins over a matching include.
        assertFalse(p.matchesUrl("https://www.example.com/private/page"));
        assertFalse(p.matchesUrl("https://example.org/"));
    }

    @Test
    public void regexPatternsMatchAnywhereUnlessAnchored() {
        // The doubled backslash in Java source becomes a JSON escape, so the regex receives a
        // literal question mark and matches inside the URL.
        assertTrue(pattern("[\"/watch\\\\?v=/\"]", null).matchesUrl("https://video.test/watch?v=1"));
        // The caret anchors at the start of the whole URL, which begins with the scheme, so this
        // pattern misses.
        assertFalse(pattern("[\"/^watch/\"]", null).matchesUrl("https://video.test/watch?v=1"));
    }

    @Test
    public void scriptWithoutIncludesRunsNowhere() {
        assertFalse(pattern(null, null).matchesUrl("https://www.example.com/"));
        // Even a catch-all glob does not match an empty URL.
        assertFalse(pattern("[\"*\"]", null).matchesUrl(""));
    }
}
