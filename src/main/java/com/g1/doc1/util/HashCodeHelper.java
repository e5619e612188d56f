package com.g1.doc1.util;

/**
 * Combines a running hash code with one more value; null hashes as 0.
 */
public class HashCodeHelper {
    public static int hashCode(int seed, Object value) {
        return hashCode(seed, (value == null) ? 0 : value.hashCode());
    }

    public static int hashCode(int seed, int value) {
        return (37 * seed) + value;
    }

    public static int hashCode(int seed, boolean value) {
        return hashCode(seed, value ? 1 : 0);
    }
}
