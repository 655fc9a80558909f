/*
 * Stateless string helpers that sort URLs by scheme prefix, pull out host, authority, site name,
 * query values and file extensions, and turn typed input into either a URL or a search URL.
 * getSiteName builds on getHostname and isIpAddress, getFileExtension on getExtensionRange, and
 * getQueryParam on findQueryParam starting at offset 0. normalizeUrl and isValidUrl rely on
 * UrlParser for validity and the host's character range. toJsDelivrUrl rewrites several
 * code-hosting URL shapes to one mirror form, and buildHtmlDataUri wraps escaped text in a small
 * HTML page inside a data URI.
 */
package app.browser.url;

import java.util.Locale;
import kotlin.text.StringsKt;

public final class UrlHelper {
    /**
     * Shared singleton; the class keeps no state, so callers can use it from anywhere.
     */
    public static final UrlHelper instance = new UrlHelper();

    /**
     * Lengths outside 2 to 5 are rejected before hashing. The text is lower-cased with Locale.ROOT
     * so the match ignores case, and the answer depends entirely on KeywordChecker.hash producing
     * one of the listed values.
     */
    public final boolean isKnownTopLevelDomain(String domain) {
        if (domain == null || domain.length() < 2 || domain.length() > 5) {
            return false;
        }
        // Known suffixes are matched by their hash value
        switch (KeywordChecker.instance.hash(domain.toLowerCase(Locale.ROOT))) {
            case 3847354:
            case 9568862:
            case 81264632:
            case 81930561:
            case 107123353:
            case 126179678:
            case 140994747:
            case 172819050:
            case 190100404:
            case 313906034:
            case 324664358:
            case 349563905:
            case 394057630:
            case 401942050:
            case 414455207:
            case 415430052:
            case 428139183:
            case 479113676:
            case 512218191:
            case 521295666:
            case 560628411:
            case 608526472:
            case 622106444:
            case 687482999:
            case 718140131:
            case 733429268:
            case 807282548:
            case 831243175:
            case 838714884:
            case 843086363:
            case 846958475:
            case 851561760:
            case 855761738:
            case 912646323:
            case 917017690:
            case 930611925:
            case 937672157:
            case 957034884:
            case 985168431:
            case 994678331:
            case 1000779705:
            case 1014739318:
            case 1103121146:
            case 1108586424:
            case 1123614135:
            case 1155674324:
            case 1161994020:
            case 1215239210:
            case 1234200878:
            case 1319876930:
            case 1321096783:
            case 1387028997:
            case 1413036331:
            case 1458270773:
            case 1558932844:
            case 1583569252:
            case 1625637477:
            case 1734170793:
            case 1739555145:
            case 1740189627:
            case 1768878331:
            case 1778226052:
            case 1792002250:
            case 1809528708:
            case 1810343100:
            case 1876522621:
            case 1944662444:
            case 1990761014:
            case 1999275047:
            case 2015764437:
            case 2022745637:
            case 2061805411:
            case 2072937858:
            case 2075848807:
            case 2093577775:
                return true;
            default:
                return false;
        }
    }

    /**
     * Same scheme as isKnownTopLevelDomain but limited to lengths 2 to 4. Several hash values
     * appear in both lists, so one input can satisfy both checks.
     */
    public final boolean isKnownCountrySuffix(String suffix) {
        if (suffix == null || suffix.length() < 2 || suffix.length() > 4) {
            return false;
        }
        // Known suffixes are matched by their hash value
        switch (KeywordChecker.instance.hash(suffix.toLowerCase(Locale.ROOT))) {
            case 28452687:
            case 64265976:
            case 81264632:
            case 126179678:
            case 165189410:
            case 332272014:
            case 349563905:
            case 386741379:
            case 389695411:
            case 401942050:
            case 549370325:
            case 689844662:
            case 763428773:
            case 796594828:
            case 800031551:
            case 819479319:
            case 932348892:
            case 985168431:
            case 994678331:
            case 1007696517:
            case 1115827628:
            case 1172229415:
            case 1173231464:
            case 1307856461:
            case 1454795260:
            case 1558932844:
            case 1592227892:
            case 1625637477:
            case 1693611228:
            case 1739555145:
            case 1760659091:
            case 1775475377:
            case 1999275047:
            case 2013460932:
            case 2015764437:
            case 2061805411:
            case 2093577775:
                return true;
            default:
                return false;
        }
    }

