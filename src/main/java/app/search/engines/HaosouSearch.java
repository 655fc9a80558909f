package app.search.engines;

import app.browser.url.UrlHelper;
import app.features.AppConfigs;

/**
 * Haosou provider; only the no-parameter desktop case uses the www host.
 */
public class HaosouSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        // A web URL replaces the prefix. Any other non-empty value is inserted verbatim before q=.
        String param = AppConfigs.getConfig().getHaosou();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://m.so.com/s?" + param + "&q=" // append it as query parameters
                : "https://m.so.com/s?q=";
    }

    @Override
    public String getName() {
        return "haosou";
    }

    @Override
    public String getDesktopSearchUrl() {
        // Read separately from getSearchUrl, so each call sees the current config.
        String param = AppConfigs.getConfig().getHaosou();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://m.so.com/s?" + param + "&q=" // append it as query parameters
                : "https://www.so.com/s?q=";
    }
}
