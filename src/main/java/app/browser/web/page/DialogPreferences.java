package app.browser.web.page;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-site state of page dialogs (alerts and confirms kept apart) for the running process: 0 none
 * shown yet, 1 one shown, so the next offers "don't ask again", 2 blocked.
 */
public class DialogPreferences {
    public static DialogPreferences instance;

    /**
     * The modes live in memory only, so after a restart every site starts again from mode 0.
     */
    public final Map<String, Integer> modes = new HashMap<>();

    public static synchronized DialogPreferences getInstance() {
        if (instance == null) {
            instance = new DialogPreferences();
        }
        return instance;
    }

    public synchronized int getMode(String site, boolean isConfirm) {
        Integer mode = modes.get(key(site, isConfirm));
        return mode == null ? 0 : mode;
    }

    /**
     * Called once a dialog was answered: block stops further dialogs of the kind, otherwise the
     * site is marked as having shown one.
     */
    public synchronized void saveMode(String site, boolean isConfirm, boolean block) {
        // A later answer without block sets a blocked kind back to 1.
        modes.put(key(site, isConfirm), block ? 2 : 1);
    }

    private static String key(String site, boolean isConfirm) {
        // A site's alerts and confirms get separate keys, so blocking one kind leaves the other.
        return (isConfirm ? "confirm:" : "alert:") + site;
    }
}
