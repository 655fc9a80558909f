/*
 * Forwards analytics events to Firebase Analytics on devices at API level 21 or newer and does
 * nothing below that. The constructor reuses an existing Firebase app or starts one from the app
 * id string resource. Events pass through only after setEnabled(true), and the router calls
 * logEvent once per event with string-valued parameters.
 */
package k.a.z.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.firebase.FirebaseApp;

import java.util.Map;

import mark.viz.gp.R;

import timber.log.Timber;

public class AnalyticsListener implements AnalyticsSink {

    public static final boolean analyticsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public boolean enabled = false;

    public FirebaseAnalytics firebase;

    public AnalyticsListener(Context context) {
        // Below API 21 firebase stays null, and setEnabled keeps enabled false there, so logEvent
        // and logCrash never reach it.
        if (!analyticsSupported) return;

        // When FirebaseApp.getApps on the context returns a non-empty result, the existing setup is
        // reused and no options are built.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            this.firebase = FirebaseAnalytics.getInstance(context);
            return;
        }

        FirebaseApp.initializeApp(context, FirebaseOptionsProvider.buildFirebaseOptions(context.getString(R.string.google_app_id)));
        this.firebase = FirebaseAnalytics.getInstance(context);
        Timber.d("init firebase");
    }

    @Override
    public void setEnabled(boolean value) {
        this.enabled = analyticsSupported && value;
    }

    @Override
    public void logEvent(String event, Map<String, String> data) {
        if (!this.enabled) return;

        Bundle params = null;
        // A null or empty map sends the event with a null Bundle, meaning no parameters; otherwise
        // each entry becomes one string parameter.
        if (data != null && !data.isEmpty()) {
            params = new Bundle();
            for (Map.Entry<String, String> e : data.entrySet()) {
                params.putString(e.getKey(), e.getValue());
            }
        }

        firebase.logEvent(event, params);
        Timber.d("log event: %s", event);
    }

    @Override
    public void logCrash(String category, String message, Throwable error) {
        if (!this.enabled) return;
        Timber.d("log crash: %s", category);
    }

}
