package app.search.engines;

import app.browser.url.UrlHelper;
import app.features.AppConfigs;

/**
 * Toutiao provider; the desktop search uses the same prefix as mobile.
 */
public class ToutiaoSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        // A non-URL parameter is inserted verbatim before keyword=.
        String param = AppConfigs.getConfig().getToutiao();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://so.toutiao.com/search?" + param + "&keyword=" // append it as query parameters
                : "https://so.toutiao.com/search?keyword=";
    }

    @Override
    public String getName() {
        return "toutiao";
    }

    @Override
    public String getDesktopSearchUrl() {
        return getSearchUrl();
    }
}
