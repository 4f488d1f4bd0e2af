// Stand-in for the Cosmic platform (kd.bos): array utilities.
package kd.bos.dataentity.utils;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
