/*
 * Singleton that holds the app's remote settings as plain fields. The constructor fills them with
 * built-in defaults through loadConfig(null); a later loadConfig call with a ToggleConfigReader
 * overwrites them from fetched toggles. Each whitelist is a de-duplicated lower-case array built
 * from a configured comma list, and three of the four are merged with built-in encoded lists. The
 * matchesWl methods take the host out of an address with extractHost and test it with
 * containsHost. The FeatureState object is created once; reloads change only its bits.
 */
package app.features;

import android.util.Base64;

import app.config.AppConstants;

import java.util.HashSet;
import java.util.Locale;

public class RemoteConfig implements AppConfig {
    public static volatile RemoteConfig instance;

    /**
     * Final, so callers of getFlags keep the same object across reloads; loadConfig only updates
     * its bits.
     */
    public final FeatureState featureState;

    public String defaultUrlEngine;
    public String defaultGroup;
    public String baidu;
    public String sogou;
    public String smartisan;
    public String toutiao;
    public String haosou;
    public String bing;
    public String google;
    public String yahoo;

    public String queryParams;
    public String[] whitelistBase;
    public String[] whitelistRemote;
    public String[] whitelistSearch;
    /**
     * Null when "wld" is empty, because it has no built-in part; containsHost then returns false.
     */
    public String[] whitelistDomain;

    public RemoteConfig() {
        defaultUrlEngine = null;
        defaultGroup = null;
        baidu = null;
        sogou = null;
        smartisan = null;
        toutiao = null;
        haosou = null;
        bing = null;
        google = null;
        yahoo = null;

        queryParams = null;
        whitelistBase = null;
        whitelistRemote = null;
        whitelistSearch = null;
        whitelistDomain = null;
        this.featureState = new FeatureState(0);
        // Fills every setting from DefaultConfigReader, so the getters return usable values before
        // any fetch.
        loadConfig(null);
    }

    public static RemoteConfig getInstance() {
        if (instance==null) {
            // 双重检查，instance 声明为 volatile 以防止指令重排
            synchronized (RemoteConfig.class) {
                if (instance==null) {
                    instance = new RemoteConfig();
                }
            }
        }
        return instance;
    }


    @Override
    public boolean matchesWlr(String address) {
        return containsHost(whitelistRemote, extractHost(address));
    }

    @Override
    public String getQueryParams() {
        return queryParams;
    }
    @Override
    public String getBaidu() {
        return baidu;
    }
    @Override
    public String getBing() {
        return bing;
    }

    @Override
    public String getToutiao() {
        return toutiao;
    }

    @Override
    public FeatureState getFlags() {
        return featureState;
    }

    @Override
    public String getSogou() {
        return sogou;
    }

    @Override
    public boolean matchesWlb(String address) {
        return containsHost(whitelistBase, extractHost(address));
    }

    @Override
    public String getDefaultGroup() {
        return defaultGroup;
    }

    @Override
    public String getDefaultUrl() {
        return defaultUrlEngine;
    }

    @Override
    public boolean matchesWld(String address) {
        return containsHost(whitelistDomain, extractHost(address));
    }

    @Override
    public String getHaosou() {
        return haosou;
    }

    @Override
    public boolean matchesWls(String address) {
        return containsHost(whitelistSearch, extractHost(address));
    }

    @Override
    public String getGoogle() {
        return google;
    }
    @Override
    public String getYahoo() {
        return yahoo;
    }

    @Override
    public String getSmartisan() {
        return smartisan;
    }

    public final String extractHost(String address) {
        String host;
        if (address==null||address.isEmpty()) {
            host = null;
        } else if (address.indexOf('/')<0) {
            host = address;
        } else {
            int m = address.indexOf("://");
            if (m<0) host = null;
            else {
                String h2 = address.substring(m + 3);
                m = h2.indexOf('/');
                host = (m<0 ? h2 : h2.substring(0, m))
                        .toLowerCase(Locale.ROOT);
                if (host.isEmpty()) host = null;
            }
        }
        return host;
    }

