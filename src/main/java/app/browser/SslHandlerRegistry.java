package app.browser;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Certificate-error decisions for the running process: the choice remembered per host (1 proceed,
 * 2 cancel) and the handlers waiting on the one dialog open for a host.
 */
public class SslHandlerRegistry {
    public static SslHandlerRegistry instance;

    public final Map<String, Integer> decisions = new HashMap<>();
    public final Map<String, List<SslErrorHandler>> pending = new HashMap<>();

    public static synchronized SslHandlerRegistry getInstance() {
        if (instance == null) {
            instance = new SslHandlerRegistry();
        }
        return instance;
    }

    public synchronized void rememberDecision(String host, int decision) {
        // A later decision for the same host replaces the earlier one.
        decisions.put(host, decision);
    }

    /**
     * 0 when nothing was remembered for the host.
     */
    public synchronized int getRememberedDecision(String host) {
        Integer decision = decisions.get(host);
        return decision == null ? 0 : decision;
    }

    /**
     * Queues the handler behind the dialog already open for the host and returns true; with no
     * dialog open it starts the queue with this handler and returns false, so the caller shows one.
     */
    public synchronized boolean addPendingHandler(String host, SslError error, SslErrorHandler handler) {
        // An existing list means a dialog is already open for the host. The handler joins that
        // list, so the host never gets a second dialog.
        List<SslErrorHandler> handlers = pending.get(host);
        if (handlers != null) {
            handlers.add(handler);
            return true;
        }
        handlers = new ArrayList<>();
        handlers.add(handler);
        pending.put(host, handlers);
        return false;
    }

    /**
     * Every handler queued for the host, the dialog's own first; null when none is queued.
     */
    public synchronized List<SslErrorHandler> takePendingHandlers(String host, SslError error) {
        // Removing the list marks the host's dialog as closed, so the next error for that host
        // opens a new dialog.
        return pending.remove(host);
    }
}
