/*
 * Holds the recipes for the app's long-lived services, with each provide method building one
 * object from a Context and, where needed, ReaderSettings or WebView package info. The per-type
 * factory classes call these methods and reject null results. Several recipes start work through
 * UiThreads.runInBackground (filter reload, script refresh) and return right after scheduling it.
 * File-backed services get paths under the app's external files area from FileUtils2.
 */
package inject;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;

import k.a.z.proxy.ProxyConfig;
import k.a.z.proxy.ProxyManager;
import app.util2.FileUtils2;
import app.util2.IntentUtils;
import app.util2.SettingsHelper;
import app.util2.UiThreads;
import app.keystore.KeyStoreManager;
import app.copilot.ChatDatabase;
import app.copilot.CopilotManager;
import app.copilot.CopilotRepository;
import app.features.AppConfigs;
import app.font.FontDirectory;
import app.password.EncryptedPasswordRepository;
import app.password.ExcludedDomains;
import app.password.PasswordDatabase;
import app.password.PasswordRepository;
import app.flags.MemoryStore;
import app.flags.PreferenceStore;
import app.flags.ReaderSettings;
import app.flags.SettingsImpl;
import app.flags.WebViewProviderInfo;
import app.search.suggestion.SuggestionLoader;
import app.search.suggestion.provider.TranslateRequest;
import app.search.suggestion.provider.TranslateResponse;
import app.search.suggest.SuggestionService;
import app.sync.data.SyncConfigStore;
import app.sync.data.SyncSource;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.LinkResolver;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.movement.MovementMethodPlugin;

import app.filter.FilterEngine;
import app.script.ScriptManager;
import app.script.store.ScriptDatabase;
import app.script.store.ScriptRepositoryImpl;
import app.ui.util.ViewUtils;
import app.webview.util.WebViewHelper;

public class AppModule {

    /**
     * Returns the application context rather than the Application object, so the objects built
     * below hold a context tied to the process and not to any screen.
     */
    public Context provideContext(Application application) {
        return application.getApplicationContext();
    }

    public FilterEngine provideFilterEngine(Context context, ReaderSettings settings,
                                            WebViewProviderInfo info) {
        // The engine gets both filter file paths, the system-font setting and the WebView major
        // version up front, plus the settings object itself for later reads.
        FilterEngine filterEngine = FilterEngine.create(context,
                FileUtils2.getCustomFilterFile(context), FileUtils2.getSubscribedFile(context),
                settings.isSystemFont(), info.getMajorVersion(), settings);

        // The reload is handed to the background runner instead of being called inline, so the
        // engine is returned without waiting for its filters to load.
        UiThreads.runInBackground(filterEngine::reloadAllFilters);

        return filterEngine;
    }

    public CopilotRepository provideFileSync(Context context) {
        // Each call builds a new ChatDatabase and wraps it in a CopilotManager.
        return new CopilotManager(new ChatDatabase(context));
    }

    public FontDirectory provideBrowserStorage(Context context) {
        // Fonts live in the "font" subdirectory that FileUtils2 resolves under the external files
        // area.
        return new FontDirectory(FileUtils2.getExternalFilesSubdir(context, "font"));
    }

