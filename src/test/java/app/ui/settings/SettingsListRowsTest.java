/*
 * Adds the settings root directly to a fresh activity and lays out its list tall enough for every
 * row to get a view. The test then checks that the list has exactly seven children and that each
 * child's title text matches the expected title in order.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.itemlist.StackedTextView;
import app.ui.util.FragmentUtils;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The settings list shows one row per entry, each titled with its entry's text. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListRowsTest {

    @Test
    public void settingsListRowsShowEntryTitles() {
        // Set before the activity is built, as SettingsNav.start does.
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        FragmentUtils.addFragment(shell, SettingsFragment2.class, null, "settings");
        // Runs the fragment transaction and anything it posts, so the tagged fragment can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment2 screen =
                (SettingsFragment2) shell.getSupportFragmentManager().findFragmentByTag("settings");

        RecyclerView list = screen.recyclerView;
        // A fixed 1080 by 4000 size and a layout pass make the RecyclerView create a child for
        // each row. Without the layout pass, getChildCount would stay zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);

        // Expected titles in row order; the proxy row is compared against the literal "Proxy"
        // rather than a string resource.
        String[] titles = {shell.getString(R.string.str02da), shell.getString(R.string.str02de),
                shell.getString(R.string.str02dc), shell.getString(R.string.str02d8),
                shell.getString(R.string.str02dd), "Proxy", shell.getString(R.string.str02d7)};
        // Counts child views, not adapter items, so the check also fails if a row did not fit in
        // the 4000 px height.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // Each row's title is read from the view with StackedTextView.titleId.
            TextView title = list.getChildAt(i).findViewById(StackedTextView.titleId);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
