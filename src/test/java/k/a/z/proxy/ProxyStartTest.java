/*
 * Writes proxy/config.txt as key=value lines, reruns the Application's onCreate as a new process
 * start would, and checks what the ProxyManager from AppComponent2 then holds. An enabled config
 * is loaded and applied; a disabled one is loaded but not started.
 */
package k.a.z.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import app.util2.FileUtils2;
import inject.AppComponent2;

/** A proxy saved in proxy/config.txt is loaded when the app starts and applied to the WebViews. */
@RunWith(RobolectricTestRunner.class)
public class ProxyStartTest {

    /**
     * Overwrites any file already there with text exactly as given, so each test sets its own
     * config.
     */
    private void writeConfig(Application app, String text) throws Exception {
        try (FileWriter writer = new FileWriter(new File(FileUtils2.getExternalFilesFilePath(app, "proxy", "config.txt")))) {
            writer.write(text);
        }
    }

    @Test
    public void savedProxyIsAppliedAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        writeConfig(app, "enabled=1\nproxyUrl=http://127.0.0.1:8118\nreverseBypassRules=0\nbypassRule=*.local\n");
        app.onCreate(); // the next start of the process

        ProxyManager manager = AppComponent2.getProxyManager();
        assertEquals("http://127.0.0.1:8118", manager.getConfig().getProxyUrl());
        assertTrue(manager.getConfig().getBypassRules().contains("*.local"));
        // A config just read from the file must count as saved, with no pending changes.
        assertFalse(manager.getConfig().hasUnsavedChanges());
        assertTrue("override set", manager.started);
    }

    @Test
    public void disabledProxyIsLoadedButNotApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With enabled=0 the URL is still read, but the override must not be set.
        writeConfig(app, "enabled=0\nproxyUrl=http://127.0.0.1:8118\n");
        app.onCreate();

        ProxyManager manager = AppComponent2.getProxyManager();
        assertEquals("http://127.0.0.1:8118", manager.getConfig().getProxyUrl());
        assertFalse(manager.started);
    }
}
