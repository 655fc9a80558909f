/*
 * Breaks a trimmed URL string into index ranges for scheme, user info, host, port, path, query and
 * fragment, then judges whether the result looks like a usable URL. The constructor runs parse
 * once. parse clears all ranges and cuts parts off the right end: the fragment, then the query,
 * path and port. It then takes user info and host from the left and ends by calling checkValidity,
 * which reads those ranges. The getters only slice the stored url with the ranges, so they reflect
 * the last parse. Scheme detection may build a second UrlParser on the text before the first
 * colon.
 */
package app.browser.url;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;

/* Splits a URL into its constituent parts (scheme, host, port, path, query etc.)
Used to check for invalidity of the URL. */

public final class UrlParser {

    // -- Characteristics --

    public int[] schemeRange;
    /**
     * Each range field is null when its part is absent, otherwise a two-element {start, end} pair
     * into url with end exclusive; query and fragment ranges begin after their '?' or '#'.
     */
    public int[] userInfoRange;
    public int[] hostRange;
    public int[] portRange;
    public int[] pathRange;
    public int[] queryRange;
    public int[] fragmentRange;
    /**
     * Trimmed copy of the constructor argument, or null; every range indexes into this string, not
     * the raw input.
     */
    public final String url;
    /**
     * Result of checkValidity from the last parse; stays false for null or empty input because
     * parse returns before checking.
     */
    public boolean validUrl;

    // -- Methods --

    public static final Companion Companion = new Companion(null);
    /**
     * Reads the ranges left by parse, so it must run after them. With an http, https or ftp
     * scheme, a host must exist, contain none of the lenient character set, and the index from
     * indexOfWhitespace must be negative or past the host start. With any other scheme whose path
     * starts right after the colon (no "//"), only a fixed list of schemes passes. With a
     * different scheme followed by "//", that index must be negative. Without a scheme the host
     * goes through isValidHost.
     */
    public final boolean checkValidity() {
        if (url == null || url.length() == 0) {
            return false;
        }
        CharClasses classes = CharClasses.instance;
        // This is whatever index indexOfWhitespace reports over the whole url; the tests below
        // treat a negative value as nothing found and compare other values with the host and path
        // start.
        int indexOfSchemeEnd = classes.indexOfWhitespace(url, 0);
        String scheme = getScheme();
        if (scheme != null) {
            if (Intrinsics.areEqual("http", scheme) || Intrinsics.areEqual("https", scheme) || Intrinsics.areEqual("ftp", scheme)) {
                // hasIllegalChars returns true when the host holds none of its listed characters,
                // so a true result here means the host passed.
                return this.hostRange != null && (indexOfSchemeEnd > this.hostRange[0] || indexOfSchemeEnd < 0) && hasIllegalChars(getHost(), true);
            } else if (this.pathRange != null && this.pathRange[0] == this.schemeRange[1] + 1) {
                // "about:" with its empty path {6, 6} is accepted, as is an about path passing the
                // mask-3-or-'-' check; an unlisted scheme such as foo makes the whole expression
                // false.
                return Intrinsics.areEqual("javascript", scheme) || Intrinsics.areEqual("data", scheme) || ((Intrinsics.areEqual("about", scheme) && (this.pathRange[0] == this.pathRange[1] || classes.allCharsMatch(getPath(), 3, new int[]{45}))) || (Intrinsics.areEqual("view-source", scheme) || Intrinsics.areEqual("magnet", scheme) || Intrinsics.areEqual("sms", scheme) || Intrinsics.areEqual("tel", scheme) || Intrinsics.areEqual("mailto", scheme) || Intrinsics.areEqual("geo", scheme) || Intrinsics.areEqual("tg", scheme)));
            } else {
                return indexOfSchemeEnd < 0;
            }
        }
        if (this.pathRange == null) {
            return false;
        }
        // A positive index before the path start lies in the host, port or user info text, which
        // rejects the URL.
        if (indexOfSchemeEnd > 0 && indexOfSchemeEnd < this.pathRange[0]) {
            return false;
        }
        return isValidHost(getHost());
    }
    /**
     * Lowercased with Locale.ROOT so the scheme comparisons in checkValidity do not depend on the
     * device locale; "HTTP" yields "http".
     */
    public final String getScheme() {
        if (!hasScheme()) {
            return null;
        }
        String substringOf = substringOf(this.schemeRange);
        if (substringOf != null) {
            Locale root = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(root, "ROOT");
            return substringOf.toLowerCase(root);
        }
        return null;
    }
    /**
     * Null for a missing, short or reversed range, while an empty range such as {5, 5} gives "",
     * so callers can tell an absent part from an empty one.
     */
    public final String substringOf(int[] range) {
        if (range == null || range.length < 2 || range[1] < range[0]) {
            return null;
        }
        String source = this.url;
        Intrinsics.checkNotNull(source);
        String substring = source.substring(range[0], range[1]);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }

