package app.util2;

import androidx.core.util.Pair;

import app.browser.url.UrlHelper;

public class InternalUrls {
    /**
     * Takes everything after the prefix, including any later '&', and decodes it. A url that is
     * not a blocker jump, including null, comes back unchanged.
     */
    public static String extractBlockedUrl(String url) {
        if (!isBlockerUrl(url)) {
            return url;
        } else {
            String encoded = url.substring("v://blocker/jump?url=".length());
            return StringCodec.urlDecode(encoded);
        }
    }
    
    /**
     * The address a link to url should open: a blocker or error jump page stands for the page it
     * jumps to; any other url is itself.
     */
    public static String toDisplayUrl(String url) {
        // Blocker unwrapping runs first, so a blocker jump whose target is an error jump yields
        // the url inside the error jump.
        return extractErrorUrl(extractBlockedUrl(url));
    }

    public static String extractErrorUrl(String url) {
        if (!isErrorUrl(url)) {
            return url;
        } else {
            int argIndex = "v://error/jump?url=".length();
            int endIndex = url.indexOf('&', argIndex);
            endIndex = endIndex >= 0 ? endIndex : url.length();
            String encoded = url.substring(argIndex, endIndex);
            return StringCodec.urlDecode(encoded);
        }
    }
    
    public static Pair<String, String> parseBookmarksFolder(String url) {
        String folderId = extractFolderId(url);
        if (folderId == null || folderId.isEmpty()) {
            return Pair.create(null, null);
        }
        
        String param = "&folderName=";
        int startIndex = url.indexOf(param);
        if (startIndex < 0) {
            return Pair.create(folderId, null);
        } else {
            startIndex += param.length();
            int endIndex = url.indexOf('&', startIndex);
            endIndex = endIndex >= 0 ? endIndex : url.length();
            String encoded = url.substring(startIndex, endIndex);
            return Pair.create(folderId, StringCodec.urlDecode(encoded));
        }
    }
    
    public static String extractFolderId(String url) {
        if (!isBookmarksUrl(url)) {
            return null;
        }
        String param = "?folder=";
        int startIndex = url.indexOf(param);
        if (startIndex < 0) {
            return null;
        }
        
        startIndex += param.length();
        int endIndex = url.indexOf('&', startIndex);
        endIndex = endIndex >= 0 ? endIndex : url.length();
        
        return url.substring(startIndex, endIndex);
    }
    
    public static Pair<String[], String> parseRestoreIds(String url) {
        if (!isTabsUrl(url)) {
            return null;
        }
        
        String param = "/restore?ids=";
        int param1Index = url.indexOf(param);
        if (param1Index < 0) {
            return null;
        }
        
        String param2 = "&selected=";
        int param2Index = url.indexOf(param2);
        if (param2Index < 0) {
            String encoded = url.substring(param1Index + param.length());
            return Pair.create(encoded.split(","), null);
        } else {
            String encoded = url.substring(param1Index + param.length(), param2Index);
            return Pair.create(encoded.split(","), url.substring(param2Index + param2.length()));
        }
    }
    
    /**
     * Returns null for a url that is not a search url; otherwise the q= parameter is read through
     * UrlHelper.
     */
    public static String extractSearchQuery(String url) {
        if (!isSearchUrl(url)) {
            return null;
        }
        
        UrlHelper helper = UrlHelper.instance;
        return helper.getQueryParam(url, "q=", true);
    }
    
    /**
     * Unlike extractSearchQuery, a url that is not a translator url is returned unchanged rather
     * than null. The text stops at the first '&'.
     */
    public static String extractTranslateText(String url) {
        if (!isTranslatorUrl(url)) {
            return url;
        } else {
            String param = "v://translator/translate?text=";
            int argIndex = param.length();
            int endIndex = url.indexOf('&', argIndex);
            endIndex = endIndex >= 0 ? endIndex : url.length();
            String encoded = url.substring(argIndex, endIndex);
            return StringCodec.urlDecode(encoded);
        }
    }
    
    /**
     * The folder id is appended without encoding, so extractFolderId reads it back whole only if
     * it contains no '&'.
     */
    public static String buildBookmarksUrl(String folderId) {
        if (folderId == null || folderId.isEmpty()) {
            return "v://bookmarks";
        } else {
            return "v://bookmarks/?folder=" + folderId;
        }
    }
    
