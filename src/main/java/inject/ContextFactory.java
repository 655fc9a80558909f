/*
 * Turns the Application provider into a Context provider by passing the Application to
 * AppModule.provideContext, which returns the application context. Nothing is stored; each get
 * asks the module again.
 */
package inject;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContextFactory implements Factory<Context> {
  public final AppModule module;

  public final Provider<Application> application;

  public ContextFactory(AppModule module, Provider<Application> application) {
    this.module = module;
    this.application = application;
  }

  @Override
  public Context get() {
    return provideContext(module, application.get());
  }

  public static ContextFactory create(AppModule module, Provider<Application> application) {
    return new ContextFactory(module, application);
  }

  /**
   * Static entry that code with a module and an Application can call directly; a null from the
   * module becomes a NullPointerException carrying the given message.
   */
  public static Context provideContext(AppModule instance, Application application) {
    return Preconditions.checkNotNull(instance.provideContext(application),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
