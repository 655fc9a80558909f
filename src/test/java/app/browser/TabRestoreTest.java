/*
 * Opens three tabs beside the one the browser already holds, closes the second of the new ones,
 * and records every tab's URL in order. After the activity is recreated, the same list must come
 * back. The closed tab is then read from the tab store, which is polled because it fills after the
 * close. Loading the restore address with that entry's id adds the closed page as the fourth tab.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.tabs2.TabController;
import app.tabs3.TabEntry;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/**
 * Tabs opened and closed on the browser screen: the open ones come back as they were after the
 * activity is recreated, the closed one from the closed-tab store.
 */
@RunWith(RobolectricTestRunner.class)
public class TabRestoreTest {

    /**
     * The browser fragment is looked up on each call, because recreate replaces the activity and
     * its fragments.
     */
    private static List<String> urls(Shell shell) {
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        List<String> urls = new ArrayList<>();
        for (TabController tab : host.getItems()) urls.add(tab.getUrl());
        return urls;
    }

    @Test
    public void openTabsSurviveRecreate() throws Exception {
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class).setup();
        controller.get().findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) controller.get().getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        host.openTab("https://one.test/");
        host.openTab("https://two.test/");
        host.openTab("https://three.test/");
        // Index 2 is two.test, because index 0 already held a tab; removal takes the index looked
        // up from that tab's id.
        host.removeItem(host.lookupIndex(host.getItems().get(2).getId()));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> before = urls(controller.get());
        assertEquals(3, before.size());
        assertEquals(Arrays.asList("https://one.test/", "https://three.test/"), before.subList(1, 3));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, urls(controller.get()));

        // The closed tab was kept in the closed-tab store and reopens from there.
        List<TabEntry> closed = AppComponent2.getTabStore().getAllTabs();
        // Up to 50 tries 100 ms apart, about five seconds, before the store is taken as it is;
        // get(0) below then throws if it is still empty.
        for (int i = 0; i < 50 && closed.isEmpty(); i++) {
            Thread.sleep(100);
            closed = AppComponent2.getTabStore().getAllTabs();
        }
        assertEquals("https://two.test/", closed.get(0).getUrl());
        // Fetched again, because the fragment read before recreate belongs to the old activity.
        host = (ActionHost) controller.get().getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.presenter.loadUrl("v://tabs/restore?ids=" + closed.get(0).getId());
        // Position 3 comes after the three tabs kept through recreate.
        assertEquals("https://two.test/", urls(controller.get()).get(3));
    }
}