    // Keeps two labels for com/net/org/gov/co/edu hosts, three for github.io and other suffixes
    public final String getSiteName(String url) {
        // getHostname returns empty for text without "://", so scheme-less input such as
        // "example.com" yields an empty site name.
        String hostname = getHostname(url);
        if (hostname.length() == 0) {
            return "";
        }
        // IP literals are returned whole, because trimming labels would cut octets apart.
        if (isIpAddress(hostname)) {
            return hostname;
        }

        int lastDotIndex = hostname.lastIndexOf('.');
        // A host with one or two labels has nothing to trim and is returned unchanged.
        if (lastDotIndex < 0) {
            return hostname;
        }
        int secondLastDotIndex = hostname.lastIndexOf('.', lastDotIndex - 1);
        if (secondLastDotIndex < 0) {
            return hostname;
        }

        String tld = hostname.substring(lastDotIndex + 1);
        Locale locale = Locale.ROOT;
        String tldLower = tld.toLowerCase(locale);

        String secondLevelLabel = hostname.substring(secondLastDotIndex + 1, lastDotIndex);
        String secondLevelLabelLower = secondLevelLabel.toLowerCase(locale);

        if ("io".equalsIgnoreCase(tldLower) && "github".equalsIgnoreCase(secondLevelLabelLower)) {
            // Keeps the user label as well, e.g. "a.b.github.io" becomes "b.github.io"; a bare
            // "b.github.io" has no third dot and is returned as is.
            int thirdLastDotIndex = hostname.lastIndexOf('.', secondLastDotIndex - 1);
            if (thirdLastDotIndex < 0) {
                return hostname;
            }
            String thirdLevelHost = hostname.substring(thirdLastDotIndex + 1);
            return thirdLevelHost;
        }

        String[] commonSecondLevelDomains = {"com", "net", "org", "gov", "co", "edu"};
        int i = 0;
        while (true) {
            if (i >= 6) {
                int thirdLastDotIndex2 = hostname.lastIndexOf('.', secondLastDotIndex - 1);
                return thirdLastDotIndex2 < 0 ? hostname : hostname.substring(thirdLastDotIndex2 + 1);
            }
            if (commonSecondLevelDomains[i].equalsIgnoreCase(tldLower)) {
                String threeLevelHost = hostname.substring(secondLastDotIndex + 1);
                return threeLevelHost;
            }
            i++;
        }
    }

    public final boolean isHttpUri(String url) {
        // The length check ensures the 7-character prefix exists before substring is called; the
        // same guard pattern is used by the prefix checks below.
        return url != null && url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("http://");
    }

    public final boolean isHttpsUri(String text) {
        return text != null && text.length() > 7 && text.substring(0, 8).equalsIgnoreCase("https://");
    }

    public final boolean isWebUrl(String text) {
        return text != null && text.length() > 6 && (isHttpUri(text) || isHttpsUri(text));
    }

    public final boolean isValidUrl(String url) {
        return UrlParser.Companion.create(url).getValidUrl();
    }

    public final boolean isJavascriptUri(String text) {
        return text != null && text.length() > 10 && text.substring(0, 11).equalsIgnoreCase("javascript:");
    }

    public final boolean isDataUri(String text) {
        return text != null && text.length() > 4 && text.substring(0, 5).equalsIgnoreCase("data:");
    }

    public final boolean isFileUri(String url) {
        return url != null && url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("file://");
    }

    public final boolean isAboutUrl(String text) {
        return text != null && text.length() > 6 && text.substring(0, 6).equalsIgnoreCase("about:");
    }

    public final boolean isViewSourceUrl(String url) {
        return url != null && url.length() > 12 && url.substring(0, 12).equalsIgnoreCase("view-source:");
    }

    /**
     * Both the body text and the title are HTML-escaped, and a null or empty title becomes
     * "Untitled". The whole page is then URI-encoded, with the raw page used whenever encodeUri
     * returns null.
     */
    public final String buildHtmlDataUri(String html, String title) {
        HtmlEntities escaper = HtmlEntities.INSTANCE;
        String escapedHtml = escaper.escapeHtml(html == null ? "" : html);
        if (title == null || title.length() == 0) {
            title = "Untitled";
        }
        String page = "<head><title>" + escaper.escapeHtml(title) + "</title><meta charset=\"utf-8\" name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no, minimal-ui\"><style>body{font-family:-apple-system;text-align:center;margin-top:120px;color:black}@media(prefers-color-scheme:dark){body{color:white}}</style></head><body>" + escapedHtml + "</body>";
        String encodedHtml = escaper.encodeUri(page);
        if (encodedHtml == null) {
            encodedHtml = page;
        }
        return "data:text/html," + encodedHtml;
    }