    /**
     * True when some entry occurs in host on label boundaries: preceded by the start or a '.', and
     * followed by the end or a '.'. E.g. the entry "b.com" matches "b.com" and "a.b.com" but not
     * "ab.com". Returns false for a null or empty list or host.
     */
    public final boolean containsHost(String[] hosts, String host) {
        if (hosts==null || hosts.length==0 || host==null || host.isEmpty()) return false;
        for(String k: hosts) {
            int idx = host.indexOf(k);
            if (idx>=0
                    && (idx<=0 || host.charAt(idx-1)=='.')
                    && (k.length()+idx>=host.length() || host.charAt(idx+k.length())=='.')) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null reader means defaults only. Each setting keeps its built-in default when the reader
     * has no value for its key; e.g. "ds_u" falls back to "gg" and "ds_g" to "bd". The whitelists
     * and flags are loaded after the string settings.
     */
    public void loadConfig(ConfigReader reader) {
        if (reader == null) {
            reader = new DefaultConfigReader();
        }

        this.baidu = reader.getString("bd", "YOUR_PARTNER_ID");
        this.sogou = reader.getString("sg", null);
        this.toutiao = reader.getString("tt", null);
        this.smartisan = reader.getString("sm", null);
        this.haosou = reader.getString("hs", null);
        this.bing = reader.getString("bn", null);
        this.google = reader.getString("gg", null);
        this.yahoo = reader.getString("yh", null);

        this.queryParams = reader.getString("mt", "s=YOUR_PARTNER_ID&referrer_s=YOUR_PARTNER_ID");

        this.defaultUrlEngine = reader.getString("ds_u", "gg");
        this.defaultGroup = reader.getString("ds_g", "bd");

        loadWhitelists(reader);

        // With ToggleConfigReader, getInt runs the text through Integer.decode, so decimal, "0x"
        // hex and leading-zero octal all work; the result goes into the shared FeatureState.
        int flags = reader.getInt("fl1", 0);
        this.featureState.setFlags(flags);
    }
    /**
     * 加载白名单，配置值与内置默认值合并
     */
    public final void loadWhitelists(ConfigReader reader) {
        // A configured list is put first, with a trailing comma, so the join gives one
        // comma-separated string; null or empty config leaves only the built-in list.
        String s1 = reader.getString("wlb", "");
        this.whitelistBase = this.splitToLowerSet((s1 != null && !s1.isEmpty() ? s1 + "," : "")
                + new String(
                Base64.decode("eW91a3UuY29tLGlxaXlpLmNvbSxtZ3R2LmNvbSxxcS5jb20=".getBytes(AppConstants.utf8Charset), Base64.DEFAULT)),
                ',');

        String s2 = reader.getString("wlr", "");
        this.whitelistRemote = this.splitToLowerSet((s2 != null && !s2.isEmpty() ? s2 + "," : "")
                + new String(
                Base64.decode("di5xcS5jb20seW91a3UuY29tLGlxaXlpLmNvbSxtZ3R2LmNvbSxiaWxpYmlsaS5jb20seGltYWxheWEuY29tLGZpbG0ucXEuY29t".getBytes(AppConstants.utf8Charset), Base64.DEFAULT)),
                ',');

        String s3 = reader.getString("wls", "");
        this.whitelistSearch = this.splitToLowerSet((s3 != null && !s3.isEmpty() ? s3 + "," : "")
                + new String(
                Base64.decode("di5xcS5jb20sZmlsbS5xcS5jb20=".getBytes(AppConstants.utf8Charset), Base64.DEFAULT)),
                ',');

        String s4 = reader.getString("wld", "");
        this.whitelistDomain = splitToLowerSet(s4, ',');
    }

    /**
     * Splits on the delimiter, trims and lower-cases each piece, and removes duplicates through a
     * HashSet, so order is not kept; e.g. " A.com,a.com,b.com" gives {"a.com","b.com"}. Adjacent
     * delimiters keep an empty piece, but a trailing delimiter adds none because the loop stops at
     * the end. Null or empty input returns null.
     */
    public final String[] splitToLowerSet(String input, char delimiter) {
        if (input==null||input.isEmpty()) return null;
        HashSet<String> ts = new HashSet<>();
        int tag = 0;
        final int len = input.length();
        while (tag<len) {
            int idx = input.indexOf(delimiter, tag);
            int index = idx<0? len: idx;
            ts.add(input.substring(tag, index).trim().toLowerCase(Locale.ROOT));
            tag = index+1;
        }
        return ts.toArray(new String[0]);
    }
}
