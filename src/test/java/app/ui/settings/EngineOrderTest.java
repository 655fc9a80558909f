package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.ActionHost;
import app.browser.url.UrlUtils;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import app.storage.sync.SearchEngine;
import app.ui.rows.ToggleItem;
import app.util2.SearchEngines;
import inject.AppComponent2;
import mark.via.Shell;
import mark.via.Waits;

/**
 * The engine order screen (settings -> search -> order): the strip switched on there, a row dragged
 * by its handle to the top and a row unchecked are saved, and the browser's engine strip shows
 * the engines in that order without the unchecked one.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineOrderTest {

    @Test
    public void draggedOrderAndHiddenEngineAreSavedAndUsedByTheStrip() throws Exception {
        ReaderSettings settings = AppComponent2.getReaderSettings();
        // The strip starts off so the tap on row 0 is what turns it on.
        ItemOrderFragment order = openOrder(settings, false);
        Shell shell = (Shell) order.requireActivity();
        RecyclerView list = order.recyclerView;

        // The switch turns the strip on (rows are dimmed while it is off).
        SettingsNav.tapAt(list, 0);
        assertTrue(settings.getLayoutFlags().isClipEnabled());

        // Rows 0 and 1 are not engines, so engine -3 must sit below row 2 for an upward drag.
        int from = rowOf(order, -3);
        assertTrue(from > 2);
        SettingsNav.layout(list);
        // Row 2 is the first engine row.
        drag(order, from, 2);
        assertEquals(-3, ((ToggleItem) order.adapter.getItems().get(2)).getId());
        // The order is stored as comma-separated engine ids, dragged id first.
        assertTrue(settings.getInputText(), settings.getInputText().startsWith("-3,"));

        // Unchecked engine ids are stored in getThemeName.
        SettingsNav.tapAt(list, rowOf(order, -8));
        assertEquals("-8", settings.getThemeName());
        // The default engine's row cannot be unchecked.
        SettingsNav.tapAt(list, rowOf(order, -1));
        assertEquals("-8", settings.getThemeName());

        FragmentManager fm = shell.getSupportFragmentManager();
        while (fm.getBackStackEntryCount() > 0) fm.popBackStackImmediate();
        SettingsNav.idle();
        ActionHost host = SettingsNav.browser(shell);
        // A search page of engine -1, the engine chosen in openOrder, is loaded so the strip can
        // be checked.
        String url = UrlUtils.INSTANCE.fillTemplate(SearchEngines.createEngine(-1, null).getSearchUrl(), "otters");
        host.presenter.loadUrl(url);
        Waits.waitFor(() -> url.equals(host.currentItem().getUrl()));
        WebView view = host.currentItem().getCurrentWebView();
        view.getWebViewClient().onPageStarted(view, url, null);
        view.getWebViewClient().onPageFinished(view, url);
        SettingsNav.idle();

        assertEquals(View.VISIBLE, host.engineStrip.getVisibility());
        assertEquals(-3, host.engineStrip.items.get(0).getId());
        for (SearchEngine engine : host.engineStrip.items) assertFalse(engine.getId() == -8);
        // Every engine but the unchecked -8.
        assertEquals(SearchEngines.getAllEngines(shell).size() - 1, host.engineStrip.items.size());
    }

    @Test
    public void engineUncheckedByLongPressStaysHidden() throws Exception {
        ReaderSettings settings = AppComponent2.getReaderSettings();
        ItemOrderFragment order = openOrder(settings, true);
        RecyclerView list = order.recyclerView;

        // A long press starts a drag selection that unchecks the pressed row.
        SettingsNav.layout(list);
        // Long press instead of a tap; the row must end unchecked all the same.
        list.findViewHolderForAdapterPosition(rowOf(order, -8)).itemView.performLongClick();
        SettingsNav.idle();
        assertFalse(((ToggleItem) order.adapter.getItems().get(rowOf(order, -8))).isChecked());
        assertEquals("-8", settings.getThemeName());
    }

    /** Opens the engine order screen from the settings root, with the engine strip on or off. */
    static ItemOrderFragment openOrder(ReaderSettings settings, boolean stripOn) throws Exception {
        // Engine -1 is chosen before start, so it is the strip's engine.
        settings.setOpacity(-1);
        ViewFlags flags = settings.getLayoutFlags();
        flags.setClipEnabled(stripOn);
        settings.setLayoutFlags(flags);
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsNav.tapRow(SettingsNav.find(shell, SettingsFragment5.class).recyclerView, 31);
        SettingsNav.tapRow(SettingsNav.find(shell, LanguageSettingsFragment.class).recyclerView, 3);
        ItemOrderFragment order = SettingsNav.find(shell, ItemOrderFragment.class);
        // More than the two leading non-engine rows means the engine rows have loaded.
        Waits.waitFor(() -> order.adapter.getItemCount() > 2);
        return order;
    }

    /**
     * Returns -1 when the id is not listed; rows 0 and 1 are skipped since they are not engines.
     */
    static int rowOf(ItemOrderFragment order, int engineId) {
        for (int i = 2; i < order.adapter.getItemCount(); i++) {
            if (((ToggleItem) order.adapter.getItems().get(i)).getId() == engineId) return i;
        }
        return -1;
    }

    /**
     * Moves a row up row by row as the list's drag helper does once its handle is pressed: the
     * callback's move check, the move, and the end of the drag.
     */
    static void drag(ItemOrderFragment order, int from, int to) {
        RecyclerView list = order.recyclerView;
        ItemOrderFragment.DragCallback callback = order.new DragCallback();
        // State 2 is ItemTouchHelper.ACTION_STATE_DRAG; the null and 0 call below ends the drag,
        // after which the order is saved.
        callback.onSelectedChanged(list.findViewHolderForAdapterPosition(from), 2);
        for (int i = from; i > to; i--) {
            // Laid out again each step, since the previous move changed which holder sits at each
            // position.
            SettingsNav.layout(list);
            RecyclerView.ViewHolder moved = list.findViewHolderForAdapterPosition(i);
            RecyclerView.ViewHolder target = list.findViewHolderForAdapterPosition(i - 1);
            assertTrue(callback.onMove(list, moved, target));
            callback.onMoved(list, moved, i, target, i - 1, 0, 0);
        }
        callback.onSelectedChanged(null, 0);
        SettingsNav.idle();
    }
}
