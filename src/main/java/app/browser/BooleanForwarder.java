package app.browser;

import i.o.b.l_2;

/**
 * Adapts a one-argument function call to the host's Boolean callback; always returns null.
 */
public final class BooleanForwarder implements l_2 {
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
