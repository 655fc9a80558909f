/*
 * Static helpers that join two object arrays, search an int array by linear scan and unbox an
 * Integer list into an int array.
 */
package app.ui.util;

import java.util.Arrays;
import java.util.List;

/**
 * Utilities for array operations.
 */
public class ArrayUtils {

    /**
     * If either side is null, the other array itself is returned, not a copy. Otherwise copyOf
     * sizes the result for both arrays and fills the front, so {1,2} and {3} give {1,2,3}.
     */
    public static <T> T[] concat(T[] first, T[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);

        return result;
    }

    public static boolean contains(final int[] a, final int value) {
        return indexOf(a, value) >= 0;
    }

    public static int indexOf(final int[] a, final int value) {
        if (a == null || a.length == 0) {
            return -1;
        } else {
            for (int i = 0; i < a.length; i++) {
                if (a[i] == value) {
                    return i;
                }
            }
            return -1;
        }
    }

    public static int[] toIntArray(final List<Integer> list) {
        final int size = list.size();
        final int[] ret = new int[size];
        for (int i = 0; i < size; i++) {
            // A null element throws NullPointerException when it is unboxed.
            ret[i] = list.get(i);
        }
        return ret;
    }

}
