/*
 * Robolectric tests of the script list screen, driving a real Shell activity and reading results
 * back from the script store. One test installs a script whose header matches match.test pages at
 * document end. It then opens the list fragment, finds that script's row check box by its title
 * and clicks it. Afterwards the store must give no settings for a matching page and must mark the
 * script disabled but still installed. The other test types the script into a new editor, rebuilds
 * the activity and checks that the text is still there.
 */
package app.script;

import static mark.via.Waits.loadedScriptStore;
import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.script.list.ScriptEditorFragment;
import app.script.list.ScriptListFragment;
import app.script.model.ScriptBundle;
import app.script.store.ExtendedScriptStore;
import app.ui.itemlist.CheckableItemView;
import app.ui.util.FragmentUtils;
import inject.AppComponent2;
import mark.via.Shell;

/** The script manager lists the installed scripts; switching one off stops it running in pages. */
@RunWith(RobolectricTestRunner.class)
public class ScriptManagerTest {

    private static final String SCRIPT = "// ==UserScript==\n"
            + "// @name        Switchable\n"
            + "// @namespace   local.test\n"
            + "// @match       https://match.test/*\n"
            + "// @run-at      document-end\n"
            + "// ==/UserScript==\n"
            + "document.title = 'x';\n";

    /** The check box in the row that shows the script's name. */
    static CheckBox findCheckBox(View root) {
        // Both the type and the title view are checked before any cast, so rows of other kinds are
        // skipped rather than failing; contentEquals compares the CharSequence as it is, even when
        // the text is spanned.
        if (root instanceof CheckableItemView && root.findViewById(CheckableItemView.titleId) instanceof TextView
                && "Switchable".contentEquals(((TextView) root.findViewById(CheckableItemView.titleId)).getText())) {
            return (CheckBox) root.findViewById(CheckableItemView.checkboxId);
        }
        // Depth-first search over the children in order, stopping at the first match; it gives
        // null while no row with that title is in the tree yet, for example before the list has
        // filled.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                CheckBox found = findCheckBox(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


    @Test
    public void switchingAScriptOffInTheManagerStopsItRunning() throws InterruptedException {
        // Set before buildActivity, so the value is already stored when the Shell starts.
        AppComponent2.getReaderSettings().setAgreementState(1);
        ExtendedScriptStore store = loadedScriptStore();
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        // The assertion takes a result above zero as a successful install; the second argument is
        // the address the script text came from.
        assertTrue(store.addScript(ScriptBundle.parse(SCRIPT, "https://scripts.test/s.user.js")) > 0);
        // These two lookups prove the run-at sorting before the switch, so the later null at
        // RUN_AT_END can only come from the click.
        assertNotNull(store.listSettings("https://match.test/a", ScriptBundle.RUN_AT_END));
        assertNull(store.listSettings("https://match.test/a", ScriptBundle.RUN_AT_START));

        FragmentUtils.addFragment(shell, ScriptListFragment.class, null, "scripts");
        // Idling the main looper commits the pending fragment transaction, so findFragmentByTag
        // can see it.
        shadowOf(Looper.getMainLooper()).idle();
        ScriptListFragment manager = (ScriptListFragment) shell.getSupportFragmentManager().findFragmentByTag("scripts");
        // The rows can arrive after the looper idles, so the test waits until the row is in the
        // view tree.
        waitFor(() -> findCheckBox(manager.getView()) != null);
        CheckBox box = findCheckBox(manager.getView());
        assertNotNull(box);
        assertTrue(box.isChecked());
        box.performClick();
        // The store change is not waited on by performClick, so the test waits until the matching
        // lookup returns null.
        waitFor(() -> store.listSettings("https://match.test/a", ScriptBundle.RUN_AT_END) == null);

        assertNull(store.listSettings("https://match.test/a", ScriptBundle.RUN_AT_END));
        // Switching off is not removal: exactly one script stays listed, with its enabled flag
        // cleared.
        assertFalse(store.getAllScriptMetas().get(0).isEnabled());
        assertEquals(1, store.getAllScriptMetas().size());
    }

    @Test
    public void editorTextSurvivesTurningTheScreen() {
        // The controller is kept, not just the activity, because recreate() is called on it.
        org.robolectric.android.controller.ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class).setup();
        FragmentUtils.addFragment(controller.get(), ScriptListFragment.class, null, "scripts");
        shadowOf(Looper.getMainLooper()).idle();
        ((ScriptListFragment) controller.get().getSupportFragmentManager().findFragmentByTag("scripts")).openNewEditor(-1);
        shadowOf(Looper.getMainLooper()).idle();
        editor(controller.get()).editor.setText(SCRIPT);

        // recreate() tears the activity down and builds it again. editor() is therefore called
        // again afterwards rather than reusing the fragment found before.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SCRIPT, editor(controller.get()).editor.getText().toString());
    }

    /**
     * Scans the top-level fragments of the support manager and returns the first
     * ScriptEditorFragment, or null; a null would fail the caller when it reads .editor.
     */
    private static ScriptEditorFragment editor(Shell shell) {
        for (androidx.fragment.app.Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScriptEditorFragment) {
                return (ScriptEditorFragment) f;
            }
        }
        return null;
    }
}
