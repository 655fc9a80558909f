/*
 * Writes a sync source and reader settings straight into a security fragment's fields, so both can
 * be set from outside the fragment.
 */
package app.security;

import app.flags.ReaderSettings;
import app.sync.data.SyncSource;

public final class SyncBinder {

    public static void setSyncSource(SecurityFragment securityFragment, SyncSource syncSource) {
        securityFragment.lockManager = syncSource;
    }
    public static void setRepository(SecurityFragment securityFragment, ReaderSettings readerSettings) {
        securityFragment.settingsStore = readerSettings;
    }
}
