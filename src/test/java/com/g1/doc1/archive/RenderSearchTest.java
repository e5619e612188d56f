/*
 * Runs RenderSearch's command line against the render server, or with -archive against the archive
 * server, and compares the printed output. The render and archive helpers call StandIns.start and
 * prepend the matching -port option; archive also adds -archive. Some tests also swap System.err,
 * or write rendered files or a rendersearch.properties defaults file into the working directory
 * and delete them afterwards. One test starts RenderSearch in a separate JVM to read its trace
 * output.
 */
package com.g1.doc1.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * RenderSearch's options from the command line, against both stand-ins.
 */
public class RenderSearchTest {
    private static String render(String... args) throws Exception {
        StandIns.start();
        // One extra slot at index 0 for the port option; the caller's arguments follow unchanged.
        String[] all = new String[args.length + 1];
        all[0] = "-port=" + StandIns.render.getPort();
        System.arraycopy(args, 0, all, 1, args.length);
        return StandIns.renderSearch(all);
    }

    private static String archive(String... args) throws Exception {
        StandIns.start();
        // Two extra slots, for -archive and the port option.
        String[] all = new String[args.length + 2];
        all[0] = "-archive";
        all[1] = "-port=" + StandIns.archive.getPort();
        System.arraycopy(args, 0, all, 2, args.length);
        return StandIns.renderSearch(all);
    }

    private static void assertLines(String printed, String... lines) {
        // Carriage returns are removed so that any platform's line separators compare equal.
        assertEquals(String.join("\n", lines) + "\n", printed.replace("\r", ""));
    }

    @Test
    public void listsDatabasesAndIndexes() throws Exception {
        assertLines(render("-listdb"), "Available databases:", "   billing\tBilling documents", "   default\tStatements of the default archive");
        String printed = render("-list");
        // The render listing marks document indexes that need an account or run in reverse; the
        // archive listing also shows the data type.
        assertTrue(printed, printed.contains("   3\tStatement date (document) [give account] [reverse order]\n"));
        assertTrue(printed, printed.contains("   1\tAccount number (account)\n"));
        printed = archive("-list");
        assertTrue(printed, printed.contains("   3\tStatement date (document) (date) [give account] [reverse order]\n"));
    }

    @Test
    public void searchesAccounts() throws Exception {
        // The value in parentheses is the matched index value, here the name.
        assertLines(render("2", "ca"), "Matching accounts:", "    1003 - Carol Carter - 3 Pine Lane, Ogdenville (Carol Carter)");
        assertLines(render("1", "101", "1011"), "Matching accounts:",
            "    1011 - Kate King - 11 Fir Road, Capital City (1011)", "    1012 - Zed Zimmer - 12 Yew Yard, North Haverbrook (1012)");
        // A header plus five accounts in the name range a to e.
        assertEquals(6, render("-range", "2", "a", "e").split("\n").length);
        // 1001 to 1004 inclusive: a header plus four accounts.
        assertEquals(5, render("-range", "-matchfirst", "1", "1001", "1004").split("\n").length);
        assertLines(render("-range", "-matchfirst", "1", "1001x", "1004"), "Matching accounts:", "    <none>");
    }

    @Test
    public void searchesDocuments() throws Exception {
        // An empty mask with -acct lists both of 1007's documents.
        assertLines(render("-acct=1007", "3", ""), "Matching documents:", "   1007 2026-01-28 (2026-01-28)", "   1007 2026-02-28 (2026-02-28)");
        // the last two accounts have no documents
        assertLines(render("-follow", "1", "101"), "Matching documents:", "   1010 2026-01-28 (2026-01-28)");
        // -follow lists the documents of each matching account; in billing the parentheses show
        // the account number, the matched index value.
        assertLines(render("-db=billing", "-follow", "1", "200"), "Matching documents:",
            "   2001 2026-01-28 (2001)", "   2001 2026-02-28 (2001)", "   2003 2026-01-28 (2003)");
    }

