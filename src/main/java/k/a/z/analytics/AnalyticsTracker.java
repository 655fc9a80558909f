/*
 * Single app-wide entry point that turns app actions into named analytics events and hands them to
 * a LogDispatcher. Events tracked before addFirebaseSink is called wait in the dispatcher's queue.
 * They go out with the first event logged after a sink is attached.
 */
package k.a.z.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.util2.AppChannels;

public class AnalyticsTracker {
    public final AnalyticsRouter router = new LogDispatcher();

    public static volatile AnalyticsTracker instance;

    /**
     * The volatile field and the second null check inside the lock keep concurrent first callers
     * from building two trackers.
     */
    public static AnalyticsTracker getInstance() {
        if (null == instance) {
            synchronized (AnalyticsTracker.class) {
                if (null == instance) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    /**
     * The name is channel_<channel>, or channel_new_<channel> when isInstall is true.
     */
    public void trackChannel(boolean isInstall) {
        final StringBuilder eventBuilder = new StringBuilder("channel");
        eventBuilder.append('_');
        if (isInstall) {
            eventBuilder.append("new");
            eventBuilder.append('_');
        }
        eventBuilder.append(AppChannels.getAppChannel());
        track(eventBuilder.toString());
    }

    public void trackCrash(String event, String data, Throwable error) {
        // A crash report with any null argument is dropped without a trace.
        if (event == null || data == null || error == null) return;
        router.logCrash(event, data, error);
    }

    public final void track(String event) {
        router.logEvent(event, null);
    }

    public final void trackWithParams(String event, Map<String, String> data) {
        router.logEvent(event, data);
    }

    public void trackMenuOpen(int itemId) {
        final Map<String, String> data = new HashMap<>();
        data.put("id", String.valueOf(itemId));
        trackWithParams("app_menu", data);
    }

    public void trackConfigFetch(boolean success) {
        final Map<String, String> data = new HashMap<>();
        data.put("s", success ? "1" : "0");
        trackWithParams("fetch_conf", data);
    }

    public void trackSearch(String keyword) {
        // The keyword goes into the event name itself, so each distinct keyword is a separate
        // event.
        // Characters outside letters, digits and '_' become '_', and the name is cut to 40
        // characters.
        String event = ("search_" + keyword).replaceAll("[^A-Za-z0-9_]", "_");
        // For example, a 40-character keyword gives a 47-character name, which keeps the prefix
        // and the keyword's first 33 characters.
        if (event.length() > 40) event = event.substring(0, 40);
        track(event);
    }

    public void addFirebaseSink(Context context) {
        // Repeated calls never add a second Firebase sink, because the scan returns as soon as an
        // AnalyticsListener is already attached.
        for (AnalyticsSink el : router.getSinks()) {
            if (el instanceof AnalyticsListener) return;
        }
        final AnalyticsSink listener = new AnalyticsListener(context);
        listener.setEnabled(true);
        router.addSink(listener);
    }
}
