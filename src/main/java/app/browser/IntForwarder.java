/*
 * Adapts a Kotlin one-argument function to ActionHost.deliverResult by casting the argument to
 * Integer, passing it to the stored callback and returning null.
 */
package app.browser;

import kotlin.jvm.functions.Function1;

import app.ui2.ResultCallback;

public final class IntForwarder implements Function1 {
   public final ResultCallback callback;

   public IntForwarder(ResultCallback callback) {
      this.callback = callback;
   }

   @Override
   public final Object invoke(Object value) {
      ActionHost.deliverResult(this.callback, (Integer) value);
      return null;
   }
}
