package com.g1.doc1.io;

/**
 * The byte order of the numbers in a stream.
 */
public class Endian {
    public static final Endian BIG_ENDIAN = new Endian("big endian");
    public static final Endian LITTLE_ENDIAN = new Endian("little endian");

    private Endian(String name) {
        myName = name;
    }

    public String toString() {
        return myName;
    }

    private String myName;
}
