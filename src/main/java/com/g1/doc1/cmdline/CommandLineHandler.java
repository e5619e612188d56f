/*
 * Registers named option handlers and positional argument handlers, then dispatches words to them,
 * with defaults-file lines going through handleOption before the command line is read left to
 * right. Entry carries one flag that means "takes a value" for an option and "required" for an
 * argument. parse wraps parseWords so that a CommandLineException asking for usage prints it to
 * standard error. Handlers run as their words are seen, so a later error comes after earlier
 * handlers have already run.
 */
package com.g1.doc1.cmdline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a command line from left to right and calls each option's or
 * argument's handler as its word comes. Options are "-name", "-name=value"
 * and, for an option that takes a value, "-name value". Other words go to the
 * argument handlers in the order they were added. The name=value lines of the
 * defaults file, when it exists in the current directory, are handled as
 * options before the command line.
 */
public class CommandLineHandler {
    public CommandLineHandler(String program, String defaultsFile) {
        myProgram = program;
        myDefaultsFile = defaultsFile;
    }

    public void addOptionHandler(String name, String description, boolean takesValue, OptionArgumentHandler handler) {
        // A second option with the same name replaces the first, but the LinkedHashMap keeps its
        // original position in the usage listing.
        myOptions.put(name, new Entry(name, description, takesValue, handler));
    }

    public void addArgumentHandler(String name, String description, boolean required, OptionArgumentHandler handler) {
        // Words are matched to argument handlers in list order, so handlers must be added in
        // command line position.
        myArguments.add(new Entry(name, description, required, handler));
    }

    public void setArgumentHandlerRequired(String name, boolean required) {
        for (Iterator iter = myArguments.iterator(); iter.hasNext(); ) {
            Entry entry = (Entry) iter.next();
            if (entry.myName.equals(name)) {
                // Every entry with that name changes, and an unknown name is ignored.
                entry.myFlag = required;
            }
        }
    }

    /**
     * @return false when -help printed the usage, else true
     */
    public boolean parse(String[] args) throws CommandLineException {
        try {
            return parseWords(args);
        } catch (CommandLineException e) {
            if (e.getShowUsage()) {
                printUsage(System.err);
            }
            // The exception is rethrown after any usage output, so callers still receive it.
            throw e;
        }
    }

    protected boolean parseWords(String[] args) throws CommandLineException {
        File defaults = (myDefaultsFile == null) ? null : new File(myDefaultsFile);
        // A null file name skips this step, and so does a name that is not an existing regular
        // file.
        if ((defaults != null) && defaults.isFile()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(defaults));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        line = line.trim();
                        // Blank lines and lines starting with # are skipped. An unknown name here
                        // throws Unknown option just as on the command line.
                        if ((line.length() > 0) && !line.startsWith("#")) {
                            int equals = line.indexOf('=');
                            // "out = a.txt" becomes handleOption("out", "a.txt"), while a line
                            // without = passes null, which an option taking a value rejects as
                            // missing.
                            handleOption(equals < 0 ? line : line.substring(0, equals).trim(),
                                equals < 0 ? null : line.substring(equals + 1).trim());
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                throw new CommandLineException("Unable to read " + myDefaultsFile, e);
            }
        }

        int argument = 0;
        for (int i1 = 0; i1 < args.length; i1++) {
            String word = args[i1];
            if (word.startsWith("-")) {
                int equals = word.indexOf('=');
                // "-out=a.txt" gives name out and value a.txt, and "-v" gives v and null. A lone
                // "-" gives an empty name, which is unknown unless registered.
                String name = word.substring(1, equals < 0 ? word.length() : equals);
                String value = equals < 0 ? null : word.substring(equals + 1);
                // -help returns false at once, even after earlier options were handled, and the
                // later words are never looked at.
                if (name.equals("help")) {
                    printUsage(System.out);
                    return false;
                }
                Entry option = (Entry) myOptions.get(name);
                // Only when no =value was given does the next word become the value, even if it
                // starts with -, as in "-out a.txt". At the last word the value stays null and
                // handleOption reports it missing.
                if ((option != null) && option.myFlag && (value == null) && (i1 + 1 < args.length)) {
                    value = args[++i1];
                }
                handleOption(name, value);
            } else {
                if (argument >= myArguments.size()) {
                    throw new CommandLineException("Too many arguments: " + word);
                }
                ((Entry) myArguments.get(argument++)).myHandler.handle(word);
            }
        }
        // After all words are handled, any required argument that no word reached makes the parse
        // fail.
        for (; argument < myArguments.size(); argument++) {
            Entry entry = (Entry) myArguments.get(argument);
            if (entry.myFlag) {
                throw new CommandLineException("Missing required argument: " + entry.myName);
            }
        }
        return true;
    }

    protected void handleOption(String name, String value) throws CommandLineException {
        Entry option = (Entry) myOptions.get(name);
        if (option == null) {
            throw new CommandLineException("Unknown option: -" + name);
        }
        // A value given to an option that takes none is not rejected but passed to its handler.
        if (option.myFlag && (value == null)) {
            throw new CommandLineException("Missing value for option -" + name);
        }
        option.myHandler.handle(value);
    }

    public void printUsage(PrintStream out) {
        StringBuffer line = new StringBuffer("Usage: " + myProgram + " [options]");
        for (Iterator iter = myArguments.iterator(); iter.hasNext(); ) {
            Entry entry = (Entry) iter.next();
            // Required arguments are shown bare and optional ones in brackets, for example "Usage:
            // prog [options] input [output]".
            line.append(entry.myFlag ? " " + entry.myName : " [" + entry.myName + "]");
        }
        out.println(line);
        out.println("Options:");
        for (Iterator iter = myOptions.values().iterator(); iter.hasNext(); ) {
            Entry entry = (Entry) iter.next();
            printEntry(out, "-" + entry.myName + (entry.myFlag ? "=<value>" : ""), entry.myDescription);
        }
        out.println("Arguments:");
        for (Iterator iter = myArguments.iterator(); iter.hasNext(); ) {
            Entry entry = (Entry) iter.next();
            printEntry(out, entry.myName, entry.myDescription);
        }
        if (myDefaultsFile != null) {
            out.println("Defaults are read as name=value lines from " + myDefaultsFile + " in the current directory.");
        }
    }

    private void printEntry(PrintStream out, String name, String description) {
        StringBuffer line = new StringBuffer("   " + name);
        // Pads the name column to 22 characters, and the do-while adds at least one space even
        // when the name is already that long.
        do {
            line.append(' ');
        } while (line.length() < 22);
        out.println(line.append(description));
    }

    /** an option (flag: takes a value) or an argument (flag: required) */
    private static class Entry {
        Entry(String name, String description, boolean flag, OptionArgumentHandler handler) {
            myName = name;
            myDescription = description;
            myFlag = flag;
            myHandler = handler;
        }

        String myName;
        String myDescription;
        boolean myFlag;
        OptionArgumentHandler myHandler;
    }

    private String myProgram;
    private String myDefaultsFile;
    /**
     * Options are kept by name in the order they were added, which is also the order the usage
     * lists them.
     */
    private Map myOptions = new LinkedHashMap();
    private List myArguments = new ArrayList();
}