    @Test
    public void commandsFormatsAndRendering() throws Exception {
        // -cmd prints only the render command, with no header.
        assertLines(render("-cmd", "4", "INV-1005"), "M=84&DB=default&Account=1005&Date=2026-01-28&DT=XMLBILL&DF=default-xmlbill-2026.afp&DO=45056&Page=1&N=1");
        // -listfmt adds the available formats in brackets.
        assertLines(render("-listfmt", "4", "INV-1003"), "Matching documents:", "   1003 2026-01-28 (INV-1003-01) [TEXT]");
        // Rendering writes files named render-account-date.format into the working directory;
        // finally deletes them.
        File pdf = new File("render-1002-2026-02-28.pdf");
        File text = new File("render-1007-2026-01-28.text");
        try {
            // Nothing is printed; the output goes to the file, whose header shows resolution 800.
            assertEquals("", render("-render=pdf", "4", "INV-1002-02"));
            assertEquals("format=PDF resolution=800 rotation=0\nHTMLSTMT for Bob Baker, February 2026\n"
                + "Detail page 1 of invoice INV-1002-02\nDetail page 2 of invoice INV-1002-02\n", new String(Files.readAllBytes(pdf.toPath())));
            // The mask 2026-01 with -acct=1007 finds the January statement.
            render("-render=TEXT", "-acct=1007", "3", "2026-01");
            assertTrue(new String(Files.readAllBytes(text.toPath())).startsWith("format=TEXT resolution=800 rotation=0\nSTMT for Grace Green"));
        } finally {
            pdf.delete();
            text.delete();
        }
    }

    @Test
    public void timesAndTraces() throws Exception {
        // System.err is captured to check the -time message and restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            render("-time", "1", "1001");
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString(), printed.toString().matches("Took \\d+ ms\\s*"));

        // -trace runs in a separate JVM with its standard output discarded; readAllBytes on stderr
        // returns once the process closes it, before waitFor checks the exit code.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), RenderSearch.class.getName(),
            "-port=" + StandIns.render.getPort(), "-trace", "1", "1001").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String trace = new String(process.getErrorStream().readAllBytes());
        assertEquals(0, process.waitFor());
        // The trace should hold a FINEST record from ClientBase's search, with its arguments.
        assertTrue(trace, trace.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d+ FINEST com\\.g1\\.doc1\\.archive\\.ClientBase search \\[1001, null\\]\n.*"));
    }

    @Test
    public void searchesTheArchive() throws Exception {
        assertLines(archive("1", "1001"), "Matching accounts:", "    1001 - Alice Archer - 1 Elm Street, Springfield (1001)");
        assertLines(archive("-follow", "-range", "1", "1010"), "Matching documents:", "   1010 2026-01-28 (2026-01-28)");
        // -reverse=false overrides the reverse order of billing's name index, so the range from
        // empty to C gives two accounts.
        assertLines(archive("-db=billing", "-reverse=false", "2", "", "C"), "Matching accounts:",
            "    2003 - Carol Carter - 3 Pine Lane, Ogdenville (Carol Carter)", "    2004 - Dan Dyer - 4 Birch Way, Springfield (Dan Dyer)");
        // With -reverse=true the same range prints a header and three lines.
        assertEquals(4, archive("-db=billing", "-reverse=true", "2", "", "C").split("\n").length);
        assertLines(archive("-acct=1001", "3", "2026-07"), "Matching documents:", "   1001 2026-07-28 (2026-07-28)");
    }

    @Test
    public void readsDefaultsAndWarnsOfAMissingIndex() throws Exception {
        StandIns.start();
        // rendersearch.properties in the working directory supplies addr, port and db, so no
        // options are passed.
        File defaults = new File("rendersearch.properties");
        Files.write(defaults.toPath(), ("# defaults\naddr=localhost\nport=" + StandIns.render.getPort() + "\ndb=billing\n").getBytes());
        PrintStream err = System.err;
        ByteArrayOutputStream warned = new ByteArrayOutputStream();
        System.setErr(new PrintStream(warned, true));
        try {
            // billing has no index 7, so a warning goes to System.err and the available searches
            // are printed instead.
            String printed = StandIns.renderSearch("7");
            assertTrue(printed, printed.startsWith("Available searches:\n   1\tCustomer number (account)\n"));
        } finally {
            System.setErr(err);
            defaults.delete();
        }
        assertEquals("Warning: specified search index is not available", warned.toString().trim());
    }
}
