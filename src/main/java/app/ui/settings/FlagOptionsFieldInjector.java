/*
 * Assigns the given ReaderSettings to a FlagOptionsFragment's settings field.
 */
package app.ui.settings;

import app.flags.ReaderSettings;

public final class FlagOptionsFieldInjector {
    public static void setSettings(FlagOptionsFragment instance, ReaderSettings settings) {
        instance.settings = settings;
    }
}
