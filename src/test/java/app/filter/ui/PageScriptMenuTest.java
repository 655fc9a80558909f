package app.filter.ui;

import static mark.via.Waits.loadedScriptStore;
import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import app.browser.ActionHost;
import app.script.model.ScriptBundle;
import app.script.store.ExtendedScriptStore;
import app.ui.itemlist.CheckableItemView;
import app.ui.settings.SettingsNav;
import mark.via.Shell;

/** Browser menu id 27 opens the page's script menu, which lists the scripts for the page. */
@RunWith(RobolectricTestRunner.class)
public class PageScriptMenuTest {

    private static String script(String name, String match) {
        return "// ==UserScript==\n"
                + "// @name        " + name + "\n"
                + "// @namespace   local.test\n"
                + "// @match       " + match + "\n"
                + "// ==/UserScript==\n"
                + "void 0;\n";
    }


    @Test
    public void menuListsThisPagesScriptsAndSwitchesOneOff() throws Exception {
        ExtendedScriptStore store = loadedScriptStore();
        // Only this script's @match covers match.test; the second one, for other.test, must be
        // left out of the page's list.
        store.addScript(ScriptBundle.parse(script("Here", "https://match.test/*"), "https://s.test/a.user.js"));
        store.addScript(ScriptBundle.parse(script("Elsewhere", "https://other.test/*"), "https://s.test/b.user.js"));
        Shell shell = SettingsNav.start();
        ActionHost host = SettingsNav.browser(shell);
        host.openUrl("https://match.test/page");
        // Idling lets the page open finish before the menu is used.
        shadowOf(Looper.getMainLooper()).idle();

        SettingsNav.menu(shell, 27);
        SiteSettingsFragment dialog = (SiteSettingsFragment) host.getChildFragmentManager().findFragmentByTag("scripts");
        assertNotNull(dialog);
        // The dialog's view model must hold the URL of the page that was open when the menu was
        // chosen.
        assertEquals("https://match.test/page", dialog.viewModel.getUrl());
        // The list fills asynchronously, so the test waits until some SitePermissionFragment has
        // an adapter with at least one item.
        waitFor(() -> dialog.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SitePermissionFragment && ((SitePermissionFragment) f).adapter != null
                        && ((SitePermissionFragment) f).adapter.getItemCount() > 0));
        SitePermissionFragment page = (SitePermissionFragment) dialog.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SitePermissionFragment).findFirst().get();
        // Exactly one entry, "Here", shows the list is filtered by the page's URL.
        assertEquals(1, page.adapter.getItemCount());
        assertEquals("Here", page.adapter.getItem(0).getName());

        RecyclerView list = page.recyclerView;
        // Measuring and laying out at 1000 by 1000 makes the list bind its holders, so
        // findViewHolderForAdapterPosition(0) returns one.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        CheckBox box = list.findViewHolderForAdapterPosition(0).itemView.findViewById(CheckableItemView.checkboxId);
        // Clicking the row's checkbox switches the script off; the store is updated later, so the
        // test waits until no enabled meta carries this id.
        box.performClick();
        int id = page.adapter.getItem(0).getId();
        waitFor(() -> store.getAllScriptMetas().stream().noneMatch(m -> m.getId() == id && m.isEnabled()));
        assertFalse(store.getAllScriptMetas().stream().filter(m -> m.getId() == id).findFirst().get().isEnabled());
    }

    /**
     * Maps an option's own index, from getIndex, to its adapter position, since the two may
     * differ; a missing index fails the test with an AssertionError.
     */
    private static int optionAt(FilterFragment panel, int index) {
        for (int i = 0; i < panel.optionAdapter.getItemCount(); i++) {
            if (panel.optionAdapter.getItem(i).getIndex() == index) return i;
        }
        throw new AssertionError("no option " + index);
    }

    @Test
    public void aScriptsPanelSwitchesItAndOpensItsSettings() throws Exception {
        ExtendedScriptStore store = loadedScriptStore();
        // addScript returns the new script's id, which later checks compare against the store and
        // the settings arguments.
        int id = store.addScript(ScriptBundle.parse(script("Here", "https://match.test/*"), "https://s.test/a.user.js"));
        Shell shell = SettingsNav.start();
        ActionHost host = SettingsNav.browser(shell);
        host.openUrl("https://match.test/page");
        shadowOf(Looper.getMainLooper()).idle();
        SettingsNav.menu(shell, 27);
        SiteSettingsFragment dialog = (SiteSettingsFragment) host.getChildFragmentManager().findFragmentByTag("scripts");
        waitFor(() -> dialog.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SitePermissionFragment && ((SitePermissionFragment) f).adapter != null
                        && ((SitePermissionFragment) f).adapter.getItemCount() > 0));
        SitePermissionFragment page = (SitePermissionFragment) dialog.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SitePermissionFragment).findFirst().get();

        // tapping the row opens the script's panel
        SettingsNav.tapAt(page.recyclerView, 0);
        // The panel opens on pager page 1 and fills asynchronously, so both conditions are awaited
        // together.
        waitFor(() -> dialog.pager.getCurrentItem() == 1 && dialog.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FilterFragment && ((FilterFragment) f).optionAdapter != null
                        && ((FilterFragment) f).optionAdapter.getItemCount() > 0));
        assertEquals(1, dialog.pager.getCurrentItem());
        FilterFragment panel = (FilterFragment) dialog.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FilterFragment).findFirst().get();
        // The panel's header shows the name of the tapped script.
        assertEquals("Here", panel.headerView.getText().toString());

        // Option index 2 switches the script off; the assertion follows the tap with no wait, so
        // the change is already in the store when tapAt returns.
        SettingsNav.tapAt(panel.recyclerView, optionAt(panel, 2));
        assertFalse(store.getScriptMeta(id).isEnabled());

        // Option index 1 opens a ScriptListFragment in the activity's fragment manager, with "id"
        // set to the script's id, and removes the scripts dialog from the browser fragment.
        SettingsNav.tapAt(panel.recyclerView, optionAt(panel, 1));
        app.filter.tags.ScriptListFragment settings = (app.filter.tags.ScriptListFragment) shell.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof app.filter.tags.ScriptListFragment).findFirst().orElse(null);
        assertNotNull(settings);
        assertEquals(id, settings.requireArguments().getInt("id"));
        assertNull(host.getChildFragmentManager().findFragmentByTag("scripts"));
    }

    @Test
    public void excludingThisSiteStopsTheScriptOnItsHost() throws Exception {
        ExtendedScriptStore store = loadedScriptStore();
        store.addScript(ScriptBundle.parse(script("Here", "https://match.test/*"), "https://s.test/a.user.js"));
        // Before the change, the store returns settings for this URL at RUN_AT_IDLE, which makes
        // the later null meaningful.
        assertNotNull(store.listSettings("https://match.test/page", ScriptBundle.RUN_AT_IDLE));
        Shell shell = SettingsNav.start();
        ActionHost host = SettingsNav.browser(shell);
        host.openUrl("https://match.test/page");
        shadowOf(Looper.getMainLooper()).idle();
        SettingsNav.menu(shell, 27);
        SiteSettingsFragment dialog = (SiteSettingsFragment) host.getChildFragmentManager().findFragmentByTag("scripts");
        waitFor(() -> dialog.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SitePermissionFragment && ((SitePermissionFragment) f).adapter != null
                        && ((SitePermissionFragment) f).adapter.getItemCount() > 0));
        SitePermissionFragment page = (SitePermissionFragment) dialog.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SitePermissionFragment).findFirst().get();
        SettingsNav.tapAt(page.recyclerView, 0);
        waitFor(() -> dialog.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FilterFragment && ((FilterFragment) f).optionAdapter != null
                        && ((FilterFragment) f).optionAdapter.getItemCount() > 0));
        FilterFragment panel = (FilterFragment) dialog.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FilterFragment).findFirst().get();

        // Option index 4 closes the dialog, which the test awaits; afterwards the store returns no
        // settings at RUN_AT_IDLE for this URL.
        SettingsNav.tapAt(panel.recyclerView, optionAt(panel, 4));
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag("scripts") == null);
        assertNull(host.getChildFragmentManager().findFragmentByTag("scripts"));
        assertNull(store.listSettings("https://match.test/page", ScriptBundle.RUN_AT_IDLE));
    }
}
