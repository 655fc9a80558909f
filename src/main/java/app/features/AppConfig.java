/*
 * Read-only view of remote settings: named string values, a query-parameter string, four host
 * allow-list checks, a default group and url, and the feature flags.
 */
package app.features;

public interface AppConfig {
    String getBaidu();
    String getSogou();
    String getToutiao();
    String getHaosou();
    String getBing();
    String getGoogle();
    String getYahoo();
    String getSmartisan();
    String getQueryParams();
    boolean matchesWlb(String address);
    boolean matchesWlr(String address);
    boolean matchesWls(String address);
    boolean matchesWld(String address);

    String getDefaultGroup();

    String getDefaultUrl();
    /**
     * app功能开关
     */
    FeatureState getFlags();
}
