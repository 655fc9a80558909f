package app.filters;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.filter.FilterEngine;
import app.ui.util.FragmentUtils;
import inject.AppComponent2;
import mark.via.Shell;

/** Filters typed in the custom filters editor are saved to its file, loaded back, and block. */
@RunWith(RobolectricTestRunner.class)
public class CustomFiltersSaveTest {

    private static final String FILTERS = "! mine\n||ads.example.com^";


    private static CustomFiltersFragment open(Shell shell, String tag) {
        FragmentUtils.addFragment(shell, CustomFiltersFragment.class, null, tag);
        shadowOf(Looper.getMainLooper()).idle();
        return (CustomFiltersFragment) shell.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void savedFiltersAreReadBackAndBlock() throws InterruptedException {
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        FilterEngine engine = AppComponent2.getFilterEngine();

        CustomFiltersFragment editor = open(shell, "custom");
        waitFor(() -> !editor.originalText.isEmpty() || !new java.io.File(editor.filePath).exists());
        editor.editor.setText(FILTERS);
        editor.saveAndRun(null);
        waitFor(() -> engine.shouldBlockUrl("https://ads.example.com/banner.js", "https://news.test/"));

        assertTrue(engine.shouldBlockUrl("https://ads.example.com/banner.js", "https://news.test/"));
        CustomFiltersFragment reopened = open(shell, "custom2");
        waitFor(() -> reopened.editor.getText().length() > 0);
        assertEquals(FILTERS + "\n", reopened.editor.getText().toString());
    }
}
