/*
 * Supplies SuggestionLoader through AppModule.provideTranslateEngine, which takes no injected
 * inputs. That method instead reads the history and bookmark stores from AppComponent2 each time
 * get runs.
 */
package inject;

import app.search.suggestion.SuggestionLoader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TranslateFactory implements Factory<SuggestionLoader> {
  public final AppModule module;

  public TranslateFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SuggestionLoader get() {
    return provideTranslateEngine(module);
  }

  public static TranslateFactory create(AppModule module) {
    return new TranslateFactory(module);
  }

  /**
   * Static form needing only the module; checkNotNull throws NullPointerException with this
   * message if the module returns null.
   */
  public static SuggestionLoader provideTranslateEngine(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideTranslateEngine(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
