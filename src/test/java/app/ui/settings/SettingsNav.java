package app.ui.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import app.browser.ActionHost;
import app.ui.itemlist.FlagItemListAdapter;
import app.ui.itemlist.ItemAdapter;
import inject.AppComponent2;
import mark.via.Shell;
import mark.via.Waits;

/** Test steps: start the program, open settings from the browser menu, tap a row by its id. */
public final class SettingsNav {

    public static Shell start() {
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        idle();
        return shell;
    }

    public static ActionHost browser(Shell shell) {
        return (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
    }

    /** Sends the browser menu's result for a menu id, as a click on that item. */
    public static void menu(Shell shell, int id) {
        Bundle result = new Bundle();
        result.putInt("id", id);
        result.putInt("flags", 1);
        browser(shell).getChildFragmentManager().setFragmentResult("menu_result", result);
        idle();
    }

    /** The settings root, opened by the browser menu's settings item. */
    public static SettingsFragment2 openRoot(Shell shell) {
        menu(shell, 10);
        return (SettingsFragment2) find(shell, SettingsFragment2.class);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T find(Shell shell, Class<T> type) {
        return (T) shell.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** Taps the row whose item has the given id, once the list holds it (some lists fill from a background thread). */
    public static void tapRow(RecyclerView list, int id) {
        try {
            Waits.waitFor(() -> positionOf(list, id) >= 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        int position = positionOf(list, id);
        if (position < 0) throw new AssertionError("no row " + id);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static int positionOf(RecyclerView list, int id) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter instanceof ItemAdapter ? ((ItemAdapter) adapter).getItems().get(i)
                    : ((FlagItemListAdapter) adapter).getItem(i);
            try {
                if (hasId(item) && (int) item.getClass().getMethod("getId").invoke(item) == id) return i;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return -1;
    }

    private static boolean hasId(Object item) {
        try {
            item.getClass().getMethod("getId");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Taps the row at a position. */
    public static void tapAt(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    public static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
