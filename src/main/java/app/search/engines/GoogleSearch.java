package app.search.engines;

import app.browser.url.UrlHelper;
import app.features.AppConfigs;

/**
 * Google provider; the desktop search uses the same prefix as mobile.
 */
public class GoogleSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        // A web URL replaces the prefix. Any other non-empty value is inserted verbatim before q=.
        String param = AppConfigs.getConfig().getGoogle();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://www.google.com/search?" + param + "&q=" // append it as query parameters
                : "https://www.google.com/search?q=";
    }

    @Override
    public String getName() {
        return "google";
    }

    @Override
    public String getDesktopSearchUrl() {
        return getSearchUrl();
    }
}
