/*
 * Chooses one of two frontend API base addresses once, at class initialization, from the result of
 * AppChannels.isFeatureEnabled().
 */
package app.features;

import app.util2.AppChannels;

public class ApiEndpoints {

    public static final String API_BASE_URL = AppChannels.isFeatureEnabled()?
            "https://cn.config.example/api/frontend":"https://us.config.example/api/frontend";
}
