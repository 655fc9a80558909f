/*
 * ThemeImportFragment puts a DirectoryThemeSource behind this wrapper and talks only to the
 * wrapper; lists and results come back from the delegate unchanged.
 */
package app.theme.source;

import java.util.List;

/**
 * Forwards all calls to another theme source.
 */
public class DelegatingThemeSource implements ThemeSource {

    public final ThemeSource delegate;

    public DelegatingThemeSource(ThemeSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean deleteTheme(String name) {
        return delegate.deleteTheme(name);
    }

    @Override
    public List<ThemeInfo> listThemes() {
        return delegate.listThemes();
    }
}
