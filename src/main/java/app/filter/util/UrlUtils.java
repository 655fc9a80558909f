/*
 * Address helpers and the filter parser of the ad blocker: token extraction for the network
 * store's index, host and base-domain extraction for party checks, request types guessed from
 * extensions, and parseFilter, which turns one filter list line into a NetworkRule or ElementRule.
 * download and updateMetadata fetch a list file and then read its title. All methods are static
 * and keep no state.
 */
package app.filter.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.filter.model.Subscription;
import app.filter.rule.ElementRule;
import app.filter.rule.NetworkRule;
import app.net.util.UrlResourceLoader;

/**
 * Address helpers and the filter list parser of the ad blocker.
 */
public class UrlUtils {
    /** Tokens are this long; NetworkRuleStoreImpl looks up windows of the same length. */
    public static final int TOKEN_LENGTH = 5;

    /**
     * Every window of TOKEN_LENGTH characters that holds no '*', '^' or '|', in order, each once;
     * null when there is none.
     */
    public static String[] getTokens(String text) {
        if (text == null || text.length() < TOKEN_LENGTH) {
            return null;
        }
        Set<String> tokens = new LinkedHashSet<>();
        int runStart = 0;
        // i runs one past the end so the last run is flushed. For "ab*cdefgh" the run "ab" is too
        // short, and "cdefgh" gives "cdefg" and "defgh".
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || "*^|".indexOf(text.charAt(i)) >= 0) {
                for (int j = runStart; j + TOKEN_LENGTH <= i; j++) {
                    tokens.add(text.substring(j, j + TOKEN_LENGTH));
                }
                runStart = i + 1;
            }
        }
        return tokens.isEmpty() ? null : tokens.toArray(new String[0]);
    }

    public static String findUnusedToken(String pattern, Set<String> used) {
        String[] tokens = getTokens(pattern);
        if (tokens != null) {
            for (String token : tokens) {
                // Gives the first token, in text order, that is not in used; null when every token
                // is taken or the text has none.
                if (!used.contains(token)) {
                    return token;
                }
            }
        }
        return null;
    }

    /**
     * Lower-case host of an address without user info or port; null when it has none.
     */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return null;
        }
        start += 3;
        int end = start;
        // The host part ends at the first '/', '?' or '#' after "://".
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start, end);
        int at = host.lastIndexOf('@');
        // lastIndexOf drops everything up to the last '@' as user info.
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.lastIndexOf(':');
        // A colon after any ']' is a port. "[::1]:8080" has ']' at 4 and its last colon at 5,
        // giving "[::1]"; "[::1]" alone has its last colon before ']' and stays whole.
        if (colon >= 0 && host.indexOf(']') < colon) {
            host = host.substring(0, colon);
        }
        return host.isEmpty() ? null : host.toLowerCase(Locale.ROOT);
    }

    /**
     * The registrable part of a host: its last two labels, or three when the second to last is a
     * short label under a country code ("a.b.co.uk" gives "b.co.uk"). Addresses stay whole.
     */
    public static String getBaseDomain(String host) {
        // Hosts with ':' (IPv6) or made of digits and dots (IPv4) come back unchanged.
        if (host == null || host.indexOf(':') >= 0 || host.matches("[0-9.]+")) {
            return host;
        }
        String[] labels = host.split("\\.");
        int n = labels.length;
        if (n <= 2) {
            return host;
        }
        // For "a.b.co.uk", "uk" has two letters and "co" three or fewer, so three labels are kept:
        // "b.co.uk". "x.ads.example.com" keeps two: "example.com".
        int keep = labels[n - 1].length() == 2 && labels[n - 2].length() <= 3 ? 3 : 2;
        StringBuilder sb = new StringBuilder();
        for (int i = n - keep; i < n; i++) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(labels[i]);
        }
        return sb.toString();
    }

    public static boolean isThirdParty(String host, String documentHost) {
        // An unknown host on either side counts as first party.
        if (host == null || documentHost == null) {
            return false;
        }
        return !getBaseDomain(host).equals(getBaseDomain(documentHost));
    }

    /**
     * Request type guessed from the file extension of the address; 0 when unknown.
     */
    public static int getObjectType(String url, String pageUrl) {
        if (url == null) {
            return 0;
        }
        String path = url.toLowerCase(Locale.ROOT);
        int end = path.length();
        // The path ends at the earlier of '?' and '#'.
        for (char c : new char[] {'?', '#'}) {
            int i = path.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        path = path.substring(0, end);
        // The page's own address is a document; it is compared as given, not lowered, and before
        // any extension is looked at.
        if (pageUrl != null && url.equals(pageUrl)) {
            return NetworkRule.TYPE_DOCUMENT;
        }
        String ext = path.substring(path.lastIndexOf('/') + 1);
        ext = ext.indexOf('.') >= 0 ? ext.substring(ext.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "js":
            case "mjs":
                return NetworkRule.TYPE_SCRIPT;
            case "css":
                return NetworkRule.TYPE_STYLESHEET;
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "webp":
            case "svg":
            case "ico":
            case "bmp":
            case "avif":
                return NetworkRule.TYPE_IMAGE;
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
            case "eot":
                return NetworkRule.TYPE_FONT;
            case "mp4":
            case "webm":
            case "mp3":
            case "m3u8":
            case "ogg":
            case "m4a":
                return NetworkRule.TYPE_MEDIA;
            case "htm":
            case "html":
                return NetworkRule.TYPE_SUBDOCUMENT;
            default:
                return 0;
        }
    }

    /**
     * Parses one line of a filter list: a NetworkRule, an ElementRule, or null when the line is
     * not a rule this blocker can use (comments included).
     */
    public static Object parseFilter(String line) {
        if (line == null) {
            return null;
        }
        line = line.trim();
        // '!' lines are comments and '[' lines are list headers.
        if (line.isEmpty() || line.startsWith("!") || line.startsWith("[")) {
            return null;
        }
        int hide = line.indexOf("##");
        int unhide = line.indexOf("#@#");
        int ext = line.indexOf("#?#");
        if (hide >= 0 || unhide >= 0 || ext >= 0) {
            // When several separators occur, "#@#" wins, then "#?#", then "##"; only "##" is two
            // characters long.
            int at = unhide >= 0 ? unhide : ext >= 0 ? ext : hide;
            int sepLength = hide == at ? 2 : 3;
            String selector = line.substring(at + sepLength).trim();
            if (selector.isEmpty()) {
                return null;
            }
            List<String> domains = new ArrayList<>();
            // The domains before the separator are comma separated and lower-cased; blank entries
            // are skipped.
            for (String d : line.substring(0, at).toLowerCase(Locale.ROOT).split(",")) {
                d = d.trim();
                if (d.isEmpty()) {
                    continue;
                }
                // An exception rule is stored under "~domain"; a "~domain" of a hiding rule too.
                domains.add(unhide == at && !d.startsWith("~") ? "~" + d : d);
            }
            // An exception needs at least one domain; without one the line gives null.
            if (unhide == at && domains.isEmpty()) {
                return null;
            }
            boolean onlyExcluded = true;
            for (String d : domains) {
                onlyExcluded &= d.startsWith("~");
            }
            // Only excluded sites: hidden everywhere ("" is the generic key) except on those sites.
            if (onlyExcluded && unhide != at && !domains.isEmpty()) {
                // For example "~a.com##.ad" gives domains ["~a.com", ""].
                domains.add("");
            }
            // "#?#" rules and selectors with ":has(" are marked OPTION_HAS.
            int options = selector.contains(":has(") || ext == at ? ElementRule.OPTION_HAS : 0;
            return new ElementRule(selector, domains.isEmpty() ? null : domains.toArray(new String[0]), options);
        }
        if (line.startsWith("0.0.0.0 ") || line.startsWith("127.0.0.1 ")) {
            String host = line.substring(line.indexOf(' ') + 1).trim().toLowerCase(Locale.ROOT);
            // Null when no host follows, when several hosts follow, or for "localhost".
            return host.isEmpty() || host.indexOf(' ') >= 0 || host.equals("localhost") ? null : new NetworkRule("|" + host + "^");
        }
        int options = 0;
        if (line.startsWith("@@")) {
            options |= NetworkRule.OPTION_EXCEPTION;
            line = line.substring(2);
        }
        // A pattern wrapped in slashes is treated as a regular expression; the length check keeps
        // a lone "/" as a plain pattern.
        if (line.startsWith("/") && line.endsWith("/") && line.length() > 1) {
            // Regular expression rules are not supported.
            return null;
        }
        String[] domains = null;
        // The last '$' starts the options, so a '$' earlier in the pattern stays part of it.
        int dollar = line.lastIndexOf('$');
        if (dollar >= 0) {
            int types = 0;
            int excludedTypes = 0;
            for (String option : line.substring(dollar + 1).toLowerCase(Locale.ROOT).split(",")) {
                option = option.trim();
                boolean negated = option.startsWith("~");
                String name = negated ? option.substring(1) : option;
                int type = typeOf(name);
                if (type != 0) {
                    if (negated) {
                        excludedTypes |= type;
                    } else {
                        types |= type;
                    }
                } else if (name.equals("third-party") || name.equals("3p")) {
                    // "~third-party" means first party, and "~first-party" means third party.
                    options |= negated ? NetworkRule.OPTION_FIRST_PARTY : NetworkRule.OPTION_THIRD_PARTY;
                } else if (name.equals("first-party") || name.equals("1p")) {
                    options |= negated ? NetworkRule.OPTION_THIRD_PARTY : NetworkRule.OPTION_FIRST_PARTY;
                } else if (option.startsWith("domain=")) {
                    domains = option.substring(7).split("\\|");
                } else if (!name.equals("match-case")) {
                    // Any other option makes the whole line unusable.
                    return null;
                }
            }
            if (excludedTypes != 0) {
                // With only exclusions, every type but TYPE_RESOURCE is the start. "$~image" gives
                // 0x1FFF & ~0x1000 = 0xFFF, then & ~0x2 = 0xFFD.
                types = (types == 0 ? NetworkRule.TYPE_MASK & ~NetworkRule.TYPE_RESOURCE : types) & ~excludedTypes;
                if (types == 0) {
                    // Excluding every type leaves no rule.
                    return null;
                }
            }
            options |= types;
            line = line.substring(0, dollar);
        }
        String pattern = line.toLowerCase(Locale.ROOT);
        // "||" keeps one '|', which toRegex reads as the domain anchor; a single '|' becomes
        // OPTION_START_ANCHOR and is removed.
        if (pattern.startsWith("||")) {
            pattern = pattern.substring(1);
        } else if (pattern.startsWith("|")) {
            options |= NetworkRule.OPTION_START_ANCHOR;
            pattern = pattern.substring(1);
        }
        // The length check keeps a lone "|": the line "||" leaves "|", which the check below
        // rejects.
        if (pattern.endsWith("|") && pattern.length() > 1) {
            options |= NetworkRule.OPTION_END_ANCHOR;
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        while (pattern.startsWith("*")) {
            pattern = pattern.substring(1);
        }
        // An empty pattern is kept only with domains. "$domain=a.com" becomes a rule with a null
        // pattern, whose regex is empty and so finds a match in every address on pages of a.com.
        if (pattern.isEmpty() && domains == null || pattern.equals("|")) {
            return null;
        }
        return new NetworkRule(pattern.isEmpty() ? null : pattern, domains, options);
    }

    public static int typeOf(String name) {
        // Maps option names and their short aliases to TYPE_ bits; 0 for anything else, which
        // parseFilter then tries as a party, domain or match-case option.
        switch (name) {
            case "script":
                return NetworkRule.TYPE_SCRIPT;
            case "image":
                return NetworkRule.TYPE_IMAGE;
            case "stylesheet":
            case "css":
                return NetworkRule.TYPE_STYLESHEET;
            case "object":
                return NetworkRule.TYPE_OBJECT;
            case "xmlhttprequest":
            case "xhr":
                return NetworkRule.TYPE_XHR;
            case "subdocument":
            case "frame":
                return NetworkRule.TYPE_SUBDOCUMENT;
            case "document":
            case "doc":
                return NetworkRule.TYPE_DOCUMENT;
            case "media":
                return NetworkRule.TYPE_MEDIA;
            case "font":
                return NetworkRule.TYPE_FONT;
            case "websocket":
                return NetworkRule.TYPE_WEBSOCKET;
            case "ping":
                return NetworkRule.TYPE_PING;
            case "other":
                return NetworkRule.TYPE_OTHER;
            default:
                return 0;
        }
    }

    /**
     * Downloads the list to path through a temporary file, so a failed download keeps the old one.
     */
    public static boolean download(String url, String path) {
        if (url == null || path == null) {
            return false;
        }
        File target = new File(path);
        // The temporary file sits beside the target with ".tmp" appended.
        File temp = new File(path + ".tmp");
        if (!UrlResourceLoader.downloadToFile(url, temp)) {
            temp.delete();
            return false;
        }
        // The old file is deleted before the rename; if either step fails, the temporary file is
        // removed and false returned.
        if (target.exists() && !target.delete() || !temp.renameTo(target)) {
            temp.delete();
            return false;
        }
        return true;
    }

    /**
     * After a download: the title from the list's "! Title:" header line and the time now.
     */
    public static void updateMetadata(Subscription subscription) {
        // The time is set even when there is no file or it cannot be read.
        subscription.setLastUpdated(System.currentTimeMillis());
        if (subscription.getFilePath() == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(subscription.getFilePath()))) {
            String line;
            // Only the first 50 lines are searched.
            for (int i = 0; i < 50 && (line = reader.readLine()) != null; i++) {
                // Matches a header such as "! Title: My List"; spaces after '!' are skipped and
                // "title:" is matched in any case.
                if (line.startsWith("!") && line.substring(1).trim().toLowerCase(Locale.ROOT).startsWith("title:")) {
                    // The title is the text after the first ':'. An empty title keeps the old one
                    // but still ends the search.
                    String title = line.substring(line.indexOf(':') + 1).trim();
                    if (!title.isEmpty()) {
                        subscription.setTitle(title);
                    }
                    break;
                }
            }
        } catch (IOException ignored) {
        }
    }
}
