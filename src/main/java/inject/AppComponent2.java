/*
 * Holds the single application graph in a static field and reaches it in two ways. get(Context)
 * builds the graph on demand, while the typed static getters expect it to be built already and
 * throw otherwise. init takes the class lock, so the graph is made once even when the first calls
 * race. Each typed getter only forwards to the matching method of the component, so
 * AppComponentImpl decides whether it returns a shared object or a new one.
 */
package inject;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import io.noties.markwon.Markwon;

import app.bookmark.BookmarkStore;
import app.browser.Callback;
import app.copilot.CopilotRepository;
import app.filter.FilterEngine;
import app.flags.ReaderSettings;
import app.font.FontDirectory;
import app.history.HistoryStore;
import app.offline.pages.PageEventListener;
import app.password.PasswordRepository;
import app.script.ScriptManager;
import app.site.config.store.SiteRepository;
import app.tabs3.TabStore;
import k.a.z.proxy.ProxyManager;

/**
 * The one static access point to the graph. The Application calls init once at start; every
 * getter hands back the component's shared object.
 */
public final class AppComponent2 {
    /**
     * Written by init under the class lock; volatile lets get and graph read it without locking
     * and still see the finished component.
     */
    public static volatile AppComponent component;

    /**
     * Builds the graph from the application of the given context; later calls keep the first.
     */
    public static synchronized void init(Context context) {
        // Checked again inside the lock, so two threads that call at once build one graph, not
        // two.
        if (component == null) {
            // The cast throws ClassCastException when the application context is not an
            // Application.
            component = AppComponentImpl.factory().create((Application) context.getApplicationContext());
        }
    }

    /**
     * The component itself, for its inject methods; builds it first if the Application has not.
     */
    public static AppComponent get(Context context) {
        // Lock-free fast path: once the component exists, later calls never enter init.
        if (component == null) {
            init(context);
        }
        return component;
    }

    private static AppComponent graph() {
        // Reads the volatile field once, so the null check and the return use the same value.
        AppComponent c = component;
        // The typed getters never build the graph themselves; until init or get has run, every one
        // of them throws here.
        if (c == null) {
            throw new IllegalStateException("AppComponent2.init(Context) has not run");
        }
        return c;
    }

    public static ReaderSettings getReaderSettings() {
        return graph().getReaderSettings();
    }

    public static ViewModelProvider.Factory getViewModelFactory() {
        return graph().getViewModelFactory();
    }

    public static HistoryStore getHistoryStore() {
        return graph().getHistoryStore();
    }

    public static BookmarkStore getBookmarkStore() {
        return graph().getBookmarkStore();
    }

    public static SiteRepository getSiteRepository() {
        return graph().getSiteRepository();
    }

    public static ProxyManager getProxyManager() {
        return graph().getProxyManager();
    }

    public static CopilotRepository getCopilotRepository() {
        return graph().getCopilotRepository();
    }

    public static PasswordRepository getPasswordRepository() {
        return graph().getPasswordRepository();
    }

    public static FilterEngine getFilterEngine() {
        return graph().getFilterEngine();
    }

    public static FontDirectory getFontDirectory() {
        return graph().getFontDirectory();
    }

    public static TabStore getTabStore() {
        return graph().getTabStore();
    }

    /**
     * Forwards to getShortcuts, which in AppComponentImpl hands back the object made by
     * markwonProvider.
     */
    public static Markwon getMarkwon() {
        return graph().getShortcuts();
    }

    public static ScriptManager getScriptManager() {
        return graph().getScriptManager();
    }

    public static Callback.Factory getCallbackFactory() {
        return graph().getCallbackFactory();
    }

    public static PageEventListener.Factory getPageEventListenerFactory() {
        return graph().getPageEventListenerFactory();
    }
}
