/*
 * Wires the app's shared objects in the constructor as a chain of providers, each taking the
 * providers it depends on, so nothing is built until a getter, an inject method or a ViewModel
 * request first asks for it. Most providers go through single, which builds on the first get and
 * then keeps that object for the life of this component. The ViewModel providers are gathered in a
 * class-keyed map handed to ViewModelFactory. The browser callback factory makes one presenter per
 * host, and the inject methods copy the built objects into fragment fields.
 */
package inject;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;

import io.noties.markwon.Markwon;

import k.a.z.proxy.ProxyManager;

import app.ai.chat.ChatViewModel;
import app.ai.chat.ChatViewModelFactory;
import app.bind.FieldBinder;
import app.bind.SearchBarFragment;
import app.bookmark.BookmarkStore;
import app.bookmark.CachedBookmarkStoreFactory;
import app.bookmark.DatabaseBookmarkStoreFactory;
import app.bookmark.folder.BookmarkEditViewModel;
import app.bookmark.folder.BookmarkEditViewModel_Factory;
import app.bookmark.folder.FolderEditViewModel;
import app.bookmark.folder.FolderEditViewModel_Factory;
import app.bookmark.folder.FolderSelectViewModel;
import app.bookmark.folder.FolderSelectViewModel_Factory;
import app.bookmark.list.BookmarkListViewModel;
import app.bookmark.list.BookmarkListViewModelFactory;
import app.bookmark2.BookmarkViewModel;
import app.bookmark2.BookmarkViewModelFactory;
import app.browser.BrowserPresenterFactory;
import app.browser.Callback;
import app.browser.ClosedTabsFragment;
import app.browser.FieldSetters;
import app.browser.core.data.main.SqliteMainDao;
import app.copilot.CopilotRepository;
import app.data.DataPathProviderFactory;
import app.download.store.CachedDownloadListFactory;
import app.download.store.DownloadList;
import app.download.store.MediaDownloadSourceFactory;
import app.favorites.SqliteFavoriteDaoFactory;
import app.filter.FilterEngine;
import app.filter.tags.TagFilterViewModel;
import app.filter.tags.TagFilterViewModelFactory;
import app.filters.CustomFiltersFragment;
import app.filters.CustomFiltersFragmentInjector;
import app.filters.SettingsFragment;
import app.filters.SettingsFragmentInjector;
import app.filters.SubscriptionsFragment;
import app.filters.SubscriptionsFragmentInjector;
import app.flags.ReaderSettings;
import app.flags.WebViewProviderInfo;
import app.font.FontDirectory;
import app.history.HistoryStore;
import app.history.HistoryStoreFactory;
import app.history.store.HistoryDaoFactory;
import app.offline.pages.OfflineFragment;
import app.offline.pages.OfflineFragmentInjector;
import app.offline.pages.OfflinePagesViewModel;
import app.offline.pages.OfflinePagesViewModelFactory;
import app.offline.pages.PageEventListener;
import app.password.PasswordRepository;
import app.script.ScriptManager;
import app.search.suggestion.SuggestionLoader;
import app.security.SecurityFragment;
import app.site.config.store.SiteRepository;
import app.sitesettings.ChoiceViewModel;
import app.sitesettings.ChoiceViewModelFactory;
import app.sitesettings.CookieSettingsViewModel;
import app.sitesettings.CookieSettingsViewModelFactory;
import app.sitesettings.HostModeViewModel;
import app.sitesettings.HostModeViewModel_Factory;
import app.sitesettings.HostRuleViewModel;
import app.sitesettings.HostRuleViewModel_Factory;
import app.sitesettings.HostToggleViewModel;
import app.sitesettings.HostToggleViewModel_Factory;
import app.sitesettings.SitePermissionViewModel;
import app.sitesettings.SitePermissionViewModel_Factory;
import app.sitesettings.SiteSettingsViewModel;
import app.sitesettings.SiteSettingsViewModel2;
import app.sitesettings.SiteSettingsViewModel3;
import app.sitesettings.SiteSettingsViewModelFactory;
import app.sitesettings.SiteSettingsViewModelFactory2;
import app.sitesettings.SiteSettingsViewModelFactory3;
import app.sitesettings.SiteToggleViewModel;
import app.sitesettings.SiteToggleViewModel_Factory;
import app.sitesettings.SiteZoomViewModel;
import app.sitesettings.SiteZoomViewModelFactory;
import app.sitesettings.ToggleViewModel;
import app.sitesettings.ToggleViewModelFactory;
import app.sitesettings.UserAgentViewModel;
import app.storage.DatabaseHelperFactory;
import app.storage.DatabaseProvider;
import app.storage.sync.SyncStore;
import app.sync.data.SyncSource;
import app.tabs3.TabCacheFactory;
import app.tabs3.TabStore;
import app.tabs3.TabStoreFactory;
import app.tabs4.TabsViewModel;
import app.tabs4.TabsViewModelFactory;
import app.ui.settings.AccountFragment;
import app.ui.settings.BookmarkFieldSetter;
import app.ui.settings.BookmarkFragment;
import app.ui.settings.FlagOptionsFieldInjector;
import app.ui.settings.FlagOptionsFragment;
import app.ui.settings.FontManagerFieldInjector;
import app.ui.settings.PrefsFieldSetter;
import app.ui.settings.ProxySettingsFragment;
import app.ui.settings.SettingsFragment5;

