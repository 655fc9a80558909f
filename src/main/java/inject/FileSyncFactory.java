/*
 * Supplies CopilotRepository through AppModule.provideFileSync, using a Context taken from its
 * provider on every call. Because the module creates a new CopilotManager and ChatDatabase each
 * time, every get returns a distinct repository.
 */
package inject;

import android.content.Context;

import app.copilot.CopilotRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class FileSyncFactory implements Factory<CopilotRepository> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public FileSyncFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public CopilotRepository get() {
    return provideFileSync(module, contextProvider.get());
  }

  public static FileSyncFactory create(AppModule module, Provider<Context> contextProvider) {
    return new FileSyncFactory(module, contextProvider);
  }

  /**
   * Static form that code can call without a Provider; checkNotNull turns a null result from the
   * module into a NullPointerException with this message.
   */
  public static CopilotRepository provideFileSync(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideFileSync(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
