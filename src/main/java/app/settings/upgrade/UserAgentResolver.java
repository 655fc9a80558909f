package app.settings.upgrade;

import androidx.core.util.Pair;

/**
 * Reads the user agent of an old-format site entry ("uac" choice, "ua" text) as the current
 * (choice, custom agent) pair.
 */
public class UserAgentResolver {

    /**
     * Agent text means a custom agent (-999); otherwise a choice of 0 (also the value when "uac" is
     * missing) means no choice (-1000), and any other choice is kept.
     */
    public static Pair<Integer, String> resolve(int uac, String ua) {
        // Empty text counts as no agent, so the choice in uac decides.
        if (ua != null && !ua.isEmpty()) {
            return new Pair<>(-999, ua);
        }
        return new Pair<>(uac == 0 ? -1000 : uac, null);
    }
}
