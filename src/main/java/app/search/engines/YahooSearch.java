package app.search.engines;

import app.browser.url.UrlHelper;
import app.features.AppConfigs;

/**
 * Yahoo provider; the desktop search uses the same prefix as mobile, and p= carries the query.
 */
public class YahooSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        // A web URL replaces the prefix. Any other non-empty value is inserted verbatim before p=.
        String param = AppConfigs.getConfig().getYahoo();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://search.yahoo.com/search?" + param + "&p=" // append it as query parameters
                : "https://search.yahoo.com/search?p=";
    }

    @Override
    public String getName() {
        return "yahoo";
    }

    @Override
    public String getDesktopSearchUrl() {
        return getSearchUrl();
    }
}