/**
 * The graph the program builds at start, written out by hand over AppModule and the existing
 * factories. Settings, the database, stores, repositories and the filter engine are made once per
 * component; ViewModels and the suggestion loader are made anew for each request.
 */
public final class AppComponentImpl implements AppComponent {
    /**
     * Every provider field is final and read by later lines of the constructor, so each must be
     * assigned before the first line that passes it on; reordering the assignments breaks that
     * chain.
     */
    public final Provider<Context> contextProvider;
    public final Provider<ReaderSettings> settingsProvider;
    public final Provider<WebViewProviderInfo> webViewProviderInfoProvider;
    public final Provider<FilterEngine> filterEngineProvider;
    public final Provider<CopilotRepository> copilotRepositoryProvider;
    public final Provider<FontDirectory> fontDirectoryProvider;
    public final Provider<Markwon> markwonProvider;
    public final Provider<PasswordRepository> passwordRepositoryProvider;
    public final Provider<ProxyManager> proxyManagerProvider;
    public final Provider<SuggestionLoader> suggestionLoaderProvider;
    public final Provider<SyncSource> syncSourceProvider;
    public final Provider<ScriptManager> scriptManagerProvider;
    public final Provider<DatabaseProvider> databaseProvider;
    public final Provider<SyncStore> syncStoreProvider;
    public final Provider<HistoryStore> historyStoreProvider;
    public final Provider<BookmarkStore> bookmarkStoreProvider;
    public final Provider<TabStore> tabStoreProvider;
    public final Provider<SiteRepository> siteRepositoryProvider;
    public final Provider<DownloadList> downloadListProvider;
    public final Provider<OfflinePagesViewModel> offlinePagesViewModelProvider;
    public final ViewModelProvider.Factory viewModelFactory;
    public final Callback.Factory callbackFactory;
    public final PageEventListener.Factory pageEventListenerFactory;

