/*
 * Keeps an int bit mask per string key. Null or empty keys are ignored by every method, putFlags
 * drops a key whose mask becomes zero so the map holds only non-zero masks, and getFlags reports 0
 * for any missing key.
 */
package app.browser;

import java.util.HashMap;
import java.util.Map;

public class FlagStore {
   public final Map<String, Integer> flags = new HashMap<>();

   /**
    * ORs bits into the current mask: 0b0101 plus 0b0010 gives 0b0111.
    */
   public void addFlags(String key, int flags) {
      if (key != null && !key.isEmpty()) {
         this.putFlags(key, flags | this.getFlags(key));
      }
   }

   public void removeKey(String key) {
      if (key != null && !key.isEmpty()) {
         this.flags.remove(key);
      }
   }

   public int getFlags(String key) {
      int result = 0;
      if (key != null && !key.isEmpty()) {
         Integer entry = flags.get(key);
         if (entry != null) {
            result = entry;
         }

         return result;
      } else {
         return result;
      }
   }

   /**
    * Clears only the given bits: 0b0111 with 0b0011 cleared leaves 0b0100; clearing every set bit
    * removes the key.
    */
   public void clearFlags(String key, int flags) {
      if (key != null && !key.isEmpty()) {
         this.putFlags(key, ~flags & this.getFlags(key));
      }
   }

   public void putFlags(String key, int flags) {
      if (key != null && !key.isEmpty()) {
         if (flags == 0) {
            this.removeKey(key);
         } else {
            this.flags.put(key, flags);
         }
      }
   }
}
