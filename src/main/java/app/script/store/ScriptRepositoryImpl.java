/*
 * Sits between a persistent ScriptStore and an in-memory ScriptRepository of ScriptPattern entries
 * for user scripts. Most URL matching, enable-flag and content lookups read the cache, while write
 * methods call storage first and update the cache only when storage reports success. refresh()
 * replaces the whole cache with every script detail from storage, so cache-backed queries see only
 * what refresh or later writes put there. Text and byte resources fetched by URL are checked
 * against an md5 or sha256 hash in the URL fragment, and dependency URLs starting with "http" are
 * handed to storage.cacheResource.
 */
package app.script.store;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import app.net.util.AppLog;
import app.script.cache.InMemoryScriptRepository;
import app.script.cache.ScriptRepository;
import app.script.model.ScriptBundle;
import app.script.model.ScriptContent;
import app.script.model.ScriptMatchConfig;
import app.script.model.ScriptMeta;
import app.script.model.ScriptPattern;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ScriptRepositoryImpl implements ExtendedScriptStore {
    public static final String TAG = "a";
    /**
     * Persistent source of script rows, metadata, variables and downloaded resources.
     */
    public final ScriptStore storage;
    /**
     * Holds one ScriptPattern per cached script; cache.put builds it from a ScriptContent and
     * returns null when nothing was stored.
     */
    public final ScriptRepository cache;

    public ScriptRepositoryImpl(ScriptStore scriptStore) {
        this.storage = scriptStore;
        this.cache = new InMemoryScriptRepository();
    }

    /**
     * Produces two lowercase hex digits per byte, so {0x0a, (byte) 0xff} gives "0aff"; the hash
     * checks compare case-insensitively, so upper-case hashes in URLs still match.
     */
    public static String toHex(byte[] arr) {
        StringBuilder str = new StringBuilder();
        for (byte b : arr) {
            str.append(String.format("%02x", b));
        }
        return str.toString();
    }

    @Override
    public ScriptPattern getSettings(int id) {
        return cache.getById(id);
    }

    @Override
    public List<ScriptPattern> listSettings(String url, int runAt) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        List<ScriptPattern> matched = new ArrayList<>();
        for (ScriptPattern pattern : cache.getAll()) {
            if (!pattern.isEnabled()) {
                continue;
            }
            if ((pattern.getMode() & runAt) == 0) {
                continue;
            }
            if (!pattern.matchesUrl(url)) {
                continue;
            }
            AppLog.logTrace(TAG, "run script: " + pattern.getId() + ":" + pattern.getScriptId()
                    + ", run at: " + runAt + ", for: " + url.substring(0, Math.min(url.length(), 50)));
            matched.add(pattern);
        }
        return matched.isEmpty() ? null : matched;
    }

    @Override
    public boolean putSetting(String cdnUrls, int runAt) {
        ScriptPattern pattern = cache.getByScriptId(cdnUrls);
        if (pattern == null) {
            return false;
        }
        return (pattern.getGrant() & runAt) != 0;
    }

    @Override
    public String getSettingValue(int id) {
        ScriptPattern pattern = cache.getById(id);
        return pattern == null ? null : pattern.getScriptId();
    }

    @Override
    public boolean isEnabledFor(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        for (ScriptPattern pattern : cache.getAll()) {
            if (pattern.getId() < 0) {
                continue;
            }
            if (pattern.matchesUrl(url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ScriptMeta> getScriptsByName(String name) {
        int[] ids = new int[cache.getAll().size()];
        int matchCount = 0;
        for (ScriptPattern pattern : cache.getAll()) {
            if (name != null && !name.isEmpty()) {
                if (!pattern.matchesUrl(name)) {
                    continue;
                }
            }
            ids[matchCount++] = pattern.getId();
        }
        if (matchCount <= 0) {
            return null;
        }
        List<ScriptMeta> scripts = new ArrayList<>();
        for (int i = 0; i < matchCount; i++) {
            ScriptMeta script = this.getScriptMeta(ids[i]);
            if (script != null) {
                scripts.add(script);
            }
        }
        if (scripts.isEmpty()) {
            return null;
        } else {
            if (scripts.size() == 1) {
                return scripts;
            }
            // Enabled scripts first, then newest first
            Collections.sort(scripts, new Comparator<ScriptMeta>() {
                @Override
                public int compare(ScriptMeta left, ScriptMeta right) {
                    if (left.isEnabled() != right.isEnabled()) {
                        return right.isEnabled() ? 1 : -1;
                    }
                    // Equal timestamps return 0, and Collections.sort is stable, so such scripts
                    // keep their cache order.
                    if (left.getCreatedAt() == right.getCreatedAt()) {
                        return 0;
                    }
                    return left.getCreatedAt() < right.getCreatedAt() ? 1 : -1;
                }
            });
            return scripts;
        }
    }

    @Override
    public String getScriptTemplate(String resourceUrl) {
        return getVerifiedValue(resourceUrl);
    }

    @Override
    public boolean downloadAllDependencies() {
        int failed = 0;
        for (ScriptPattern pattern : cache.getAll()) {
            if (!hasAvailableResources(pattern)) {
                failed++;
            }
        }
        return failed == 0;
    }

    @Override
    public boolean downloadDependencies(String scriptId) {
        ScriptPattern pattern = cache.getByScriptId(scriptId);
        return pattern == null || hasAvailableResources(pattern);
    }

    @Override
    public int insertScript(ScriptBundle data) {
        if (data == null || data.getContent() == null) {
            return 0;
        }
        ScriptPattern pattern = cache.put(data.getContent());
        return pattern != null ? data.getId() : 0;
    }

    /**
     * Maps the fragment's lowercase names to MessageDigest algorithm names; any other name yields
     * null, which both hash checks treat as a pass.
     */
    public final String toDigestAlgorithm(String algorithm) {
        if ("md5".equals(algorithm)) {
            return "MD5";
        }
        if ("sha256".equals(algorithm)) {
            return "SHA-256";
        }
        return null;
    }

    /**
     * Null or empty bytes from storage are returned unchanged and only non-empty data is hashed; a
     * mismatch returns an empty array, so callers cannot tell an empty stored resource from a
     * failed check.
     */
    public final byte[] getVerifiedBytes(String resourceUrl) {
        byte[] bytes = storage.getResourceBytes(resourceUrl);
        if (bytes != null && bytes.length > 0) {
            Pair<String, String> hashSpec = parseHashSpec(resourceUrl);
            if (hashSpec != null && !matchesBytesHash(hashSpec, bytes)) {
                return new byte[0];
            }
        }
        return bytes;
    }

    /**
     * Text counterpart of getVerifiedBytes: a hash mismatch turns the stored text into "".
     */
    public final String getVerifiedValue(String resourceUrl) {
        String value = storage.getResourceText(resourceUrl);
        if (value != null && !value.isEmpty()) {
            Pair<String, String> hashSpec = parseHashSpec(resourceUrl);
            if (hashSpec != null && !matchesTextHash(hashSpec, value)) {
                return "";
            }
        }
        return value;
    }

    // Reads an "md5=" / "sha256=" hash from the URL fragment; non-hex values are treated as Base64
    public final Pair<String, String> parseHashSpec(String resourceUrl) {
        String algorithmName;
        String algorithm;
        // Needs a '#' after position 0 and a "://" somewhere in the string; otherwise there is no
        // hash to read.
        int fragment = resourceUrl == null ? -1 : resourceUrl.lastIndexOf('#');
        if (fragment > 0 && resourceUrl.contains("://")) {
            int start = fragment + 1;
            String[] algorithms = {"md5", "sha256"};
            int[] lengths = {32, 64};
            int index = -1;
            int match = -1;
            // Tries md5 then sha256, looking only at the first occurrence of each name after '#',
            // and accepts it only when '=' or '-' follows; on success index points at that
            // separator.
            for (int i = 0; i < algorithms.length; i++) {
                match = resourceUrl.indexOf(algorithms[i], start);
                if (match >= 0) {
                    index = match + algorithms[i].length();
                    if (resourceUrl.length() > index && (resourceUrl.charAt(index) == '=' || resourceUrl.charAt(index) == '-')) {
                        match = i;
                        break;
                    }
                    match = -1;
                    continue;
                }
                match = -1;
            }
            if (match < 0) {
                return null;
            }
            algorithm = algorithms[match];
            int hashStart = index + 1;
            // The hash value ends at the next ',' if any, else the next ';', else the end of the
            // string; values of zero or one character are rejected.
            int hashEnd = resourceUrl.indexOf(',', hashStart);
            if (hashEnd < 0) {
                hashEnd = resourceUrl.indexOf(';', hashStart);
            }
            if (hashEnd < 0) {
                hashEnd = resourceUrl.length();
            }
            if (hashEnd <= hashStart + 1) {
                return null;
            }
            algorithmName = resourceUrl.substring(hashStart, hashEnd);
            // A value whose length differs from the hex length (32 for md5, 64 for sha256) is
            // Base64-decoded and re-encoded as hex, so a 44-character Base64 sha256 becomes 64 hex
            // digits; if decoding throws, the raw value is kept.
            if (lengths[match] != algorithmName.length()) {
                try {
                    algorithmName = toHex(Base64.decode(algorithmName.getBytes("UTF-8"), 0));
                } catch (Exception hexException) {
                    hexException.printStackTrace();
                }
            }
            return new Pair<>(algorithm, algorithmName);
        }
        return null;
    }

    @Override
    public ScriptMeta getScriptMeta(int rowId) {
        return storage.getScriptMeta(rowId);
    }

    /**
     * Resources are [name, url] pairs; returns the URL of the first pair whose name equals
     * resourcePath, and null for blank arguments, an uncached script or a script without
     * resources.
     */
    public final String lookupResource(String scriptId, String resourcePath) {
        if (scriptId == null || scriptId.isEmpty() || resourcePath == null || resourcePath.isEmpty()) {
            return null;
        }
        ScriptPattern pattern = cache.getByScriptId(scriptId);
        if (pattern == null || pattern.getResources() == null) {
            return null;
        }
        for (int i = 0; i < pattern.getResources().length; i++) {
            if (resourcePath.equals(pattern.getResources()[i][0])) {
                return pattern.getResources()[i][1];
            }
        }
        return null;
    }

    @Override
    public void deleteVariable(String scriptId, String key) {
        storage.deleteVariable(scriptId, key);
    }

    @Override
    public boolean deleteVariables(String scriptId) {
        return storage.deleteVariables(scriptId);
    }

    public void refresh() {
        // Replaces the cache contents wholesale with all details from storage, dropping whatever
        // was cached before, including flags set only in the cache.
        cache.replaceAll(storage.getAllScriptDetails());
    }

    /**
     * Hashes the UTF-8 bytes of the text and compares hex case-insensitively; an unknown algorithm
     * or any exception counts as a match.
     */
    public final boolean matchesTextHash(Pair<String, String> pair, String content) {
        String algorithm = toDigestAlgorithm(pair.first);
        if (algorithm == null) {
            return true;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            String hash = toHex(digest.digest(content.getBytes("UTF-8")));
            return pair.second.equalsIgnoreCase(hash);
        } catch (Exception digestException) {
            digestException.printStackTrace();
        }
        return true;
    }

    public final boolean matchesBytesHash(Pair<String, String> pair, byte[] content) {
        String algorithm = toDigestAlgorithm(pair.first);
        if (algorithm == null) {
            return true;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            String hash = toHex(digest.digest(content));
            return pair.second.equalsIgnoreCase(hash);
        } catch (Exception digestException) {
            digestException.printStackTrace();
        }
        return true;
    }

    /**
     * Counts require paths and resource URLs (second element of each pair) that isRemoteAllowed
     * rejects; a null pattern or any single failure gives false.
     */
    public final boolean hasAvailableResources(ScriptPattern pattern) {
        if (pattern == null) {
            return false;
        }
        int failures = 0;
        if (pattern.getRequires() != null) {
            for (String requirePath : pattern.getRequires()) {
                if (!this.isRemoteAllowed(requirePath)) {
                    ++failures;
                }
            }
        }
        if (pattern.getResources() != null) {
            for (int i = 0; i < pattern.getResources().length; ++i) {
                if (!this.isRemoteAllowed(pattern.getResources()[i][1])) {
                    ++failures;
                }
            }
        }
        return failures <= 0;
    }

    @Override
    public boolean setScriptEnabled(int rowId, boolean enabled) {
        if (storage.setScriptEnabled(rowId, enabled)) {
            ScriptPattern pattern = cache.getById(rowId);
            if (pattern != null) {
                pattern.setEnabled(enabled);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean updateScript(int rowId, ScriptBundle data) {
        // The row id is set on the bundle before its content is cached, and the cache is left
        // untouched when storage rejects the update.
        if (storage.updateScript(rowId, data)) {
            data.setId(rowId);
            cache.put(data.getContent());
            return true;
        }
        return false;
    }

    @Override
    public ScriptMatchConfig getMatchRules(int rowId) {
        return storage.getMatchRules(rowId);
    }

    @Override
    public void saveVariable(String scriptId, String key, String value) {
        storage.saveVariable(scriptId, key, value);
    }

    @Override
    public ScriptMatchConfig getScriptOverrides(int rowId) {
        return storage.getScriptOverrides(rowId);
    }

    @Override
    public List<ScriptMeta> getAllScriptMetas() {
        return storage.getAllScriptMetas();
    }

    @Override
    public String getVariable(String scriptId, String key) {
        return storage.getVariable(scriptId, key);
    }

    public final boolean isRemoteAllowed(String cdnUrls) {
        if (cdnUrls == null || cdnUrls.isEmpty()) {
            return true;
        }
        String prefix = cdnUrls.substring(0, Math.min(4, cdnUrls.length())).toLowerCase(Locale.ROOT);
        return !"http".equals(prefix) || storage.cacheResource(cdnUrls);
    }

    @Override
    public String getScriptContent(int rowId) {
        ScriptPattern pattern = cache.getById(rowId);
        AppLog.logTrace(TAG, "get source code: " + rowId + ", pattern: " + (pattern == null ? "null" : pattern.getScriptId()));
        if (pattern != null) {
            return pattern.getContent();
        }
        return storage.getScriptContent(rowId);
    }

    @Override
    public int addScript(ScriptBundle data) {
        int rowId = storage.addScript(data);
        if (rowId > 0) {
            data.setId(rowId);
            cache.put(data.getContent());
        }
        return rowId;
    }

    @Override
    public boolean updateUserOverrides(int rowId, ScriptMatchConfig config) {
        // Re-reads the full detail from storage after saving so the cached pattern reflects the
        // stored script with the new overrides, not just the config passed in.
        if (storage.updateUserOverrides(rowId, config)) {
            ScriptContent detail = storage.getScriptDetail(rowId);
            cache.put(detail);
            return true;
        }
        return false;
    }

    @Override
    public ScriptMeta getScriptByScriptId(String scriptId) {
        return storage.getScriptByScriptId(scriptId);
    }

    @Override
    public boolean deleteScript(int rowId) {
        if (storage.deleteScript(rowId)) {
            // The script id must be read from the cache before removeById, since afterwards the
            // lookup returns null; an uncached row passes null to deleteVariables.
            String scriptId = getSettingValue(rowId);
            cache.removeById(rowId);
            storage.deleteVariables(scriptId);
            return true;
        }
        return false;
    }

    @Override
    public String[] getVariableNames(String scriptId) {
        return storage.getVariableNames(scriptId);
    }

    @Override
    public boolean hasScriptDetail(int rowId) {
        ScriptPattern pattern = cache.getById(rowId);
        return pattern != null && pattern.isEnabled();
    }

    @Override
    public boolean hasScripts() {
        // Gathers every require path and resource URL across all cached patterns, skipping
        // resource entries shorter than two elements, and passes that set to
        // storage.cleanResources; the result is storage's answer.
        Set<String> keptPaths = new HashSet<>();
        for (ScriptPattern pattern : cache.getAll()) {
            if (pattern.getRequires() != null) {
                Collections.addAll(keptPaths, pattern.getRequires());
            }
            if (pattern.getResources() != null) {
                for (String[] resource : pattern.getResources()) {
                    if (resource.length > 1) {
                        keptPaths.add(resource[1]);
                    }
                }
            }
        }
        return storage.cleanResources(keptPaths);
    }

    @Override
    public String getVariableValue(String scriptId, String resourcePath) {
        String resourceUrl = lookupResource(scriptId, resourcePath);
        byte[] bytes = getVerifiedBytes(resourceUrl);
        if (bytes == null) {
            return null;
        }
        if (bytes.length == 0) {
            return "";
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(resourceUrl);
        String mimeType = null;
        if (extension != null && !extension.isEmpty()) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return "data:" + mimeType + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    public String getResourceVersion(String scriptId, String resourcePath) {
        String resourceUrl = lookupResource(scriptId, resourcePath);
        byte[] bytes = getVerifiedBytes(resourceUrl);
        if (bytes == null) {
            return null;
        }
        if (bytes.length == 0) {
            return "";
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException encodingException) {
            encodingException.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean setScriptFlag(int scriptId, boolean enabled) {
        ScriptPattern pattern = cache.getById(scriptId);
        if (pattern != null) {
            pattern.setEnabled(enabled);
            return true;
        }
        return false;
    }

    @Override
    public boolean isScriptEnabled(int scriptId) {
        ScriptPattern pattern = cache.getById(scriptId);
        return pattern != null && TextUtils.isEmpty(pattern.getContent());
    }

    @Override
    public boolean cacheResource(String resourceUrl) {
        return isRemoteAllowed(resourceUrl);
    }

    @Override
    public String getResourceUrl(String resourceUrl) {
        return storage.getResourcePath(resourceUrl);
    }
}
