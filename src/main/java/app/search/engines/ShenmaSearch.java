package app.search.engines;

import app.browser.url.UrlHelper;
import app.features.AppConfigs;

/**
 * Shenma provider; the desktop search uses the same prefix as mobile.
 */
public class ShenmaSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        // A non-URL parameter becomes the from value ahead of q=.
        String param = AppConfigs.getConfig().getSmartisan();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://yz.m.sm.cn/s?from=" + param + "&q=" // pass it as the from value
                : "https://yz.m.sm.cn/s?q=";
    }

    @Override
    public String getName() {
        return "shenma";
    }

    @Override
    public String getDesktopSearchUrl() {
        return getSearchUrl();
    }
}