    public AppComponentImpl(AppModule module, Application application) {
        // The application itself is wrapped as a provider, and single makes every user of
        // contextProvider get the same Context object.
        contextProvider = single(ContextFactory.create(module, () -> application));
        settingsProvider = single(SettingsFactory.create(module, contextProvider));
        // The lambda calls module.provideAppearance only on the first get, with the context built
        // above; later gets return the kept result.
        webViewProviderInfoProvider = single(() -> module.provideAppearance(contextProvider.get()));
        // Takes three providers rather than objects, so the settings and the WebView provider info
        // are built no earlier than this factory asks for them.
        filterEngineProvider = single(FilterEngineFactory.create(module, contextProvider,
                settingsProvider, webViewProviderInfoProvider));
        copilotRepositoryProvider = single(FileSyncFactory.create(module, contextProvider));
        fontDirectoryProvider = single(BrowserFactory.create(module, contextProvider));
        markwonProvider = single(ShortcutFactory.create(module, contextProvider));
        passwordRepositoryProvider = single(ProxyFactory.create(module, contextProvider, settingsProvider));
        proxyManagerProvider = single(ProxyConfigFactory.create(module, contextProvider));
        suggestionLoaderProvider = single(TranslateFactory.create(module));
        syncSourceProvider = single(SyncProviderFactory.create(module, contextProvider, settingsProvider));
        // Built from the context and the settings on first use; the same object is later shared by
        // getScriptManager and the TagFilterViewModel factory.
        scriptManagerProvider = single(() -> module.provideImageLoader(contextProvider.get(), settingsProvider.get()));

        // One open helper for the "via" database; every store below shares it.
        Provider<DatabaseProvider> helper = DatabaseHelperFactory.create(contextProvider)::get;
        // The single wrapper is what keeps one DatabaseProvider for the whole component: the sync,
        // history, bookmark, tab and site stores all call databaseProvider.get() and so share it.
        databaseProvider = single(helper);
        // The sync store sits on the shared database and is itself kept once, so the history store
        // gets the same instance each time.
        syncStoreProvider = single(() -> new SyncStore(databaseProvider.get()));
        // The two legacy DAOs (app.storage.history.HistoryDao, app.storage.addons.FavoriteDao)
        // have no implementation in the tree and no caller of their methods; they stay unset.
        historyStoreProvider = single(HistoryStoreFactory.create(() -> null,
                HistoryDaoFactory.create(databaseProvider)::get,
                SqliteFavoriteDaoFactory.create(databaseProvider)::get,
                () -> null,
                syncStoreProvider)::get);
        // A cached store wrapped over a database-backed one; the ::get references adapt each
        // factory to the Provider type that single takes.
        bookmarkStoreProvider = single(CachedBookmarkStoreFactory.create(
                DatabaseBookmarkStoreFactory.create(databaseProvider)::get)::get);
        // The tab store combines a data path provider from the context with a database-backed
        // store, again wrapped in a caching layer.
        tabStoreProvider = single(TabCacheFactory.create(DataPathProviderFactory.create(contextProvider),
                TabStoreFactory.create(databaseProvider)::get)::get);
        // The site repository reads through a SqliteMainDao over the same shared database; most
        // site-setting ViewModels below take it.
        siteRepositoryProvider = single(() -> new SiteRepository(new SqliteMainDao(databaseProvider.get())));
        // The download list is built from the context through a media download source rather than
        // from the database.
        downloadListProvider = single(CachedDownloadListFactory.create(
                MediaDownloadSourceFactory.create(contextProvider)::get)::get);
        // Left without single, so this line keeps nothing; both the OfflinePagesViewModel map
        // entry and pageEventListenerFactory draw from this same provider.
        offlinePagesViewModelProvider = OfflinePagesViewModelFactory.create(downloadListProvider);

        // Keys each ViewModel class to the provider that makes it; a ViewModel class needs an
        // entry here to be reachable through viewModelFactory.
        Map<Class<? extends ViewModel>, Provider<? extends ViewModel>> viewModels = new HashMap<>();
        viewModels.put(ChatViewModel.class, ChatViewModelFactory.create(settingsProvider,
                copilotRepositoryProvider, markwonProvider));
        viewModels.put(BookmarkViewModel.class, BookmarkViewModelFactory.create(historyStoreProvider,
                bookmarkStoreProvider));
        viewModels.put(TabsViewModel.class, TabsViewModelFactory.create(historyStoreProvider,
                bookmarkStoreProvider, settingsProvider));
        viewModels.put(BookmarkListViewModel.class, BookmarkListViewModelFactory.create(bookmarkStoreProvider,
                settingsProvider));
        viewModels.put(FolderSelectViewModel.class, FolderSelectViewModel_Factory.create(bookmarkStoreProvider));
        viewModels.put(FolderEditViewModel.class, FolderEditViewModel_Factory.create(bookmarkStoreProvider));
        viewModels.put(BookmarkEditViewModel.class, BookmarkEditViewModel_Factory.create(historyStoreProvider,
                bookmarkStoreProvider));
        // Reuses the field rather than a fresh factory call, so this entry and the offline
        // fragment injection use one provider.
        viewModels.put(OfflinePagesViewModel.class, offlinePagesViewModelProvider);
        viewModels.put(TagFilterViewModel.class, TagFilterViewModelFactory.create(scriptManagerProvider));
        viewModels.put(ToggleViewModel.class, ToggleViewModelFactory.create(siteRepositoryProvider, settingsProvider));
        viewModels.put(ChoiceViewModel.class, ChoiceViewModelFactory.create(siteRepositoryProvider, settingsProvider));
        viewModels.put(SiteSettingsViewModel.class, SiteSettingsViewModelFactory.create(siteRepositoryProvider,
                settingsProvider));
        viewModels.put(SiteSettingsViewModel2.class, SiteSettingsViewModelFactory2.create(siteRepositoryProvider,
                settingsProvider));
        viewModels.put(SiteSettingsViewModel3.class, SiteSettingsViewModelFactory3.create(siteRepositoryProvider,
                settingsProvider));
        viewModels.put(SiteZoomViewModel.class, SiteZoomViewModelFactory.create(siteRepositoryProvider,
                settingsProvider));
        viewModels.put(CookieSettingsViewModel.class, CookieSettingsViewModelFactory.create(siteRepositoryProvider,
                settingsProvider));
        viewModels.put(HostModeViewModel.class, HostModeViewModel_Factory.create(siteRepositoryProvider,
                settingsProvider));
        viewModels.put(HostRuleViewModel.class, HostRuleViewModel_Factory.create(siteRepositoryProvider,
                settingsProvider));
        viewModels.put(HostToggleViewModel.class, HostToggleViewModel_Factory.create(siteRepositoryProvider,
                settingsProvider));
        viewModels.put(SitePermissionViewModel.class, SitePermissionViewModel_Factory.create(siteRepositoryProvider,
                settingsProvider));
        viewModels.put(SiteToggleViewModel.class, SiteToggleViewModel_Factory.create(siteRepositoryProvider,
                settingsProvider));
        // The only ViewModel with arguments and no generated factory.
        viewModels.put(UserAgentViewModel.class, () -> new UserAgentViewModel(historyStoreProvider.get(),
                siteRepositoryProvider.get(), settingsProvider.get()));
        // Made once in the constructor; getViewModelFactory returns this same object on every
        // call.
        viewModelFactory = new ViewModelFactory(viewModels);

        // Per browser host: the presenter built for that host is the store of its action host.
        callbackFactory = host -> {
            // single is applied inside the per-host function, so each call of callbackFactory gets
            // its own kept presenter for that host. Every action host bound through the returned
            // function shares that presenter, while another host gets a different one.
            var presenter = single(BrowserPresenterFactory.create(() -> host, settingsProvider,
                    historyStoreProvider, siteRepositoryProvider, filterEngineProvider, syncSourceProvider,
                    bookmarkStoreProvider, suggestionLoaderProvider, tabStoreProvider));
            // The returned binder can run for many action hosts, and each binding reuses the
            // presenter kept above.
            return actionHost -> {
                // Gives the action host the shared settings and its host's presenter;
                // presenter.get() builds the presenter on the first binding.
                FieldSetters.setListener(actionHost, settingsProvider.get());
                FieldSetters.setStore(actionHost, presenter.get());
            };
        };
        // Each create() returns a new injector lambda; that lambda sets the fragment's cache
        // ViewModel from offlinePagesViewModelProvider at the moment it runs.
        pageEventListenerFactory = () -> fragment ->
                OfflineFragmentInjector.injectCacheViewModel(fragment, offlinePagesViewModelProvider.get());
    }

