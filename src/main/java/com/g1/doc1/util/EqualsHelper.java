/*
 * Tests equality; a null first value equals only null, otherwise the first value's equals decides.
 */
package com.g1.doc1.util;

/**
 * Null-safe equality.
 */
public class EqualsHelper {
    public static boolean equals(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    public static boolean equals(int i1, int i2) {
        return i1 == i2;
    }
}
