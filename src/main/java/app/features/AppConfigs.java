/*
 * Hands out the process-wide RemoteConfig singleton as the AppConfig implementation.
 */
package app.features;

public class AppConfigs {
    public static AppConfig getConfig() {
        return RemoteConfig.getInstance();
    }
}
