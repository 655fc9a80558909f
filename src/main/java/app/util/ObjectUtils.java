/*
 * Null-tolerant equality check and a varargs hash built with Arrays.hashCode.
 */
package app.util;

import java.util.Arrays;

public class ObjectUtils {
  public static boolean areEqual(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  public static int hash(Object... object) {
    return Arrays.hashCode(object);
  }
}
