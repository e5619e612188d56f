package com.g1.doc1.cmdline;

/**
 * Handles one option or argument of a command line as its word comes.
 */
public interface OptionArgumentHandler {
    /**
     * @param arg the option's value (null for an option given without one), or the argument
     */
    void handle(String arg) throws CommandLineException;
}