    // -- Interface methods --

    public final String getFragment() {
        return substringOf(this.fragmentRange);
    }
    /**
     * Lowercased with Locale.ROOT, like the scheme, so host checks compare against lowercase text.
     */
    public final String getHost() {
        String substringOf = substringOf(this.hostRange);
        if (substringOf == null) {
            return null;
        }
        Locale root = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(root, "ROOT");
        return substringOf.toLowerCase(root);
    }
    public final int[] getHostRange() {
        return this.hostRange;
    }
    public final String getLastPathComponent() {
        return substringOf(getLastPathComponentRange());
    }
    public final int[] getLastPathComponentRange() {
        if (this.pathRange == null) {
            return null;
        }
        int[] path = this.pathRange;
        Intrinsics.checkNotNull(path);
        int end = path[1];
        String source = this.url;
        Intrinsics.checkNotNull(source);
        // an empty path at the very start has no preceding character to inspect
        if (end > 0 && source.charAt(end - 1) == '/') {
            end--;
        }
        int[] pathStart = this.pathRange;
        Intrinsics.checkNotNull(pathStart);
        return makeRange(Math.max(pathStart[0], StringsKt.lastIndexOf(this.url, '/', end - 1, false) + 1), end);
    }
    public final String getPath() {
        return substringOf(this.pathRange);
    }
    public final String getPort() {
        return substringOf(this.portRange);
    }
    public final String getQuery() {
        return substringOf(this.queryRange);
    }
    public final String getUserInfo() {
        return substringOf(this.userInfoRange);
    }
    public final boolean hasScheme() {
        return this.schemeRange != null;
    }
    public final boolean getValidUrl() {
        return this.validUrl;
    }
    @Override
    public String toString() {
        // Each getter re-slices url, so this prints the parts exactly as the current ranges
        // describe them.
        return "UrlParser{url='" + url + "', scheme=" + getScheme() + ", userInfo=" + getUserInfo() + ", host=" + getHost() + ", port=" + getPort() + ", path=" + getPath() + ", lastPathComponent=" + getLastPathComponent() + ", query=" + getQuery() + ", fragment=" + getFragment() + ", validUrl=" + this.validUrl + "}";
    }

    // -- Companion --

    public static final class Companion {
        public Companion() {
        }
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Parsing happens inside the constructor, so the returned object is already parsed.
         */
        public final UrlParser create(String url) {
            return new UrlParser(url);
        }
    }

    // -- Constructor --

