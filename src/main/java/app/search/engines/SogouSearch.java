package app.search.engines;

import app.browser.url.UrlHelper;
import app.features.AppConfigs;

/**
 * Sogou provider; the desktop prefix differs only when no parameter is configured.
 */
public class SogouSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        // A non-URL parameter is appended to the fixed "sogou-mobb-" bid prefix; for example "x"
        // gives bid=sogou-mobb-x.
        String param = AppConfigs.getConfig().getSogou();
        return param != null && !param.isEmpty() ? // configured parameter present?
                UrlHelper.instance.isWebUrl(param) ? // parameter is a full URL?
                        param // use it as the search URL
                        : "https://wap.sogou.com/web/sl?bid=sogou-mobb-" + param + "&keyword=" // append it to the bid value
                :
                "https://wap.sogou.com/web/sl?keyword=";
    }

    @Override
    public String getName() {
        return "sougou";
    }

    @Override
    public String getDesktopSearchUrl() {
        String param = AppConfigs.getConfig().getSogou();
        // When a parameter is set, the desktop search reuses the mobile result, including a
        // full-URL override.
        return param != null && !param.isEmpty() ? // configured parameter present?
                getSearchUrl()
                :
                "https://www.sogou.com/web?query=";
    }
}
