package com.g1.doc1;

/**
 * Splits a text into the pieces between separators, one piece at a time.
 * "a;;b" split on ";" gives "a", "", "b" and then null.
 */
public class StringSplitter {
    public static StringSplitter split(String text, String separator) {
        return new StringSplitter(text, separator);
    }

    protected StringSplitter(String text, String separator) {
        myText = text;
        mySeparator = separator;
    }

    /**
     * @return the next piece, "" for an empty one, or null once the text is used up
     */
    public String nextPiece() {
        if ((myText == null) || (myPosition > myText.length())) {
            return null;
        }
        int end = myText.indexOf(mySeparator, myPosition);
        if (end < 0) {
            end = myText.length();
        }
        String piece = myText.substring(myPosition, end);
        myPosition = end + mySeparator.length();
        return piece;
    }

    private String myText;
    private String mySeparator;
    private int myPosition = 0;
}
