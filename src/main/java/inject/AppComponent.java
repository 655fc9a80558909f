/*
 * Declares the application-wide object graph. Factory builds it from the Application, which is its
 * only input. The inject overloads fill the members of specific fragments. The getters hand shared
 * stores, repositories, settings and helpers to code that obtains them directly rather than
 * through injection. AppModule supplies several of the returned types, among them FilterEngine,
 * PasswordRepository, ReaderSettings, ScriptManager and ProxyManager.
 */
package inject;

import android.app.Application;
import k.a.z.proxy.ProxyManager;

import app.browser.Callback;
import app.browser.ClosedTabsFragment;
import app.bookmark.BookmarkStore;
import app.copilot.CopilotRepository;
import app.font.FontDirectory;
import app.history.HistoryStore;
import app.password.PasswordRepository;
import app.flags.ReaderSettings;
import app.flags.WebViewProviderInfo;
import app.site.config.store.SiteRepository;
import app.tabs3.TabStore;
import app.filters.CustomFiltersFragment;
import app.filters.SettingsFragment;
import app.filters.SubscriptionsFragment;
import app.offline.pages.OfflineFragment;
import app.offline.pages.PageEventListener;
import app.ui.settings.AccountFragment;
import app.ui.settings.BookmarkFragment;
import app.ui.settings.FlagOptionsFragment;
import app.ui.settings.SettingsFragment5;
import app.ui.settings.ProxySettingsFragment;
import app.security.SecurityFragment;
import app.bind.SearchBarFragment;

import androidx.lifecycle.ViewModelProvider;

import io.noties.markwon.Markwon;

import app.filter.FilterEngine;
import app.script.ScriptManager;

public interface AppComponent {

    /**
     * Builds the component; the Application is the only input, and AppModule turns it into the
     * Context that most providers take.
     */
    interface Factory {
        AppComponent create(Application application);
    }

    /**
     * Each inject overload fills the injectable members of the given fragment, so it must run
     * before the fragment reads any of them.
     */
    void inject(SettingsFragment fragment);
    void inject(CustomFiltersFragment fragment);
    void inject(SubscriptionsFragment fragment);
    void inject(SettingsFragment5 fragment);
    void inject(BookmarkFragment fragment);
    void inject(FlagOptionsFragment fragment);
    void inject(SecurityFragment fragment);
    void inject(SearchBarFragment fragment);
    void inject(ClosedTabsFragment fragment);
    void inject(AccountFragment fragment);
    void inject(ProxySettingsFragment fragment);
    void inject(OfflineFragment fragment);
    /**
     * These declarations do not say whether repeated calls return one shared instance or a new one
     * each time; that depends on how the component binds each type.
     */
    TabStore getTabStore();
    HistoryStore getHistoryStore();
    BookmarkStore getBookmarkStore();
    CopilotRepository getCopilotRepository();
    Callback.Factory getCallbackFactory();
    PageEventListener.Factory getPageEventListenerFactory();
    FilterEngine getFilterEngine();
    PasswordRepository getPasswordRepository();
    SiteRepository getSiteRepository();
    ViewModelProvider.Factory getViewModelFactory();
    FontDirectory getFontDirectory();
    Markwon getShortcuts();
    WebViewProviderInfo getWebViewProviderInfo();
    ReaderSettings getReaderSettings();
    ScriptManager getScriptManager();
    ProxyManager getProxyManager();
}
