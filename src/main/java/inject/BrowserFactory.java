/*
 * Supplies FontDirectory instances by taking a Context from its provider and passing it to
 * AppModule.provideBrowserStorage. It caches nothing, so each get builds a new FontDirectory.
 */
package inject;

import android.content.Context;

import app.font.FontDirectory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class BrowserFactory implements Factory<FontDirectory> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public BrowserFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FontDirectory get() {
    return provideBrowserStorage(module, contextProvider.get());
  }

  public static BrowserFactory create(AppModule module, Provider<Context> contextProvider) {
    return new BrowserFactory(module, contextProvider);
  }

  /**
   * Static so code that already holds a module and a context can skip the Provider. checkNotNull
   * throws NullPointerException with this message if the module returns null.
   */
  public static FontDirectory provideBrowserStorage(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideBrowserStorage(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
