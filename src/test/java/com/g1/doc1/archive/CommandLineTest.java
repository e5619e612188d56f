/*
 * Runs RenderSearch through StandIns.renderSearch with command lines it must refuse and checks
 * each CommandLineException message. The refused helper fails the test when a command line is
 * accepted. port makes sure StandIns is started before building a -port option for the render
 * server. The last test checks that -help prints the usage text.
 */
package com.g1.doc1.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.doc1.cmdline.CommandLineException;

import org.junit.Test;

/**
 * RenderSearch's handling of command lines it cannot use.
 */
public class CommandLineTest {
    private static String refused(String... args) throws Exception {
        try {
            StandIns.renderSearch(args);
        } catch (CommandLineException e) {
            return e.getMessage();
        }
        // fail throws, so return null is never reached.
        fail("accepted: " + String.join(" ", args));
        return null;
    }

    private static String port() throws Exception {
        StandIns.start();
        return "-port=" + StandIns.render.getPort();
    }

    @Test
    public void badCommandLinesAreRefused() throws Exception {
        assertEquals("Index must be a number", refused(port(), "abc"));
        assertEquals("Unknown option: -bogus", refused("-bogus", "1"));
        assertEquals("Missing required argument: index", refused(port()));
        // -db is the last argument, with no value after it.
        assertEquals("Missing value for option -db", refused("-list", "-db"));
        // Four positional arguments where the usage takes at most three: index, mask/begin and
        // key/end.
        assertEquals("Too many arguments: 4", refused(port(), "1", "2", "3", "4"));
        assertEquals("Invalid port: abc", refused("-port=abc", "-listdb"));
    }

    @Test
    public void accountRulesOfTheIndexAreChecked() throws Exception {
        // Index 3 needs an account, while index 4 refuses one.
        assertEquals("must specify account for selected search type", refused(port(), "3"));
        assertEquals("specified account not required with selected search type", refused(port(), "-acct=1001", "4"));
        assertEquals("-follow option does not work for document results", refused(port(), "-follow", "4"));
        assertEquals("-cmd option does not work for account results", refused(port(), "-cmd", "1"));
        // Only the start of this message is fixed, so the check uses startsWith.
        assertTrue(refused(port(), "-reverse=true", "1").startsWith("Render Server does not support"));
        assertEquals("-cmd and -listfmt options do not function with -archive selected",
            refused("-archive", "-port=" + StandIns.archive.getPort(), "-listfmt", "-acct=1001", "3", "2026-07"));
    }

    @Test
    public void helpPrintsTheUsageAndSearchesNothing() throws Exception {
        String printed = StandIns.renderSearch("-help", "1");
        assertTrue(printed, printed.startsWith("Usage: RenderSearch [options] index [mask/begin] [key/end]"));
        assertTrue(printed, printed.contains("-render=<value>"));
    }
}
