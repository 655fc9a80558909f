/*
 * Contract for sending analytics events and crash reports out to a list of attached sinks.
 */
package k.a.z.analytics;

import java.util.List;
import java.util.Map;

public interface AnalyticsRouter {

    void logEvent(String event, Map<String, String> data);

    void logCrash(String category, String message, Throwable error);

    void addSink(AnalyticsSink listener);

    List<AnalyticsSink> getSinks();

}