    /**
     * Each call makes a new component with its own AppModule, so objects kept by single are shared
     * only within one component; AppComponent2 calls this once from init.
     */
    public static AppComponent.Factory factory() {
        return application -> new AppComponentImpl(new AppModule(), application);
    }

    /**
     * Wraps a provider so that it builds its object once and hands back that object afterwards.
     */
    public static <T> Provider<T> single(Provider<T> provider) {
        // Dagger's DoubleCheck calls the wrapped provider on the first get under a lock and
        // returns the same object afterwards, so concurrent first requests do not build twice.
        return DoubleCheck.provider(provider);
    }

    /**
     * Each inject method copies shared objects into the fragment's fields; a get on one not yet
     * built builds it and its dependencies first.
     */
    @Override
    public void inject(SettingsFragment fragment) {
        // The filter engine goes in through setPrefs and the settings through setSettings; the
        // fragment must be injected before it reads either field.
        SettingsFragmentInjector.setPrefs(fragment, filterEngineProvider.get());
        SettingsFragmentInjector.setSettings(fragment, settingsProvider.get());
    }

    @Override
    public void inject(CustomFiltersFragment fragment) {
        CustomFiltersFragmentInjector.setPrefs(fragment, filterEngineProvider.get());
    }

    @Override
    public void inject(SubscriptionsFragment fragment) {
        SubscriptionsFragmentInjector.setPrefs(fragment, filterEngineProvider.get());
        SubscriptionsFragmentInjector.setSettings(fragment, settingsProvider.get());
    }

    @Override
    public void inject(SettingsFragment5 fragment) {
        // SettingsFragment5 receives three objects: the filter engine, the bookmark store and the
        // settings.
        FontManagerFieldInjector.setDelegate(fragment, filterEngineProvider.get());
        FontManagerFieldInjector.setRepository(fragment, bookmarkStoreProvider.get());
        FontManagerFieldInjector.setSettings(fragment, settingsProvider.get());
    }

