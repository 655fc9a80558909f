package app.browser.common.util;

/**
 * Composes the user agent a configured site gets: its own choice, or the desktop user agent when
 * the site asks for the desktop version, with the extra text appended when that is switched on.
 */
public class UserAgentFormatter {

    /**
     * @param chosen       the site's user-agent id (positive for a stored entry)
     * @param agent        the user-agent string for that choice; null or empty for the WebView's own
     * @param extra        text appended when bit 1 of flags is set
     * @param desktop      whether the site is shown in its desktop version
     * @param desktopId    the desktop user-agent id
     * @param desktopAgent the desktop user-agent string
     * @param flags        the user-agent switches; bit 1 appends extra
     * @return the user agent to set, null for the WebView's own
     */
    public static String build(int chosen, String agent, String extra, boolean desktop, int desktopId,
                               String desktopAgent, int flags) {
        String userAgent = agent;
        if (desktop && desktopAgent != null && !desktopAgent.isEmpty()) {
            userAgent = desktopAgent;
        }
        if (userAgent != null && userAgent.isEmpty()) {
            userAgent = null;
        }
        if ((flags & 1) != 0 && userAgent != null && extra != null && !extra.trim().isEmpty()) {
            userAgent = userAgent + " " + extra.trim();
        }
        return userAgent;
    }
}