    // Maps jsDelivr, GitHub and unpkg URLs to their fastly.jsdelivr.net mirror
    public final String toJsDelivrUrl(String url) {
        if (url != null && url.length() != 0 && !url.startsWith("https://fastly.jsdelivr.net/")) {
            if (url.length() > 25 && url.startsWith("https://cdn.jsdelivr.net/")) {
                String path = url.substring(25);
                return "https://fastly.jsdelivr.net/" + path;
            }
            if (url.length() > 34 && url.startsWith("https://raw.githubusercontent.com/")) {
                int ownerEnd = url.indexOf('/', 34);
                if (ownerEnd >= 0) {
                    int repoEnd = url.indexOf('/', ownerEnd + 1);
                    if (repoEnd > 0) {
                        String repo = url.substring(34, repoEnd);
                        String path = url.substring(repoEnd + 1);
                        return "https://fastly.jsdelivr.net/gh/" + repo + "@" + path;
                    }
                }
                return null;
            }
            if (url.length() > 19 && url.startsWith("https://github.com/")) {
                int blobIndex = url.indexOf("/blob/", 19);
                if (blobIndex != -1 && blobIndex < url.length() - 6) {
                    String repo = url.substring(19, blobIndex);
                    String path = url.substring(blobIndex + 6);
                    return "https://fastly.jsdelivr.net/gh/" + repo + "@" + path;
                }
                return null;
            }
            if (url.length() > 18 && url.startsWith("https://unpkg.com/")) {
                String path = url.substring(18);
                return "https://fastly.jsdelivr.net/npm/" + path;
            }
        }
        return null;
    }

