/*
 * Defines a fixed set of render formats as constants, each with a numeric value, an upper case
 * name and three capability flags. Both lookups scan the myTypes array, and ordering compares by
 * value, so GIF (1) sorts before RAW (5).
 */
package com.g1.doc1.archive;

/**
 * The formats a document can be rendered in, ordered by value.
 */
public class FormatType implements Comparable {
    /**
     * GIF is the only type with supportsResolution true, so together with
     * requiresProhibitsResolution true it must be given a resolution. The others prohibit one, and
     * GIF alone lacks multiple pages.
     */
    public static final FormatType GIF = new FormatType(1, "GIF", true, true, false);
    public static final FormatType PDF = new FormatType(2, "PDF", false, true, true);
    public static final FormatType TEXT = new FormatType(3, "TEXT", false, true, true);
    public static final FormatType HTML = new FormatType(4, "HTML", false, true, true);
    public static final FormatType RAW = new FormatType(5, "RAW", false, true, true);

    /**
     * Both getFormatType methods search only this array, so a constant left out of it is never
     * found by value or name.
     */
    private static final FormatType[] myTypes = {GIF, PDF, TEXT, HTML, RAW};

    /** @return the type of that value, or null when unknown */
    public static FormatType getFormatType(int value) {
        for (int i1 = 0; i1 < myTypes.length; i1++) {
            if (myTypes[i1].myValue == value) {
                return myTypes[i1];
            }
        }
        return null;
    }

    /** @return the type of that (upper case) name, or null when unknown */
    public static FormatType getFormatType(String name) {
        for (int i1 = 0; i1 < myTypes.length; i1++) {
            // The match is case sensitive: "gif" and a null name both give null.
            if (myTypes[i1].myName.equals(name)) {
                return myTypes[i1];
            }
        }
        return null;
    }

    private FormatType(int value, String name, boolean supportsResolution, boolean requiresProhibitsResolution, boolean supportsMultiplePages) {
        myValue = value;
        myName = name;
        mySupportsResolution = supportsResolution;
        myRequiresProhibitsResolution = requiresProhibitsResolution;
        mySupportsMultiplePages = supportsMultiplePages;
    }

    public int getValue() { return myValue; }
    public String getName() { return myName; }
    public boolean supportsResolution() { return mySupportsResolution; }
    /** with supportsResolution: a resolution is required; without: one is prohibited */
    public boolean requiresProhibitsResolution() { return myRequiresProhibitsResolution; }
    public boolean supportsMultiplePages() { return mySupportsMultiplePages; }

    public int compareTo(Object o1) {
        // With values 1 to 5 the difference cannot overflow. TEXT against GIF gives 3 - 1 = 2, a
        // positive result. An argument of another class throws ClassCastException.
        return myValue - ((FormatType) o1).myValue;
    }

    public String toString() {
        return myName;
    }

    private int myValue;
    private String myName;
    private boolean mySupportsResolution;
    private boolean myRequiresProhibitsResolution;
    private boolean mySupportsMultiplePages;
}
