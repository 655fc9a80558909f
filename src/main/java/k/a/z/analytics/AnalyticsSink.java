/*
 * Receiver of analytics events and crash reports, switchable on or off.
 */
package k.a.z.analytics;

import java.util.Map;

public interface AnalyticsSink {
    void setEnabled(boolean enabled);

    void logEvent(String event, Map<String, String> data);

    void logCrash(String category, String message, Throwable error);
}
