package app.browser.common.util;

import app.browser.data.history.TitleStore;
import app.util2.EntryHelper;

/**
 * Composes the user agent a page gets: the site's or the global choice, or the desktop user agent
 * in desktop mode, with the extra text appended when that is switched on.
 */
public class UserAgentFormatter {

    /**
     * @param chosen       the site's user-agent id (positive for a stored entry)
     * @param agent        the user-agent string for that choice; null or empty for the WebView's own
     * @param extra        text appended when bit 1 of flags is set
     * @param desktop      whether the site is shown in its desktop version
     * @param desktopId    the desktop user-agent id (positive for a stored entry)
     * @param desktopAgent the desktop user-agent string of a built-in entry
     * @param flags        the user-agent switches; bit 1 appends extra
     * @return the user agent to set, null for the WebView's own
     */
    public static String build(int chosen, String agent, String extra, boolean desktop, int desktopId,
                               String desktopAgent, int flags) {
        String userAgent = agent;
        if (desktop) {
            // a stored desktop entry is read back by its id; with none chosen, the built-in
            // desktop entry (Windows) stands in
            String chosenDesktop = desktopId > 0 ? TitleStore.getInstance().getTitle(desktopId) : desktopAgent;
            userAgent = chosenDesktop != null && !chosenDesktop.isEmpty() ? chosenDesktop : EntryHelper.BUILTIN_AGENTS[3];
        }
        // An empty agent means the WebView's own. The extra text is then not appended, since there
        // is no string to append it to.
        if (userAgent != null && userAgent.isEmpty()) {
            userAgent = null;
        }
        // Example: agent "Mozilla/5.0 X", extra " foo " and flags 1 give "Mozilla/5.0 X foo". With
        // flags 0 or a blank extra, the agent stays as it is.
        if ((flags & 1) != 0 && userAgent != null && extra != null && !extra.trim().isEmpty()) {
            userAgent = userAgent + " " + extra.trim();
        }
        return userAgent;
    }
}
