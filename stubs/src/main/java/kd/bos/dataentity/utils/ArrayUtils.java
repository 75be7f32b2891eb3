/*
 * Stand-in for the host platform's array helpers.
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** The elements of both arrays, in order; a null array adds none. */
    public static Object[] addAll(Object[] a, Object[] b) {
        Object[] out = new Object[(a == null ? 0 : a.length) + (b == null ? 0 : b.length)];
        if (a != null) {
            System.arraycopy(a, 0, out, 0, a.length);
        }
        if (b != null) {
            System.arraycopy(b, 0, out, out.length - b.length, b.length);
        }
        return out;
    }
}