    /**
     * Input that is empty or that UrlParser rejects is sent to the search template with the raw
     * text. Valid input is trimmed and rebuilt from the prefix, host and suffix, using the
     * parser's host range as indices into the trimmed text.
     */
    public final String normalizeUrl(String url, String searchUrl) {
        UrlParser urlParser = UrlParser.Companion.create(url);
        if (url != null && url.length() != 0 && urlParser.getValidUrl()) {
            String trimmed = StringsKt.trim(url).toString();
            StringBuilder sb = new StringBuilder();
            int[] hostPos = urlParser.getHostRange();
            if (!urlParser.hasScheme()) {
                String defaultScheme = "http://";
                if (hostPos != null) {
                    urlParser.getHost();
                    String hostname = trimmed.substring(hostPos[0], hostPos[1]);
                    String[] searchEngines = {
                        "baidu.", "google.", "youtube.", "facebook.", "sina.", "163.",
                        "bilibili.", "douban.", "vendorsite.", "twitter.", "bing.", "duckduckgo.", "sogou."
                    };
                    boolean isSearchEngine = false;
                    int i = 0;
                    while (true) {
                        if (i < 13) {
                            int index = hostname.indexOf(searchEngines[i]);
                            // A label counts only when it starts the host or follows a dot. For
                            // example, "m.google.com" matches, while "notgoogle.com" does not.
                            // Only the first occurrence of each label is examined.
                            if ((index <= 0 || hostname.charAt(index - 1) != '.') && index != 0) {
                                i++;
                            } else {
                                isSearchEngine = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (isSearchEngine) {
                        defaultScheme = "https://";
                    }
                }
                sb.append(defaultScheme);
            }

            if (hostPos != null) {
                String prefix = trimmed.substring(0, hostPos[0]);
                sb.append(prefix);
                sb.append(isWebUrl(trimmed) ? Punycode.INSTANCE.encodeUrl(trimmed.substring(hostPos[0], hostPos[1])) : trimmed.substring(hostPos[0], hostPos[1]));
                if (hostPos[1] < trimmed.length()) {
                    String suffix = trimmed.substring(hostPos[1]);
                    sb.append(suffix);
                }
            } else {
                // Without a host range, a javascript: prefix in any case is rewritten in lower
                // case and the code after it is kept, so "JavaScript:alert(1)" becomes
                // "javascript:alert(1)".
                if (isJavascriptUri(trimmed)) {
                    sb.append("javascript:");
                    String jsCode = trimmed.substring(11);
                    trimmed = jsCode;
                }
                sb.append(trimmed);
            }
            return sb.toString();
        }
        return UrlUtils.INSTANCE.fillTemplate(searchUrl, url);
    }

    public final String getAuthority(String url) {
        if (url == null) {
            return "";
        }
        int begin = url.indexOf("://");
        if (begin == -1) {
            return "";
        }
        int begin2 = begin + 3;
        int end = url.indexOf('/', begin2);
        if (end == -1) {
            end = url.length();
        }
        String substring = url.substring(begin2, end);
        return substring;
    }

    public final String getHostname(String url) {
        if (url == null) {
            return "";
        }
        int begin = url.indexOf("://");
        if (begin == -1) {
            return "";
        }
        int begin2 = begin + 3;
        int end = url.indexOf('/', begin2);
        if (end == -1) {
            end = url.length();
        }
        String substring = url.substring(begin2, end);
        int index = substring.indexOf(':');
        if (index != -1) {
            String substring2 = substring.substring(0, index);
            return substring2;
        }
        return substring;
    }

    public final String getQueryParam(String url, String suffix, boolean isEscaped) {
        return findQueryParam(url, suffix, 0, isEscaped);
    }

    public final String findQueryParam(String url, String suffix, int position, boolean isEscaped) {
        // Null when the url or name is null or empty, or when the name plus the start offset
        // reaches the url's length.
        if (url == null || url.length() == 0 || suffix == null || suffix.length() == 0 || suffix.length() + position >= url.length()) {
            return null;
        }
        int suffixLen = suffix.length();
        // A match counts only when a '?' or '&' directly precedes it. Otherwise the search resumes
        // just past the rejected match, and it returns null once no occurrence remains.
        do {
            int index = url.indexOf(suffix, position);
            if (index < 0) {
                return null;
            }
            if (index > 0) {
                char charAt = url.charAt(index - 1);
                if (charAt == '&' || charAt == '?') {
                    position = index + suffixLen;
                    break;
                }
            }
            position = index + suffixLen;
        } while (position >= 0);
        int end = url.indexOf('&', position);
        int hashIndex = url.indexOf('#', position);
        if (hashIndex > 0 && (hashIndex < end || end < 0)) {
            end = hashIndex;
        }
        if (end < 0) {
            end = url.length();
        }
        return isEscaped ? HtmlEntities.INSTANCE.decodeUri(url.substring(position, end)) : url.substring(position, end);
    }

    /**
     * Returns the extension in lower case, or null when getExtensionRange finds none.
     */
    public final String getFileExtension(String url) {
        int[] range = getExtensionRange(url);
        if (range != null && range.length == 2 && url != null) {
            String substring = url.substring(range[0], range[1]);
            if (substring != null) {
                return substring.toLowerCase(Locale.ROOT);
            }
            return null;
        }
        return null;
    }

    public final boolean isIpAddress(String str) {
        // Any text starting with '[' or containing ':' is treated as an IPv6-style literal.
        if (str.startsWith("[") || str.contains(":")) {
            return true;
        }
        int dotCount = 0;
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (charAt == '.') {
                dotCount++;
            } else if (charAt < '0' || charAt > '9') {
                return false;
            }
        }
        return dotCount == 3;
    }

    public final int[] getExtensionRange(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        int end = url.length();
        int dotIndex = -1;
        // Scans from the end. Each '?' or '#' moves end left, so end finishes at the leftmost one.
        // A dot whose recorded position falls past end lies inside the query or fragment, so the
        // next dot to its left replaces it.
        for (int i = url.length() - 1; -1 < i; i--) {
            char charAt = url.charAt(i);
            if (charAt == '#' || charAt == '?') {
                end = i;
            } else if (charAt != '.') {
                if (charAt == '/') {
                    if (dotIndex == -1 || dotIndex > end) {
                        return null;
                    }
                    if (i < 2 || url.charAt(i - 1) != '/' || url.charAt(i - 2) != ':') {
                        break;
                    }
                    return null;
                }
            } else if (dotIndex == -1 || dotIndex > end) {
                dotIndex = i + 1;
            }
        }
        if (dotIndex != -1 && dotIndex < end) {
            return new int[]{dotIndex, end};
        }
        return null;
    }
}
