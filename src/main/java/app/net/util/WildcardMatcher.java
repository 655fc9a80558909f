package app.net.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Matches URLs against either a slash-delimited regex pattern or a glob pattern where '*' matches
 * any run of characters.
 */
public class WildcardMatcher {
    public static final String TAG = "a";

    /**
     * Strips the enclosing slashes of "/body/" and anchors loosely: "/abc/" gives ".*abc.*",
     * "/^abc$/" keeps "^abc$" with no padding added.
     */
    public static String wildcardToRegex(String wildcard) {
        if (wildcard == null) {
            return null;
        }
        // Anything shorter than two characters cannot hold both slashes, so there is no body to
        // convert.
        if (wildcard.length() < 2) {
            return null;
        }

        StringBuilder s = new StringBuilder();
        if (wildcard.charAt(1) != '^') {
            s.append(".*");
        }
        s.append(wildcard.substring(1, wildcard.length() - 1));
        if (wildcard.charAt(wildcard.length() - 2) != '$') {
            s.append(".*");
        }

        return s.toString();
    }

    public static boolean isRegexPattern(String pattern) {
        return (pattern.length() >= 2 &&
                (pattern.charAt(0) == '/') &&
                (pattern.charAt(pattern.length() - 1) == '/'));
    }

    /**
     * An empty pattern matches every URL; matching is case-insensitive and locale-independent (a
     * /regex/ keeps its case, as \S and \s differ, and is matched ignoring case).
     */
    public static boolean matchesPattern(String pattern, String url) {
        if (pattern.length() == 0) {
            return true;
        }

        final Locale locale = Locale.ROOT;
        pattern = isRegexPattern(pattern) ? pattern : pattern.toLowerCase(locale);
        url = url.toLowerCase(locale);

        if (isRegexPattern(pattern)) {
            try {
                String regexString = wildcardToRegex(pattern);

                if (regexString == null) {
                    return false;
                }

                // String.matches requires the whole URL to match, which is why unanchored bodies
                // get ".*" on each side.
                if (Pattern.compile(regexString, Pattern.CASE_INSENSITIVE).matcher(url).matches()) {
                    return true;
                }
            } catch (Exception e) {
                AppLog.logWarning(TAG, e.getMessage());
                return false;
            }
        } else {
            if (!wildcardMatch(pattern, url)) {
                String stripSubDomainPattern = stripWildcardSubdomain(pattern);

                if (!wildcardMatch(stripSubDomainPattern, url)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Greedy glob match with single-star backtracking; only '*' is special, every other character
     * must match literally, and the whole URL must be consumed.
     */
    public static boolean wildcardMatch(String pattern, String url) {
        int s = 0; // url position
        int p = 0; // pattern position
        int matchPos = -1;
        int patternPos = -1;

        if (pattern == null) {
            return false;
        }

        while (s < url.length()) {
            // if chars match advance both pointers
            if ((p < pattern.length()) && (pattern.charAt(p) == url.charAt(s))) {
                ++s;
                ++p;
                continue;
                // if we have a * advance the pattern pointer
            } else if ((p < pattern.length()) && (pattern.charAt(p) == '*')) {
                patternPos = p;
                matchPos = s;
                ++p;
                continue;
                //no match and we haven't seen an *
            } else if (patternPos == -1) {
                return false;
                // current pattern pointer is not * current url pointer is not *
                // last pattern pointer was * last url pointer++
            } else {
                // Backtrack: let the last '*' swallow one more URL character and restart the
                // pattern right after that star.
                p = patternPos + 1;
                matchPos++;
                s = matchPos;
                continue;
            }
        }

        // check for remaining * in pattern
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            ++p;
        }

        // the whole pattern was consumed
        if (p == pattern.length()) {
            return true;
        }

        return false;
    }

    public static String stripWildcardSubdomain(String url) {
        String protocolDelimiter = "://";
        String wildcardStr = "*.";

        int parseIndex = url.indexOf(protocolDelimiter + wildcardStr);

        if (parseIndex <= 0 || parseIndex > 9) {
            return null;
        }

        String prefix = url.substring(0, parseIndex);
        String suffix = url.substring(parseIndex + (protocolDelimiter.length() + wildcardStr.length()));

        return prefix + protocolDelimiter + suffix;
    }
}