    public UrlParser(String url) {
        // Trimming happens before parse, so leading or trailing spaces never shift the ranges.
        this.url = url != null ? StringsKt.trim(url).toString() : null;
        parse();
    }
    /**
     * Resets every range first so that a repeated call leaves no stale parts. Each part found on
     * the right moves length back to its delimiter, so later searches stay to the left of it.
     */
    public final void parse() {
        this.schemeRange = null;
        this.userInfoRange = null;
        this.hostRange = null;
        this.portRange = null;
        this.pathRange = null;
        this.queryRange = null;
        this.fragmentRange = null;
        this.validUrl = false;
        if (url == null || url.length() == 0) {
            return;
        }
        int length = url.length();
        // The scheme candidate is the text before the first colon; with no colon the end is -1 and
        // parseHost returns null.
        this.schemeRange = parseHost(0, StringsKt.indexOf(this.url, ':', 0, false));
        int[] scheme = this.schemeRange;
        int start = 0;
        if (scheme != null) {
            Intrinsics.checkNotNull(scheme);
            int afterScheme = scheme[1] + 1;
            int next = afterScheme + 1;
            // Only a "//" after the colon starts an authority; otherwise everything after the
            // colon is the path, as with "mailto:a@b" giving scheme {0, 6}, path {7, 10} and no
            // host.
            if (next < length && url.charAt(afterScheme) == '/' && url.charAt(next) == '/') {
                start = afterScheme + 2;
            } else {
                this.pathRange = makeRange(afterScheme, length);
                this.validUrl = checkValidity();
                return;
            }
        }
        if (start >= length) {
            this.validUrl = checkValidity();
            return;
        }
        int hashIndex = StringsKt.lastIndexOf(url, '#', length, false);
        this.fragmentRange = makeRange(hashIndex, length);
        if (this.fragmentRange != null) {
            Intrinsics.checkNotNull(this.fragmentRange);
            length = this.fragmentRange[0];
            int[] fragment = this.fragmentRange;
            Intrinsics.checkNotNull(fragment);
            // The start moves past the '#' only after length has taken the '#' index.
            fragment[0] = fragment[0] + 1;
        }
        // A '?' that appears only inside the fragment lies past length, so makeRange returns null
        // and there is no query.
        int[] query = makeRange(StringsKt.indexOf(url, '?', start, false), length);
        this.queryRange = query;
        if (query != null) {
            Intrinsics.checkNotNull(query);
            length = query[0];
            int[] queryBounds = this.queryRange;
            Intrinsics.checkNotNull(queryBounds);
            queryBounds[0] = queryBounds[0] + 1;
        }
        int[] path = makeRange(StringsKt.indexOf(url, '/', start, false), length);
        this.pathRange = path;
        if (path != null) {
            Intrinsics.checkNotNull(path);
            length = path[0];
        } else {
            // Without a slash the path becomes an empty range at the end of the authority, so
            // getPath returns "" rather than null.
            this.pathRange = new int[]{length, length};
        }
        int colonIndex = StringsKt.lastIndexOf(url, ':', length, false);
        if (colonIndex > 0 && colonIndex < length) {
            boolean digitsOnly = true;
            // An empty text after the colon, as in "a.b:/", still counts as an empty port, and the
            // colon is cut from the host.
            if (colonIndex + 1 != length) {
                CharClasses charClasses = CharClasses.instance;
                String substring = url.substring(colonIndex + 1, length);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                digitsOnly = CharClasses.allCharsMatch$default(charClasses, substring, 4, null, 4, null);
            }
            if (digitsOnly) {
                int[] port = makeRange(colonIndex + 1, length);
                this.portRange = port;
                if (port != null) {
                    Intrinsics.checkNotNull(port);
                    // port[0] - 1 is the colon itself, so the host ends before it.
                    length = port[0] - 1;
                }
            }
        }
        // An '@' counts only when it lies before the host end found so far, so an '@' in the path
        // or query is ignored.
        int atIndex = StringsKt.indexOf(url, '@', start, false);
        if (atIndex > 0 && atIndex <= length) {
            int[] userInfo = makeRange(start, atIndex);
            this.userInfoRange = userInfo;
            if (userInfo != null) {
                Intrinsics.checkNotNull(userInfo);
                start = userInfo[1] + 1;
            }
        }
        // Whatever lies between the user info (or the slashes) and the port, path, query or
        // fragment is the host; it may be empty.
        this.hostRange = makeRange(start, length);
        this.validUrl = checkValidity();
    }
    /**
     * A negative start, which is how a -1 from indexOf or lastIndexOf reaches here, gives null, as
     * does end before start; equal bounds give an empty range.
     */
    public final int[] makeRange(int start, int end) {
        if (start < 0 || end < start) {
            return null;
        }
        return new int[]{start, end};
    }
    /**
     * Used above to check the scheme candidate {start, end}: the first character must pass mask 3,
     * and every character must pass mask 7 or be '+', '.' or '-'.
     */
    public final int[] parseHost(int start, int end) {
        if (end <= start || start < 0) {
            return null;
        }
        CharClasses classes = CharClasses.instance;
        String source = url;
        Intrinsics.checkNotNull(source);
        if (!CharClasses.matchesMask$default(classes, source.charAt(start), 3, null, 4, null)) {
            return null;
        }
        String substring = url.substring(start, end);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        if (!classes.allCharsMatch(substring, 7, new int[]{'+', '.', '-'})) {
            return null;
        }
        if (end - start == 7) {
            String candidate = url.substring(start, end);
            Intrinsics.checkNotNullExpressionValue(candidate, "substring(...)");
            Locale root = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(root, "ROOT");
            String lowerCase = candidate.toLowerCase(root);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            if (Intrinsics.areEqual("localhost", lowerCase)) {
                return null;
            }
        }
        // When the '.' test passes, the candidate is parsed as a URL of its own. It has no colon,
        // so that nested parse finds no scheme and cannot recurse further. If it comes out valid,
        // the text before the colon is not taken as a scheme.
        if (StringsKt.indexOf(url, '.', start, false) < end) {
            String hostCandidate = url.substring(start, end);
            Intrinsics.checkNotNullExpressionValue(hostCandidate, "substring(...)");
            if (new UrlParser(hostCandidate).validUrl) {
                return null;
            }
        }
        return new int[]{start, end};
    }
    /**
     * Negates containsAnyOf, so true means none of the listed characters was found. The strict set
     * (lenient false) also holds '%' and '_', so a host with '_' passes the lenient check but
     * fails the strict one.
     */
    public final boolean hasIllegalChars(String str, boolean lenient) {
        return !(lenient ? CharClasses.instance.containsAnyOf(str, new int[]{33, '#', '$', '&', '\"', '\'', '(', ')', '*', '+', ',', '/', ';', '<', '=', '>', '?', '@', '\\', '^', '`', '{', '|', '}', '~'}) : CharClasses.instance.containsAnyOf(str, new int[]{33, '#', '$', '%', '&', '\"', '\'', '(', ')', '*', '+', ',', '/', ';', '<', '=', '>', '?', '@', '\\', '^', '_', '`', '{', '|', '}', '~'}));
    }
    public final boolean isIpv4Address(String str) {
        boolean valid = false;
        if (str != null && str.length() >= 7) {
            int octet = 0;
            int parts = 1;
            for (int index = 0; index < str.length(); index++) {
                char ch = str.charAt(index);
                if (Intrinsics.compare(ch, 48) >= 0 && Intrinsics.compare(ch, 57) <= 0) {
                    // Builds the current part's value digit by digit; leading zeros add nothing,
                    // so "010" counts as 10.
                    octet = (octet * 10) + Integer.parseInt("" + ch);
                    if (octet > 255) {
                        return false;
                    }
                } else if (ch != '.') {
                    return false;
                } else {
                    parts++;
                    if (parts > 4) {
                        return false;
                    }
                    octet = 0;
                }
            }
            if (parts == 4) {
                valid = true;
            }
        }
        return valid;
    }
    /**
     * Checks run in order. "localhost", or a host wholly passing mask 6 when a scheme exists, is
     * accepted at once. A bracketed host needs more than three characters, with an inside of
     * mask-8 characters or ':'. A leading or trailing dot, a "..", or any strict-set character
     * rejects the host. A path of exactly "/" then accepts. Otherwise a dot is required, and the
     * last label decides: labels passing mask 4 need a full IPv4 address, and others must be a
     * keyword to KeywordChecker.
     */
    public final boolean isValidHost(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        if (Intrinsics.areEqual("localhost", str) || (this.schemeRange != null && CharClasses.allCharsMatch$default(CharClasses.instance, str, 6, null, 4, null))) {
            return true;
        }
        if (str.charAt(0) == '[' && str.charAt(str.length() - 1) == ']') {
            return str.length() > 3 && CharClasses.instance.allCharsMatch(str.substring(1, str.length() - 1), 8, new int[]{':'});
        }
        int lastDot = StringsKt.lastIndexOf(str, '.', str.length() - 1, false);
        if (lastDot == str.length() - 1 || str.charAt(0) == '.' || (lastDot > 0 && StringsKt.contains(str, "..", false))) {
            return false;
        }
        if (!hasIllegalChars(str, false)) {
            return false;
        }
        if (Intrinsics.areEqual("/", getPath())) {
            return true;
        }
        if (lastDot < 0) {
            return false;
        }
        String substring = str.substring(lastDot + 1);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return CharClasses.allCharsMatch$default(CharClasses.instance, substring, 4, null, 4, null) ? isIpv4Address(str) : KeywordChecker.instance.isKeyword(substring);
    }
}
