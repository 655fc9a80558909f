/*
 * Shortens URLs and hosts for display, finds http and https links inside free text, passes a URL's
 * host and path through the Punycode and HtmlEntities helpers, and matches a URL against a search
 * template to read a keyword out of it or write one into it. The class has no fields, so every
 * call shares only the singleton INSTANCE. extractUrls uses indexOfTerminator to find where each
 * link ends, and truncateOrFallback uses stripWwwPrefix. extractKeyword and fillTemplate both
 * treat "%s", "%S" and "%@" as the placeholder, but fillTemplate looks for "%@" first. Hostnames,
 * URL checks and query values come from UrlHelper.
 */
package app.browser.url;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class UrlUtils {
    public static final UrlUtils INSTANCE = new UrlUtils();

    public final int indexOfTerminator(String str, char opener, int start) {
        char closer;
        if (str == null || start >= str.length()) {
            return -1;
        }
        // quote and bracket pairs: the char right after an opener is its closer
        int pairIndex = StringsKt.indexOf("''\"\"{}()[]\u300c\u300d\u3010\u3011\uff08\uff09\u2018\u2019\u201c\u201d", opener, 0, false);
        // Openers sit at even positions in the pair table, so an odd hit means the char is itself
        // a closer and gets no pairing. indexOf returns the first match, so a quote char that is
        // its own closer lands on the even slot.
        if (pairIndex >= 0 && pairIndex % 2 == 0) {
            closer = "''\"\"{}()[]\u300c\u300d\u3010\u3011\uff08\uff09\u2018\u2019\u201c\u201d".charAt(pairIndex + 1);
        } else {
            // An unpaired opener makes space the closer, so the link ends at the first space or
            // other whitespace.
            closer = ' ';
        }
        int length = str.length();
        for (int index = start; index < length; index++) {
            char charAt = str.charAt(index);
            if (charAt == closer || CharClasses.instance.isWhitespace(charAt)) {
                return index;
            }
        }
        return -1;
    }

    public final String stripWwwPrefix(String url) {
        String substring;
        String hostname = UrlHelper.instance.getHostname(url);
        // This also guards charAt(0) on an empty hostname.
        if (hostname.length() < 2) {
            return hostname;
        }
        // drops a leading "m." or "www." label when more labels follow
        int firstDot = StringsKt.indexOf(hostname, '.', 0, false);
        if (firstDot == 1 && hostname.charAt(0) == 'm' && StringsKt.indexOf(hostname, '.', firstDot + 1, false) != -1) {
            substring = hostname.substring(2);
        } else {
            if (firstDot != 3 || !StringsKt.startsWith(hostname, "www", false)
                    || StringsKt.indexOf(hostname, '.', firstDot + 1, false) == -1) {
                return hostname;
            }
            substring = hostname.substring(4);
        }
        return substring;
    }

    /**
     * Prefers the URL cut to max chars, then the stripped hostname cut to max chars, and otherwise
     * returns fallback as given, which may be null. Kotlin take throws on a negative max.
     */
    public final String truncateOrFallback(String url, String hostname, String fallback, int max) {
        if (url != null && url.length() != 0) {
            return StringsKt.take(url, max);
        }
        if (hostname != null && hostname.length() != 0) {
            return StringsKt.take(stripWwwPrefix(hostname), max);
        }
        return fallback;
    }

    // drops the scheme and a lone trailing slash, capped at 256 chars
    public final String getDisplayUrl(String urlToDisplay) {
        if (urlToDisplay == null || urlToDisplay.length() == 0) {
            return "";
        }
        int length = urlToDisplay.length();
        int start = 0;
        if (UrlHelper.instance.isWebUrl(urlToDisplay)) {
            // start points just past "://", so the scheme is dropped.
            start = StringsKt.indexOf(urlToDisplay, "://", 0, false) + 3;
            if (StringsKt.indexOf(urlToDisplay, '/', start, false) == length - 1) {
                length--;
            }
        }
        // For a URL longer than 256 chars after the scheme, only the first 256 chars from start
        // are kept.
        String substring = urlToDisplay.substring(start, Math.min(start + 256, length));
        return substring;
    }

    /**
     * Scans for each "://", keeps the links whose scheme is http or https, and returns those that
     * UrlHelper.isValidUrl accepts, in text order. Input shorter than 8 chars gives an empty list.
     */
    public final List<String> extractUrls(String textWithUrls) {
        if (textWithUrls == null || textWithUrls.length() < 8) {
            return CollectionsKt.emptyList();
        }
        String trimmed = StringsKt.trim(textWithUrls).toString();
        List<String> urls = new ArrayList<>();
        int searchFrom = 0;
        while (searchFrom < trimmed.length()) {
            int separator = StringsKt.indexOf(trimmed, "://", searchFrom, false);
            if (separator < 0) {
                break;
            }
            int schemeOffset;
            if (separator >= 5 && StringsKt.equals(trimmed.substring(separator - 5, separator), "https", true)) {
                schemeOffset = -5;
            } else if (separator >= 4 && StringsKt.equals(trimmed.substring(separator - 4, separator), "http", true)) {
                schemeOffset = -4;
            } else {
                searchFrom = separator + 3;
                continue;
            }
            int urlStart = schemeOffset + separator;
            char charAt = urlStart <= 0 ? ' ' : trimmed.charAt(urlStart - 1);
            int urlEnd = indexOfTerminator(trimmed, charAt, separator + 3);
            if (urlEnd < 0) {
                // When a link starts the text and nothing ends it, the whole text is one
                // unterminated link and the method returns an empty list rather than that link.
                if (urlStart == 0) {
                    return CollectionsKt.emptyList();
                }
                urlEnd = trimmed.length();
            }
            // At least one char must follow "://" before a candidate is checked.
            if (urlEnd > separator + 3) {
                String candidate = trimmed.substring(urlStart, urlEnd);
                if (UrlHelper.instance.isValidUrl(candidate)) {
                    urls.add(candidate);
                }
            }
            // The search resumes just past the terminator, so a closing bracket is not scanned
            // again.
            searchFrom = urlEnd + 1;
        }
        return urls;
    }

    /**
     * Returns url unchanged unless it has a "://" at index 4 or later and either has "xn--" in the
     * host or has a '%' after the first path slash. In those cases the host goes through
     * Punycode.decodeUrl and everything from the first '%' goes through HtmlEntities.decodeUri,
     * and the rest is copied as is.
     */
    public final String normalizeUrl(String url) {
        if (url == null || url.length() < 8) {
            return url;
        }
        int separator = StringsKt.indexOf(url, "://", 0, false);
        if (separator >= 4) {
            if (separator >= 5) {
                String substring = url.substring(separator - 5, separator);
                if (!StringsKt.equals("https", substring, true)) {
                    String substring2 = url.substring(separator - 4, separator);
                    if (!StringsKt.equals("http", substring2, true)) {
                        return url;
                    }
                }
            }
            String str = url;
            int hostStart = separator + 3;
            int pathStart = StringsKt.indexOf(str, '/', hostStart, false);
            int punycodeAt = StringsKt.indexOf(str, "xn--", hostStart, false);
            // An "xn--" found at or past the first path slash is in the path, so it is ignored.
            if (punycodeAt > 0 && pathStart >= 0 && punycodeAt >= pathStart) {
                punycodeAt = -1;
            }
            // With no path slash, everything after "://" is treated as host and handed to
            // decodeUrl.
            if (pathStart < 0) {
                if (punycodeAt < 0) {
                    return url;
                }
                String substring3 = url.substring(0, hostStart);
                Punycode punycode = Punycode.INSTANCE;
                String substring4 = url.substring(hostStart);
                String concat = substring3.concat(punycode.decodeUrl(substring4));
                return concat;
            }
            // Percent escapes are looked for only after the first path slash, so the host part is
            // never passed to decodeUri.
            int percentAt = StringsKt.indexOf(url, '%', pathStart + 1, false);
            if (punycodeAt >= 0 || percentAt >= 0) {
                StringBuilder sb = new StringBuilder();
                if (punycodeAt > 0) {
                    String substring5 = url.substring(0, hostStart);
                    sb.append(substring5);
                    Punycode punycode2 = Punycode.INSTANCE;
                    String substring6 = url.substring(hostStart, pathStart);
                    sb.append(punycode2.decodeUrl(substring6));
                } else {
                    String substring7 = url.substring(0, pathStart);
                    sb.append(substring7);
                }
                // The path text before the first '%' is kept verbatim, and only the tail from that
                // '%' onward is decoded.
                if (percentAt > 0) {
                    String substring8 = url.substring(pathStart, percentAt);
                    sb.append(substring8);
                    HtmlEntities htmlEntities = HtmlEntities.INSTANCE;
                    String substring9 = url.substring(percentAt);
                    sb.append(htmlEntities.decodeUri(substring9));
                } else {
                    String substring10 = url.substring(pathStart);
                    sb.append(substring10);
                }
                return sb.toString();
            }
        }
        return url;
    }

    /**
     * Compares a visited URL with a search template and returns the decoded keyword, or null when
     * they do not match. If the template has a path, the two must share their host prefix or name
     * the same listed engine. The keyword is then cut from the path or from a query parameter,
     * depending on where the placeholder sits.
     */
    public final String extractKeyword(String url, String mayBeTemplatedUrl) {
        String str;
        if (url == null || url.length() == 0 || mayBeTemplatedUrl == null || mayBeTemplatedUrl.length() == 0) {
            return null;
        }
        // Searching from index 8 steps past the "//" of an http or https scheme to reach the slash
        // that ends the host.
        int templateSlash = StringsKt.indexOf(mayBeTemplatedUrl, '/', 8, false);
        if (templateSlash > 0) {
            int urlSlash = StringsKt.indexOf(url, '/', 8, false);
            if (urlSlash < 0) {
                return null;
            }
            // A match needs the first slash at the same index in both and the URL to start with
            // the template up to one char before that slash.
            if (urlSlash != templateSlash
                    || !StringsKt.startsWith(url, mayBeTemplatedUrl.substring(0, templateSlash - 1), false)) {
                // otherwise both must point at the same known search engine
                String[] engines = {".baidu.com", ".bing.com", "/www.google.com", ".sogou.com"};
                str = null;
                for (int index = 0; index < 4; index++) {
                    if (StringsKt.lastIndexOf(mayBeTemplatedUrl, engines[index], templateSlash, false) > 0
                            && StringsKt.lastIndexOf(url, engines[index], urlSlash, false) > 0) {
                        str = engines[index];
                        break;
                    }
                }
                if (str == null) {
                    return null;
                }
            }
            // For this engine, a template whose path holds "/s?" rejects a URL without it.
            if (StringsKt.lastIndexOf(url, ".baidu.com", urlSlash, false) > 0
                    && StringsKt.indexOf(mayBeTemplatedUrl, "/s?", templateSlash, false) > 0
                    && StringsKt.indexOf(url, "/s?", urlSlash, false) < 0) {
                return null;
            }
        }
        int placeholderAt = StringsKt.indexOf(mayBeTemplatedUrl, "%s", 0, false);
        if (placeholderAt < 0) {
            placeholderAt = StringsKt.indexOf(mayBeTemplatedUrl, "%S", 0, false);
        }
        if (placeholderAt < 0) {
            placeholderAt = StringsKt.indexOf(mayBeTemplatedUrl, "%@", 0, false);
        }
        // length is the template prefix before the placeholder, or the whole template when there
        // is no placeholder.
        int length = placeholderAt < 0 ? mayBeTemplatedUrl.length() : placeholderAt;
        // A template that is only a placeholder, such as "%s", makes the whole URL the keyword.
        if (length == 0 && mayBeTemplatedUrl.length() == 2) {
            return url;
        }
        int queryAt = StringsKt.indexOf(mayBeTemplatedUrl, '?', 0, false);
        // A template with no path slash skips the host checks above, so the URL must start with
        // the template up to its '?' or its placeholder.
        if (templateSlash < 0) {
            if (queryAt > 0 && length > queryAt) {
                str = mayBeTemplatedUrl.substring(0, queryAt);
            } else {
                str = mayBeTemplatedUrl.substring(0, length);
            }
            if (!StringsKt.startsWith(url, str, false)) {
                return null;
            }
        }
        if (queryAt < 0 || length < queryAt) {
            String substring2 = mayBeTemplatedUrl.substring(0, length);
            if (!StringsKt.startsWith(url, substring2, false)) {
                return null;
            }
            // Text after the placeholder acts as a suffix that must appear in the URL, and the
            // keyword ends where it starts.
            if (length != mayBeTemplatedUrl.length() && length != mayBeTemplatedUrl.length() - 2) {
                String substring3 = mayBeTemplatedUrl.substring(length + 2);
                int suffixIndex = StringsKt.indexOf(url, substring3, length, false);
                if (suffixIndex < 0) {
                    return null;
                }
                length = suffixIndex;
            } else {
                int endIndex = StringsKt.indexOf(url, '?', length, false);
                if (endIndex < 0) {
                    endIndex = StringsKt.indexOf(url, '#', length, false);
                }
                length = endIndex < 0 ? url.length() : endIndex;
            }
            String substring4 = url.substring(substring2.length(), length);
            return HtmlEntities.INSTANCE.decodeUri(substring4);
        }
        int ampAt = StringsKt.lastIndexOf(mayBeTemplatedUrl, '&', length, false);
        if (ampAt >= 0) {
            queryAt = Math.max(queryAt, ampAt);
        }
        int nameStart = queryAt + 1;
        if (nameStart >= length) {
            return null;
        }
        String paramName = mayBeTemplatedUrl.substring(nameStart, length);
        UrlHelper urlHelper = UrlHelper.instance;
        String queryValue = urlHelper.findQueryParam(url, paramName, 0, false);
        // For this engine, the "wd=" parameter is tried as well when the template parameter is
        // absent from the URL.
        if (queryValue == null && StringsKt.lastIndexOf(mayBeTemplatedUrl, ".baidu.com", templateSlash, false) > 0) {
            paramName = "wd=";
            queryValue = urlHelper.findQueryParam(url, "wd=", 0, false);
        }
        if (queryValue == null) {
            return null;
        }
        // When the placeholder ends the template, the whole parameter value is the keyword.
        if (length == mayBeTemplatedUrl.length() || length == mayBeTemplatedUrl.length() - 2) {
            return HtmlEntities.INSTANCE.decodeUri(queryValue);
        }
        String templateValue = urlHelper.findQueryParam(mayBeTemplatedUrl, paramName, queryAt, false);
        // The URL's value must be at least as long as the template's value minus its two
        // placeholder chars.
        if (templateValue == null || queryValue.length() < templateValue.length() - 2) {
            return null;
        }
        // A template value of exactly 2 chars is the bare placeholder, so the URL value is used
        // whole.
        if (templateValue.length() != 2) {
            // the template value wraps the placeholder: cut the keyword out between its prefix and suffix
            int valuePlaceholderAt = StringsKt.indexOf(templateValue, "%s", 0, false);
            if (valuePlaceholderAt < 0) {
                valuePlaceholderAt = StringsKt.indexOf(templateValue, "%S", 0, false);
            }
            if (valuePlaceholderAt < 0) {
                valuePlaceholderAt = StringsKt.indexOf(templateValue, "%@", 0, false);
            }
            int suffixAt = -1;
            if (valuePlaceholderAt >= 0) {
                String suffix = templateValue.substring(valuePlaceholderAt + 2);
                // An empty suffix means the keyword runs to the end of the value. Otherwise it
                // ends at the suffix, which is searched for from the placeholder's offset.
                suffixAt = suffix.isEmpty() ? queryValue.length()
                        : StringsKt.indexOf(queryValue, suffix, valuePlaceholderAt, false);
            }
            if (suffixAt < 0) {
                return null;
            }
            queryValue = queryValue.substring(valuePlaceholderAt, suffixAt);
        }
        return HtmlEntities.INSTANCE.decodeUri(queryValue);
    }

    public final String fillTemplate(String template, String keyword) {
        if (template == null || template.length() == 0 || keyword == null || keyword.length() == 0) {
            return keyword;
        }
        String encodeOrNull = HtmlEntities.INSTANCE.encodeUri(StringsKt.trim(keyword).toString());
        if (encodeOrNull == null) {
            encodeOrNull = "";
        }
        StringBuilder sb = new StringBuilder();
        int placeholderAt = StringsKt.indexOf(template, "%@", 0, false);
        if (placeholderAt < 0) {
            placeholderAt = StringsKt.indexOf(template, "%s", 0, false);
        }
        if (placeholderAt < 0) {
            placeholderAt = StringsKt.indexOf(template, "%S", 0, false);
        }
        if (placeholderAt >= 0) {
            String substring = template.substring(0, placeholderAt);
            sb.append(substring);
            sb.append(encodeOrNull);
            int afterPlaceholder = placeholderAt + 2;
            String substring2 = template.substring(afterPlaceholder);
            sb.append(substring2);
        } else {
            sb.append(template);
            sb.append(encodeOrNull);
        }
        return sb.toString();
    }
}
