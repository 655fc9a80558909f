package app.search.engines;

import app.browser.url.UrlHelper;
import app.features.AppConfigs;

/**
 * Bing provider; the desktop search uses the same prefix as mobile.
 */
public class BingSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        String param = AppConfigs.getConfig().getBing();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://www.bing.com/search?" + param + "&q=" // append it as query parameters
                : "https://www.bing.com/search?q=";
    }

    @Override
    public String getName() {
        return "bing";
    }

    @Override
    public String getDesktopSearchUrl() {
        return getSearchUrl();
    }
}
