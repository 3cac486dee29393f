package oracle.arbori.util;

import java.util.Arrays;

public final class Array {

    private Array() {
    }

    /** A new sorted array: the sorted array (or null for none) with the value inserted. */
    public static int[] insert(int[] array, int value) {
        if (array == null) {
            return new int[] { value };
        }
        int pos = Arrays.binarySearch(array, value);
        if (pos < 0) {
            pos = -pos - 1;
        }
        int[] ret = new int[array.length + 1];
        System.arraycopy(array, 0, ret, 0, pos);
        ret[pos] = value;
        System.arraycopy(array, pos, ret, pos + 1, array.length - pos);
        return ret;
    }
}
