package app.search.engines;

import app.browser.url.UrlHelper;
import app.features.AppConfigs;

/**
 * Baidu provider; a configured Baidu parameter changes both the mobile and the desktop prefix.
 */
public class BaiduSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        // Reads the config on every call, so a config change applies to the next search without
        // rebuilding this object.
        String param = AppConfigs.getConfig().getBaidu();
        // Null or empty falls back to the plain prefix, a web URL replaces the prefix entirely,
        // and any other value becomes the from value.
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://m.baidu.com/s?from=" + param + "&word=" // pass it as the from value
                : "https://m.baidu.com/s?word=";
    }

    @Override
    public String getName() {
        return "baidu";
    }

    @Override
    public String getDesktopSearchUrl() {
        // Same three-way choice as getSearchUrl, but on the desktop host with ie=utf-8 added.
        String param = AppConfigs.getConfig().getBaidu();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://www.baidu.com/s?ie=utf-8&from=" + param + "&word=" // pass it as the from value
                : "https://www.baidu.com/s?ie=utf-8&word=";
    }
}
