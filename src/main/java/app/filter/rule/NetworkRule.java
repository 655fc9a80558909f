package app.filter.rule;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * A request blocking (or, with OPTION_EXCEPTION, allowing) rule in lower case. In the pattern a
 * leading '|' anchors it at a domain ("||" in filter lists), '*' matches anything and '^' a
 * separator; anchors at the start or end of the address are options. Domains limit the rule to
 * pages on them, "~d" excludes d; the low option bits are the request types it applies to (none =
 * every type).
 */
public class NetworkRule {
    public static final int TYPE_SCRIPT = 0x1;
    public static final int TYPE_IMAGE = 0x2;
    public static final int TYPE_STYLESHEET = 0x4;
    public static final int TYPE_OBJECT = 0x8;
    public static final int TYPE_XHR = 0x10;
    public static final int TYPE_SUBDOCUMENT = 0x20;
    public static final int TYPE_DOCUMENT = 0x40;
    public static final int TYPE_MEDIA = 0x80;
    public static final int TYPE_FONT = 0x100;
    public static final int TYPE_WEBSOCKET = 0x200;
    public static final int TYPE_PING = 0x400;
    public static final int TYPE_OTHER = 0x800;
    /** Set on every request the page itself loads. */
    public static final int TYPE_RESOURCE = 0x1000;
    /**
     * Covers the thirteen type bits 0x1 to 0x1000. The options start at 0x10000, so they never
     * overlap a type.
     */
    public static final int TYPE_MASK = 0x1FFF;
    public static final int OPTION_THIRD_PARTY = 0x10000;
    public static final int OPTION_FIRST_PARTY = 0x20000;
    public static final int OPTION_EXCEPTION = 0x40000;
    public static final int OPTION_START_ANCHOR = 0x80000;
    public static final int OPTION_END_ANCHOR = 0x100000;

    public final String pattern;
    public final String[] domains;
    public final int options;
    /**
     * Built on first use by toRegex and cached there under its lock.
     */
    public Pattern regex;

    public NetworkRule(String pattern) {
        this(pattern, null, 0);
    }

    public NetworkRule(String pattern, String[] domains, int options) {
        this.pattern = pattern;
        this.domains = domains;
        this.options = options;
    }

    public String getPattern() {
        return pattern;
    }

    public String[] getDomains() {
        return domains;
    }

    public int getOptions() {
        return options;
    }

    public boolean isException() {
        return (options & OPTION_EXCEPTION) != 0;
    }

    /**
     * @param url lower-case address of the request
     * @param documentHost host of the page making it, or null
     * @param objectType TYPE_ bits of the request
     */
    public boolean matches(String url, String documentHost, int objectType, boolean thirdParty) {
        int types = options & TYPE_MASK;
        // A rule that names types needs at least one of them among the request's bits. A request
        // with no type bits never matches such a rule.
        if (types != 0 && (types & objectType) == 0) {
            return false;
        }
        // && binds tighter than ||. The rule fails when it wants third party and the request is
        // not, or wants first party and the request is.
        if ((options & OPTION_THIRD_PARTY) != 0 && !thirdParty || (options & OPTION_FIRST_PARTY) != 0 && thirdParty) {
            return false;
        }
        if (domains != null && !matchesDomain(documentHost)) {
            return false;
        }
        // find rather than matches: the pattern may occur anywhere in the address unless an anchor
        // says otherwise.
        return url != null && toRegex().matcher(url).find();
    }

    public final boolean matchesDomain(String host) {
        boolean included = false;
        boolean hasIncludes = false;
        for (String domain : domains) {
            boolean exclude = domain.startsWith("~");
            String d = exclude ? domain.substring(1) : domain;
            boolean onDomain = host != null && (host.equals(d) || host.endsWith("." + d));
            if (exclude) {
                if (onDomain) {
                    return false;
                }
            } else {
                hasIncludes = true;
                included |= onDomain;
            }
        }
        return !hasIncludes || included;
    }

    public final synchronized Pattern toRegex() {
        if (regex == null) {
            StringBuilder sb = new StringBuilder();
            // A null pattern, kept for a rule that has domains only, gives an empty regex that
            // finds a match in every address.
            String p = pattern == null ? "" : pattern;
            int start = 0;
            if (p.startsWith("|")) {
                sb.append("^[a-z][a-z0-9+.-]*:/+(?:[^/?#]*\\.)?");
                start = 1;
            } else if ((options & OPTION_START_ANCHOR) != 0) {
                sb.append('^');
            }
            for (int i = start; i < p.length(); i++) {
                char c = p.charAt(i);
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '^') {
                    // A separator is any character other than a letter, digit, '_', '.', '%' or
                    // '-', or the end of the address.
                    sb.append("(?:[^a-z0-9_.%-]|$)");
                } else if (Character.isLetterOrDigit(c)) {
                    sb.append(c);
                } else {
                    // Every other character is escaped, so regex metacharacters in the pattern
                    // match literally.
                    sb.append('\\').append(c);
                }
            }
            if ((options & OPTION_END_ANCHOR) != 0) {
                sb.append('$');
            }
            regex = Pattern.compile(sb.toString());
        }
        return regex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NetworkRule)) {
            return false;
        }
        NetworkRule other = (NetworkRule) o;
        return options == other.options && (pattern == null ? other.pattern == null : pattern.equals(other.pattern))
                && Arrays.equals(domains, other.domains);
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares.
        return 31 * (31 * (pattern == null ? 0 : pattern.hashCode()) + Arrays.hashCode(domains)) + options;
    }

    @Override
    public String toString() {
        return (isException() ? "@@" : "") + pattern;
    }
}