    @Override
    public void inject(BookmarkFragment fragment) {
        // The site repository is the value stored by setBookmarkStore.
        BookmarkFieldSetter.setBookmarkStore(fragment, siteRepositoryProvider.get());
    }

    @Override
    public void inject(FlagOptionsFragment fragment) {
        FlagOptionsFieldInjector.setSettings(fragment, settingsProvider.get());
    }

    @Override
    public void inject(SecurityFragment fragment) {
        // The fields are assigned directly: lockManager takes the sync source and settingsStore
        // takes the settings.
        fragment.lockManager = syncSourceProvider.get();
        fragment.settingsStore = settingsProvider.get();
    }

    @Override
    public void inject(SearchBarFragment fragment) {
        FieldBinder.setNavigator(fragment, settingsProvider.get());
        // The suggestion loader goes into the field set by setLinkHandler.
        FieldBinder.setLinkHandler(fragment, suggestionLoaderProvider.get());
    }

    @Override
    public void inject(ClosedTabsFragment fragment) {
        // The fragment gets the same tab store that getTabStore returns.
        fragment.tabRepository = tabStoreProvider.get();
    }

    @Override
    public void inject(AccountFragment fragment) {
        PrefsFieldSetter.setPrefs(fragment, filterEngineProvider.get());
        PrefsFieldSetter.setSettings(fragment, settingsProvider.get());
    }

    @Override
    public void inject(ProxySettingsFragment fragment) {
        // The fragment gets the proxy manager that getProxyManager returns.
        fragment.proxyManager = proxyManagerProvider.get();
    }

    @Override
    public void inject(OfflineFragment fragment) {
        // Goes through the page-event listener factory, so this fragment and any other caller of
        // that factory are injected the same way.
        pageEventListenerFactory.create().handleAction(fragment);
    }

    @Override
    public TabStore getTabStore() {
        // The getters below return the object kept by the matching single provider, so repeated
        // calls give the same instance for this component.
        return tabStoreProvider.get();
    }

    @Override
    public HistoryStore getHistoryStore() {
        return historyStoreProvider.get();
    }

    @Override
    public BookmarkStore getBookmarkStore() {
        return bookmarkStoreProvider.get();
    }

    @Override
    public ProxyManager getProxyManager() {
        return proxyManagerProvider.get();
    }

    @Override
    public CopilotRepository getCopilotRepository() {
        return copilotRepositoryProvider.get();
    }

    @Override
    public Callback.Factory getCallbackFactory() {
        // Returns the one factory built in the constructor, not a new one; presenters are still
        // made per host when it is called.
        return callbackFactory;
    }

    @Override
    public PageEventListener.Factory getPageEventListenerFactory() {
        // The factory itself is shared, but each create() on it yields a new injector.
        return pageEventListenerFactory;
    }

    @Override
    public FilterEngine getFilterEngine() {
        return filterEngineProvider.get();
    }

    @Override
    public PasswordRepository getPasswordRepository() {
        return passwordRepositoryProvider.get();
    }

    @Override
    public SiteRepository getSiteRepository() {
        return siteRepositoryProvider.get();
    }

    @Override
    public ViewModelProvider.Factory getViewModelFactory() {
        // Returns the factory made from the ViewModel map; what each request gets depends on the
        // provider in that map.
        return viewModelFactory;
    }

    @Override
    public FontDirectory getFontDirectory() {
        return fontDirectoryProvider.get();
    }

    @Override
    public Markwon getShortcuts() {
        // AppComponent2.getMarkwon forwards here; the object is made once from the context by the
        // ShortcutFactory provider.
        return markwonProvider.get();
    }

    @Override
    public WebViewProviderInfo getWebViewProviderInfo() {
        // Exposed only through the component; AppComponent2 has no static getter for it. The
        // filter engine also uses this object.
        return webViewProviderInfoProvider.get();
    }

    @Override
    public ReaderSettings getReaderSettings() {
        // Returns the one settings object that nearly every store, ViewModel and injected fragment
        // here also receives.
        return settingsProvider.get();
    }

    @Override
    public ScriptManager getScriptManager() {
        // Returns the object built by module.provideImageLoader, kept once like the other shared
        // objects.
        return scriptManagerProvider.get();
    }
}
