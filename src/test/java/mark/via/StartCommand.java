package mark.via;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.browser.ActionHost;
import app.tabs2.TabController;
import mark.viz.gp.R;

/**
 * The start command (host glue, not a test): runs the app as Android does, Application then Shell
 * from a launcher intent, or from a VIEW intent when -Durl=... is given; accepts the consent,
 * prints the current tab and the tab count and saves the window to target/start.png.
 * mvn -B -q test -Dtest=StartCommand -Durl=https://example.com/ -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {

    @Test
    public void start() throws Exception {
        // An absent or empty -Durl falls back to a plain launcher start.
        String url = System.getProperty("url");
        Intent intent = url == null || url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent names Shell explicitly, so it matches the activity being built.
        intent.setClass(RuntimeEnvironment.getApplication(), Shell.class);
        Shell shell = Robolectric.buildActivity(Shell.class, intent).setup().get();
        // Null when no consent screen is showing, and then the click is skipped.
        View agree = shell.findViewById(R.id.id00c0);
        if (agree != null) agree.performClick();
        // Runs the work that the start and the click posted to the main looper, before the tab is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        TabController tab = host.currentItem();
        // With no tab, null is printed instead of failing, because this command only reports.
        System.out.println("url: " + (tab == null ? null : tab.getUrl()));
        System.out.println("title: " + (tab == null ? null : tab.getTitle()));
        System.out.println("tabs: " + host.getCount());

        View decor = shell.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening fails if target does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }
}