    public static String buildBlockerJump(String blockedUrl) {
        return "v://blocker/jump?url=" + StringCodec.urlEncode(blockedUrl);
    }
    
    /**
     * Only the name is encoded, and parseBookmarksFolder decodes it, so the pair round-trips. An
     * empty id falls back to the bookmarks root, and an empty name to the id-only form.
     */
    public static String buildBookmarksFolderUrl(String folderId, String folderName) {
        if (folderId == null || folderId.isEmpty()) {
            return "v://bookmarks";
        }
        
        if (folderName == null || folderName.isEmpty()) {
            return buildBookmarksUrl(folderId);
        } else {
            return "v://bookmarks/?folder=" + folderId
                    + "&folderName=" + StringCodec.urlEncode(folderName);
        }
    }
    
    /**
     * Only web, file and data addresses are wrapped; anything else, internal urls included, is
     * returned as is, so an error jump never wraps an internal page.
     */
    public static String buildErrorJump(String originalUrl) {
        if (UrlHelper.instance.isWebUrl(originalUrl)
                || UrlHelper.instance.isFileUri(originalUrl)
                || UrlHelper.instance.isDataUri(originalUrl)) {
            return "v://error/jump?url=" + StringCodec.urlEncode(originalUrl);
        } else {
            return originalUrl;
        }
    }
    
    public static String buildTranslateUrl(String text) {
        return "v://translator/translate?text=" + StringCodec.urlEncode(text);
    }
    
    public static String buildRestoreUrl(String[] tabIds, String selectedId) {
        if (tabIds == null || tabIds.length == 0) {
            return "v://tabs";
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append("v://tabs").append("/restore?ids=");
        
        boolean first = true;
        for (String id : tabIds) {
            if (id == null || id.isEmpty()) {
                continue;
            }
            
            if (!first) {
                builder.append(',');
            }
            builder.append(id);
            first = false;
        }
        
        if (first) {
            return "v://tabs";
        }
        
        if (selectedId != null && !selectedId.isEmpty()) {
            builder.append("&selected=").append(selectedId);
        }
        return builder.toString();
    }
    
    public static boolean isInternalUrl(String url) {
        return startsWithIgnoreCase(url, "v://");
    }
    
    public static boolean isBookmarksUrl(String url) {
        return matchesPrefix(url, "v://bookmarks");
    }
    
    public static boolean isDownloaderUrl(String url) {
        return matchesPrefix(url, "v://downloader");
    }
    
    public static boolean isHistoryUrl(String url) {
        return matchesPrefix(url, "v://history");
    }
    
    public static boolean isTabsUrl(String url) {
        return startsWithIgnoreCase(url, "v://tabs");
    }
    
    public static boolean isScannerUrl(String url) {
        return matchesPrefix(url, "v://scanner");
    }
    
    public static boolean isTranslatorUrl(String url) {
        return startsWithIgnoreCase(url, "v://translator/translate?text=");
    }
    
    public static boolean isSkinsUrl(String url) {
        return matchesPrefix(url, "v://skins");
    }
    
    public static boolean isReadAloudUrl(String url) {
        return matchesPrefix(url, "v://readaloud");
    }
    
    public static boolean isFolderUrl(String url) {
        return startsWithIgnoreCase(url, "folder://");
    }
    
    public static boolean isBlockerUrl(String url) {
        return startsWithIgnoreCase(url, "v://blocker/jump?url=");
    }
    
    public static boolean isErrorUrl(String url) {
        return startsWithIgnoreCase(url, "v://error/jump?url=");
    }
    
    public static boolean isHistoryScheme(String url) {
        return startsWithIgnoreCase(url, "history://");
    }
    
    public static boolean isSearchUrl(String url) {
        return matchesPrefix(url, "v://search");
    }
    
    /**
     * A null url, or one shorter than the prefix, gives false before the substring call could
     * throw.
     */
    public static boolean startsWithIgnoreCase(String url, String prefix) {
        return url != null
                && url.length() >= prefix.length()
                && prefix.equalsIgnoreCase(url.substring(0, prefix.length()));
    }
    
    // true when the url is the base itself or continues with '?' or '/'
    public static boolean matchesPrefix(String url, String base) {
        boolean matched = startsWithIgnoreCase(url, base);
        if (!matched) {
            return false;
        }
        
        return url.length() <= base.length()
                || url.charAt(base.length()) == '?'
                || url.charAt(base.length()) == '/';
    }
}
