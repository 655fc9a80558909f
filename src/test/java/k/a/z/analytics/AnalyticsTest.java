/*
 * Checks the analytics path in two ways. Through the whole app, a tap on a browser menu item must
 * reach a sink added to the tracker's router. Directly, on a new LogDispatcher, events logged
 * before any sink exists are held while crashes are dropped. RecordingSink turns each call into a
 * string, so both tests compare plain text.
 */
package k.a.z.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.browser.ActionHost;
import app.browser.menu.BrowserMenuDialog;
import app.tabs5.TabCountBar;
import mark.via.Shell;
import mark.viz.gp.R;

/** What the app tracks goes through the tracker's router to its sinks (the Firebase one from the start). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    static class RecordingSink implements AnalyticsSink {
        final List<String> events = new ArrayList<>();
        final List<String> crashes = new ArrayList<>();

        /**
         * The enabled switch is ignored, so this sink keeps every call it is given.
         */
        @Override
        public void setEnabled(boolean enabled) {
        }

        @Override
        public void logEvent(String event, Map<String, String> data) {
            // Null data adds nothing, so ("first", null) is kept as "first" and a one-entry map
            // gives "second{s=1}".
            events.add(event + (data == null ? "" : data.toString()));
        }

        @Override
        public void logCrash(String category, String message, Throwable error) {
            // The Throwable is not kept, so crashes compare as category:message strings.
            crashes.add(category + ":" + message);
        }
    }

    @Test
    public void menuItemClickIsTracked() {
        // The router must already hold an enabled AnalyticsListener from the start, before the
        // test adds its own sink.
        boolean firebaseSink = false;
        for (AnalyticsSink sink : AnalyticsTracker.getInstance().router.getSinks()) {
            firebaseSink |= sink instanceof AnalyticsListener && ((AnalyticsListener) sink).enabled;
        }
        assertTrue("the start adds the Firebase sink", firebaseSink);
        RecordingSink sink = new RecordingSink();
        AnalyticsTracker.getInstance().router.addSink(sink);

        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        // Clicks the consent button, as StartCommand does, and idles the main looper so the
        // browser fragment is attached before it is looked up.
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        // The fifth bottom-bar button opens the menu dialog, which is then found by its "menu"
        // tag.
        host.bottomBar.findViewById(TabCountBar.ID_FIFTH_BUTTON).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserMenuDialog menu = (BrowserMenuDialog) host.getChildFragmentManager().findFragmentByTag("menu");
        // The item is found by id 10 rather than by position, so a change of menu order does not
        // break the test.
        RecyclerView.ViewHolder item = menu.recyclerView.findViewHolderForAdapterPosition(menu.indexOfItemById(10));
        item.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(sink.events.toString(), sink.events.contains("app_menu{id=10}"));
    }

    @Test
    public void eventsWithoutSinkAreQueuedCrashesAreNot() {
        // A fresh router with no sinks: the two events are held and the crash is dropped.
        LogDispatcher router = new LogDispatcher();
        router.logEvent("first", null);
        router.logEvent("second", Collections.singletonMap("s", "1"));
        router.logCrash("crash", "main", new IllegalStateException());
        RecordingSink sink = new RecordingSink();
        router.addSink(sink);
        router.logEvent("third", null);

        // Held events reach the sink in logging order once it is added, ahead of the later
        // "third".
        assertEquals("[first, second{s=1}, third]", sink.events.toString());
        assertTrue(sink.crashes.isEmpty());
        // Only a crash logged after a sink exists is delivered.
        router.logCrash("crash", "main", new IllegalStateException());
        assertEquals("[crash:main]", sink.crashes.toString());
    }
}
