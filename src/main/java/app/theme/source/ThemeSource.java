package app.theme.source;

import java.util.List;

/**
 * A source of themes, keyed by ThemeInfo names.
 */
public interface ThemeSource {

    /** Returns themes available from this source. */
    List<ThemeInfo> listThemes();

    /**
     * Deletes the theme.
     *
     * @param name theme name, as returned by ThemeInfo#getName
     */
    boolean deleteTheme(String name);
}