    public Markwon provideShortcuts(final Context context) {
        // Tables get zero-coloured header and even rows, a 1dp border and 4dp cell padding
        // converted to pixels for the device density. TableAwareMovementMethod handles links
        // inside table cells. Markdown links open through IntentUtils using the clicked view's
        // context rather than the module's context.
        return Markwon.builder(context)
                .usePlugin(TablePlugin.create(TableTheme.buildWithDefaults(context)
                        .tableHeaderRowBackgroundColor(0).tableEvenRowBackgroundColor(0)
                        .tableOddRowBackgroundColor(1)
                        // translucent grey (0x40808080)
                        .tableBorderColor(1082163328)
                        .tableBorderWidth(ViewUtils.dpToPx(context, 1f))
                        .tableCellPadding(ViewUtils.dpToPx(context, 4f))
                        .build()))
                .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create())).usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureConfiguration(MarkwonConfiguration.Builder tileCreator) {
                        tileCreator.linkResolver(new LinkResolver() {
                            @Override
                            public void resolve(View view, String url) {
                                IntentUtils.openUrl(view.getContext(), url);
                            }
                        });
                    }

                    @Override
                    public void configureTheme(MarkwonTheme.Builder view) {
                        // translucent grey (0x20808080)
                        view
                                .codeBackgroundColor(545292416).codeBlockBackgroundColor(545292416);
                    }
                })
                .build();
    }

    public PasswordRepository provideProxyStore(Context context, ReaderSettings settings) {
        // Passwords are stored in a PasswordDatabase behind a KeyStoreManager. ExcludedDomains is
        // read from pass/ignored_sites.txt, and the settings are passed along for the repository's
        // own use.
        return new EncryptedPasswordRepository(new KeyStoreManager(context),
                settings, new PasswordDatabase(context),
                new ExcludedDomains(FileUtils2.getExternalFilesFilePath(context, "pass", "ignored_sites.txt")));
    }

    public ReaderSettings provideSettings(Context context) {
        // Pairs the persistent preference store named "settings" with a new MemoryStore; each call
        // creates its own MemoryStore.
        return new SettingsImpl(new PreferenceStore(context, "settings"), new MemoryStore());
    }

    public ProxyManager provideProxyConfig(Context context) {
        String proxyFile = FileUtils2.getExternalFilesFilePath(context, "proxy", "config.txt");
        ProxyConfig config = new ProxyConfig(proxyFile);
        // The configuration is loaded from proxy/config.txt before the ProxyManager is built, so
        // the manager starts from the saved values.
        config.load();

        return new ProxyManager(config);
    }

    public SuggestionLoader provideTranslateEngine() {
        // Takes no parameters; the history and bookmark stores are fetched from AppComponent2 at
        // the moment this runs, so those must already be obtainable then.
        return new SuggestionLoader(new TranslateRequest(AppComponent2.getHistoryStore(), AppComponent2.getBookmarkStore()),
                new SuggestionService(), new TranslateResponse());
    }

    public SyncSource provideSyncStorage(Context context, ReaderSettings settings) {
        String storagesFile = FileUtils2.getExternalFilesFilePath(
                context, "syncing", "storages.txt");
        String tempVcf = FileUtils2.getExternalFilesFilePath(context, "syncing", "temp");

        // Combines the file name and display name from settings with two paths under "syncing":
        // storages.txt and a temp file.
        return new SyncConfigStore(context, settings.getFileName(), settings.getDisplayName(),
                storagesFile, tempVcf);
    }

    public ScriptManager provideImageLoader(Context context, ReaderSettings settings) {
        // Uses the application context explicitly, even though the incoming context is already
        // expected to be one.
        ScriptDatabase scriptDatabase = new ScriptDatabase(context.getApplicationContext());
        ScriptRepositoryImpl scriptRepository = new ScriptRepositoryImpl(scriptDatabase);

        // The refresh and the setting update run together off the caller's thread, with the
        // refresh first; the ScriptManager is returned without waiting for either.
        UiThreads.runInBackground(() -> {
            scriptRepository.refresh();

            // True only when the global config flags are not off and the layout flags report
            // compact; either condition alone gives false.
            boolean downloadSystemWebView =
                    !AppConfigs.getConfig().getFlags().isOff() &&
                            settings.getLayoutFlags().isCompact();
            SettingsHelper.setEnabled(context,
                    downloadSystemWebView, true);
        });

        return new ScriptManager(scriptRepository);
    }

    public WebViewProviderInfo provideAppearance(Context context) {
        // Reads the installed WebView package through WebViewHelper and converts it into version
        // info, which provideFilterEngine then uses for its major version.
        PackageInfo webViewPackage = WebViewHelper.getWebViewPackage(context);
        return WebViewProviderInfo.fromPackageInfo(webViewPackage);
    }
}
