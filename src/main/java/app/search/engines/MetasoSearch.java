package app.search.engines;

import app.browser.url.UrlHelper;
import app.features.AppConfigs;

/**
 * Metaso provider; the desktop search uses the same prefix as mobile.
 */
public class MetasoSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        String param = AppConfigs.getConfig().getQueryParams();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://metaso.cn/?" + param + "&q=" // append it as query parameters
                : "https://metaso.cn/?q=";
    }

    @Override
    public String getName() {
        return "metaso";
    }

    @Override
    public String getDesktopSearchUrl() {
        return getSearchUrl();
    }
}
