/*
 * Sends events and crash reports to every attached sink, in the order the sinks were added. Events
 * that arrive before the first sink exists are buffered in pendingEvents, and logEvent replays
 * them ahead of its own event.
 */
package k.a.z.analytics;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LogDispatcher implements AnalyticsRouter {

    public final List<AnalyticsSink> listeners = new ArrayList<>();

    // Events logged while no sink is attached are queued here and
    // delivered with the next event logged once a sink exists.
    public List<Pair<String, Map<String, String>>> pendingEvents = null;

    @Override
    public void logEvent(String event, Map<String, String> data) {
        if (listeners.isEmpty()) {
            if (pendingEvents == null) pendingEvents = new ArrayList<>();
            pendingEvents.add(Pair.create(event, data));
            return;
        }

        // Queued events go out first, so sinks see events in the order they were logged.
        flushPending();
        for (AnalyticsSink l : listeners) {
            l.logEvent(event, data);
        }
    }

    @Override
    public void logCrash(String category, String message, Throwable error) {
        if (listeners.isEmpty()) return; // crashes are not queued
        for (AnalyticsSink l : listeners) {
            l.logCrash(category, message, error);
        }
    }

    @Override
    public void addSink(AnalyticsSink listener) {
        if (listener == null) return;
        // Duplicates are not filtered, so adding the same sink twice delivers each event to it
        // twice.
        this.listeners.add(listener);
    }

    @Override
    public List<AnalyticsSink> getSinks() {
        // The caller gets a read-only view over the live list, so the view also shows sinks added
        // later.
        return Collections.unmodifiableList(listeners);
    }

    public final void flushPending() {
        if ((pendingEvents == null) || listeners.isEmpty()) return;
        for (Pair<String, Map<String, String>> e : pendingEvents) {
            for (AnalyticsSink l : listeners) {
                l.logEvent(e.first, e.second);
            }
        }
        pendingEvents.clear();
        pendingEvents = null;
    }

}
