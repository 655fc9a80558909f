/*
 * Adapts a Kotlin one-argument function to ActionHost.onBooleanResult by casting the argument to
 * Boolean and returning null.
 */
package app.browser;

import kotlin.jvm.functions.Function1;

public final class BooleanForwarder implements Function1 {
   public final ActionHost host;

   public BooleanForwarder(ActionHost host) {
      this.host = host;
   }

   @Override
   public final Object invoke(Object value) {
      this.host.onBooleanResult((Boolean)value);
      return null;
   }
}
