/*
 * Checks that toggles served over HTTP reach the search engines and the app config. Each test
 * writes a toggles JSON to the file the ToggleServer serves, calls app.loadFeatures, and reads the
 * result through GoogleSearch, SearchEngines or AppConfigs. Clearing last_fetched in the
 * "features" preferences forces a new fetch, while leaving it set makes a second load answer from
 * the cache.
 */
package app.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.search.engines.GoogleSearch;
import app.util2.SearchEngines;
import featureserver.ToggleServer;
import mark.via.BrowserApp;

/**
 * The app's start fetches the toggles (BrowserApp.loadFeatures) from the "endpoint" setting, here
 * the local stand-in server; the search engines read the values through AppConfigs.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFeaturesTest {
    private BrowserApp app;
    private File togglesFile;
    private ToggleServer server;

    @Before
    public void setUp() throws Exception {
        app = (BrowserApp) RuntimeEnvironment.getApplication();
        // The start's own fetch (to a closed port) is done once it has saved the user id.
        for (int i = 0; i < 50 && !app.getSharedPreferences("features", Context.MODE_PRIVATE).contains("uid"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        togglesFile = new File(app.getCacheDir(), "served-toggles.json");
        server = new ToggleServer(togglesFile);
        // commit writes synchronously, so the endpoint is stored before any test loads.
        app.getSharedPreferences("features", Context.MODE_PRIVATE).edit().putString("endpoint", server.getUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String json) throws Exception {
        Files.write(togglesFile.toPath(), json.getBytes("UTF-8"));
    }

    @Test
    public void servedTogglesReachTheSearchEngines() throws Exception {
        serve("{\"toggles\":[{\"name\":\"gg\",\"enabled\":true,\"variant\":{\"name\":\"v\",\"payload\":{\"value\":\"client=local\"}}},"
                + "{\"name\":\"ds_g\",\"enabled\":true,\"variant\":{\"name\":\"bn\"}}]}");
        app.loadFeatures();

        // The payload value is placed before q= and joined with &; the ds_g variant name leads to
        // engine id -3.
        assertEquals("https://www.google.com/search?client=local&q=", new GoogleSearch().getSearchUrl());
        assertEquals(-3, SearchEngines.getDefaultEngineId());
    }

    @Test
    public void failedFetchKeepsTheCachedToggles() throws Exception {
        serve("{\"toggles\":[{\"name\":\"gg\",\"enabled\":true,\"variant\":{\"name\":\"v\",\"payload\":{\"value\":\"client=cached\"}}}]}");
        app.loadFeatures();
        // The next start finds the server failing, after the cache's minute is up.
        togglesFile.delete();
        app.getSharedPreferences("features", Context.MODE_PRIVATE).edit().putLong("last_fetched", 0L).commit();
        RemoteConfig.getInstance().loadConfig(null);
        app.loadFeatures();

        // The URL still carries the first payload even though the second fetch had nothing to
        // serve.
        assertEquals("https://www.google.com/search?client=cached&q=", new GoogleSearch().getSearchUrl());
    }

    @Test
    public void disabledToggleLeavesTheDefault() throws Exception {
        serve("{\"toggles\":[{\"name\":\"gg\",\"enabled\":false,\"variant\":{\"name\":\"v\",\"payload\":{\"value\":\"client=off\"}}}]}");
        app.loadFeatures();

        // A disabled toggle contributes no payload, so the URL keeps only q=.
        assertEquals("https://www.google.com/search?q=", new GoogleSearch().getSearchUrl());
    }

    @Test
    public void withinAMinuteTheCacheAnswersWithoutARequest() throws Exception {
        serve("{\"toggles\":[{\"name\":\"gg\",\"enabled\":true,\"variant\":{\"name\":\"v\",\"payload\":{\"value\":\"client=first\"}}}]}");
        app.loadFeatures();
        serve("{\"toggles\":[{\"name\":\"gg\",\"enabled\":true,\"variant\":{\"name\":\"v\",\"payload\":{\"value\":\"client=second\"}}}]}");
        app.loadFeatures();

        // The second load sends no request because last_fetched is recent, so the changed file is
        // never read.
        assertEquals("https://www.google.com/search?client=first&q=", new GoogleSearch().getSearchUrl());
    }

    @Test
    public void whitelistAndFlagTogglesReachTheConfig() throws Exception {
        serve("{\"toggles\":[{\"name\":\"WLS\",\"enabled\":true,\"variant\":{\"name\":\"v\",\"payload\":{\"value\":\"Example.org\"}}},"
                + "{\"name\":\"fl1\",\"enabled\":true,\"variant\":{\"name\":\"0x11\"}}]}");
        app.loadFeatures();

        AppConfig config = AppConfigs.getConfig();
        // The whitelist entry "Example.org" matches a subdomain despite the case difference, but
        // not a host that merely ends in the same letters.
        assertTrue(config.matchesWls("https://m.example.org/page"));
        assertFalse(config.matchesWls("https://notexample.org/page"));
        // The variant name 0x11 is read as hexadecimal, giving 17.
        assertEquals(17, config.getFlags().getFlags());
        assertFalse(config.getFlags().isOff());

        serve("{\"toggles\":[{\"name\":\"fl1\",\"enabled\":true,\"variant\":{\"name\":\"many\"}}]}");
        app.getSharedPreferences("features", Context.MODE_PRIVATE).edit().putLong("last_fetched", 0L).commit();
        app.loadFeatures();
        // The config object fetched earlier reflects the new fetch: an unreadable flags variant
        // leaves no flags, and the whitelist is gone because the new payload has no WLS toggle.
        assertTrue("unreadable flags fall back to none", config.getFlags().isOff());
        assertFalse(config.matchesWls("https://m.example.org/page"));
    }
}
