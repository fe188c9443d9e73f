/*
 * Static pass-throughs to java.util.Arrays for Object, short and float arrays, giving element-wise
 * equality and content hash codes. Two null arrays are equal, and for floats NaN equals NaN, as
 * Arrays defines.
 */
package com.valtevo.trax.shared.util;

import java.util.Arrays;

/**
 * Array equality and hash codes, as java.util.Arrays defines them.
 */
public class ArraysHelper {

    public static boolean equals(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(short[] a, short[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(float[] a, float[] b) {
        return Arrays.equals(a, b);
    }

    public static int hashCode(Object[] a) {
        return Arrays.hashCode(a);
    }

    public static int hashCode(short[] a) {
        return Arrays.hashCode(a);
    }

    public static int hashCode(float[] a) {
        return Arrays.hashCode(a);
    }
}
