package mark.via;

import android.app.Application;
import android.util.Log;

import java.io.File;

import apkchannel.ChannelReader;
import app.crash.CrashHandler;
import app.features.ApiEndpoints;
import app.features.FeatureFetcher;
import app.features.RemoteConfig;
import app.features.ToggleConfigReader;
import app.flags.PreferenceStore;
import app.settings.upgrade.SettingsUpgrader;
import app.theme.ThemeDrawables;
import app.ui2.AsyncFileLogger;
import app.util2.FileUtils2;
import app.util2.UiThreads;
import inject.AppComponent2;
import k.a.z.analytics.AnalyticsTracker;
import timber.log.Timber;

/**
 * The process: reads the distribution channel, builds the graph, applies the icon skin, installs
 * the crash hook and fetches the remote feature toggles in the background.
 */
public class BrowserApp extends Application {

    /**
     * The token the toggle endpoint is asked with; the endpoint itself is ApiEndpoints'.
     */
    public static final String FEATURES_AUTHORIZATION = "";

    public static String channel;

    public static String getChannel() {
        return channel;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored statically for getChannel before any other startup step runs.
        channel = ChannelReader.getChannel(this);
        // The graph must exist before any AppComponent2 getter below, since each one reads from
        // it.
        AppComponent2.init(this);
        // Runs before any setting is read here, so the skin and proxy checks see upgraded values.
        SettingsUpgrader.run(this, AppComponent2.getReaderSettings());
        // The icon skin chosen in the skins screen (a change there restarts the process).
        String skin = AppComponent2.getReaderSettings().getStatusText();
        ThemeDrawables.setTheme(skin == null || skin.isEmpty() ? null : new File(FileUtils2.getSkinsDir(this), skin).getPath());
        // Warnings, errors and crashes go to the log file the log viewer shows.
        Timber.plant(new AsyncFileLogger(FileUtils2.getExternalFilesFilePath(this, "logs", "log.txt"), Log.WARN));
        // Installed after the file logger is planted, so Timber.e in the hook writes the crash to
        // the log file.
        CrashHandler.install((thread, throwable) -> {
            Timber.e(throwable);
            AnalyticsTracker.getInstance().trackCrash("crash", thread.getName(), throwable);
        });
        AnalyticsTracker.getInstance().addFirebaseSink(this);
        // The saved proxy (proxy/config.txt) is applied to the WebViews from the start.
        if (AppComponent2.getProxyManager().getConfig().isEnabled()) {
            AppComponent2.getProxyManager().startProxy();
        }
        // The fetch goes over the network, so it stays off the main thread; the toggles take
        // effect whenever it finishes.
        UiThreads.runInBackground(this::loadFeatures);
    }

    /**
     * The fetched toggles (or the cached ones when the request fails) become the remote config.
     * The "endpoint" setting of the "features" preferences, when set, replaces ApiEndpoints' address.
     */
    public final void loadFeatures() {
        PreferenceStore features = new PreferenceStore(this, "features");
        FeatureFetcher fetcher = new FeatureFetcher(features.getString("endpoint", ApiEndpoints.API_BASE_URL), FEATURES_AUTHORIZATION,
                features, getCacheDir().getAbsolutePath());
        RemoteConfig.getInstance().loadConfig(new ToggleConfigReader(fetcher.fetchToggles()));
    }
}
