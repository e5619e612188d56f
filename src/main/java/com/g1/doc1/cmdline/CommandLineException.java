package com.g1.doc1.cmdline;

/**
 * A command line that cannot be used. Unless told otherwise, the usage is
 * shown with it.
 */
public class CommandLineException extends RuntimeException {
    public CommandLineException(String message) {
        this(message, true);
    }

    public CommandLineException(String message, boolean showUsage) {
        super(message);
        myShowUsage = showUsage;
    }

    public CommandLineException(String message, Throwable cause) {
        super(message, cause);
        myShowUsage = false;
    }

    public boolean getShowUsage() {
        return myShowUsage;
    }

    private boolean myShowUsage;
}
