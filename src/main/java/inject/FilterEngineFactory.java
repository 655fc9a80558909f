/*
 * Supplies FilterEngine by pulling a Context, the ReaderSettings and the WebView provider info
 * from three providers and passing them to AppModule.provideFilterEngine. Nothing is cached here,
 * so every get creates a new engine and schedules another background reload of all filters.
 * Callers wanting a single engine have to keep the first result themselves.
 */
package inject;

import android.content.Context;

import app.flags.ReaderSettings;
import app.flags.WebViewProviderInfo;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.filter.FilterEngine;

public final class FilterEngineFactory implements Factory<FilterEngine> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ReaderSettings> settingsProvider;

  /**
   * Provides the WebView package info whose major version the engine receives.
   */
  public final Provider<WebViewProviderInfo> appearanceProvider;

  public FilterEngineFactory(AppModule module, Provider<Context> contextProvider,
      Provider<ReaderSettings> settingsProvider, Provider<WebViewProviderInfo> appearanceProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.appearanceProvider = appearanceProvider;
  }

  @Override
  public FilterEngine get() {
    // The providers are read in argument order (context, then settings, then WebView info) each
    // time get runs.
    return provideFilterEngine(module, contextProvider.get(), settingsProvider.get(), appearanceProvider.get());
  }

  public static FilterEngineFactory create(AppModule module,
      Provider<Context> contextProvider, Provider<ReaderSettings> settingsProvider,
      Provider<WebViewProviderInfo> appearanceProvider) {
    return new FilterEngineFactory(module, contextProvider, settingsProvider, appearanceProvider);
  }

  /**
   * Static form that code can call without the three providers; a null engine from the module is
   * rejected by checkNotNull with a NullPointerException.
   */
  public static FilterEngine provideFilterEngine(AppModule instance, Context context,
      ReaderSettings settings, WebViewProviderInfo info) {
    return Preconditions.checkNotNull(instance.provideFilterEngine(context, settings, info),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
