/*
 * Orders pairs of values three-way: ints and booleans give -1, 0 or 1 with false before true, and
 * Comparables treat the same reference as equal and null as lowest.
 */
package com.g1.doc1.util;

/**
 * Null-safe comparisons: null sorts before any value.
 */
public class CompareToHelper {
    public static int compareTo(Comparable o1, Comparable o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        return o1.compareTo(o2);
    }

    public static int compareTo(int i1, int i2) {
        return (i1 < i2) ? -1 : ((i1 == i2) ? 0 : 1);
    }

    public static int compareTo(boolean b1, boolean b2) {
        return (b1 == b2) ? 0 : (b1 ? 1 : -1);
    }
}
