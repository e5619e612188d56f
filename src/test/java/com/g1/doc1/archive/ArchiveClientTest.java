/*
 * Exercises ArchiveClient against the server whose port StandIns.archive reports. That server's
 * file operations map onto the StandIns.files directory, so tests set up and check results
 * directly on disk. Each test gets a fresh client in connect and closes it in close, and helpers
 * build repeatable content and write files under that root. Coverage runs from listing, pattern
 * search and file changes, through uploads, downloads and partial reads and writes, to server
 * calls, databases with index overrides, and account and document searches with iterators. The
 * last test uses a second server that refuses the admin logon.
 */
package com.g1.doc1.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ArchiveStandIn;

/**
 * ArchiveClient's jobs against the Archive stand-in.
 */
public class ArchiveClientTest {
    private ArchiveClient myClient;
    /**
     * Root directory that the server's file paths resolve against; serverCalls expects it to be
     * the server's current directory.
     */
    private File myFiles;

    @Before
    public void connect() throws Exception {
        myClient = StandIns.archiveClient();
        myFiles = StandIns.files;
    }

    @After
    public void close() throws Exception {
        myClient.close();
    }

    /**
     * Seeding Random with the size makes the content depend only on the size, so a later bytes(10)
     * yields the same array to compare a copied file against.
     */
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * Creates missing parent directories first, so names such as list/a.txt work, and overwrites
     * any existing file.
     */
    private File file(String name, byte[] content) throws Exception {
        File file = new File(myFiles, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void listsFiles() throws Exception {
        for (String name : new String[] {"a.txt", "b.txt", "c.log", "d.txt"}) {
            // Each file's size is its first letter's char code, e.g. 'c' gives 99 bytes, which the
            // size check on c.log then expects.
            file("list/" + name, bytes(name.charAt(0)));
        }
        Map directory = myClient.getDirectory("list");
        // Expects the directory map to give the names back in ascending order.
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.log", "d.txt"), new ArrayList(directory.keySet()));
        assertEquals((long) 'c', ((RemoteFile) directory.get("c.log")).getFileSize());
        // The pattern matches regardless of case and ? stands for one character, so c.log is left
        // out.
        assertEquals(Arrays.asList("a.txt", "b.txt", "d.txt"), new ArrayList(myClient.getFilesByPattern("list/?.TXT").keySet()));
        // Backslash separators are accepted as well as the forward slashes used on disk.
        assertEquals((long) 'b', myClient.getFile("list\\b.txt").getFileSize());
        List found = myClient.searchForFiles("default-s*");
        assertEquals(1, found.size());
        assertEquals("default-stmt-2026.afp", ((ClientBase.ArchiveFile) found.get(0)).getFilename());
    }

    @Test
    public void changesFiles() throws Exception {
        file("change/one.txt", bytes(10));
        assertTrue(myClient.createDirectory("change\\sub"));
        assertTrue(myClient.copyFile("change\\one.txt", "change\\sub\\two.txt"));
        assertTrue(myClient.moveFile("change\\one.txt", "change\\three.txt"));
        assertEquals(Arrays.asList("sub", "three.txt"), new ArrayList(myClient.getDirectory("change").keySet()));
        assertArrayEquals(bytes(10), Files.readAllBytes(new File(myFiles, "change/sub/two.txt").toPath()));
        assertTrue(myClient.deleteFile("change\\sub\\two.txt"));
        // A second delete of the same file reports false rather than throwing.
        assertFalse(myClient.deleteFile("change\\sub\\two.txt"));
        // Copying a missing source also reports false.
        assertFalse(myClient.copyFile("change\\missing.txt", "change\\four.txt"));
        assertTrue(myClient.deleteDirectory("change\\sub"));
        assertFalse(new File(myFiles, "change/sub").exists());
    }

    @Test
    public void movesContent() throws Exception {
        // 10000 bytes, so that the partial read at offset 9000 below stays inside the file.
        byte[] content = bytes(10000);
        File local = File.createTempFile("upload", ".bin");
        Files.write(local.toPath(), content);
        assertTrue(myClient.uploadFile(local, "content.bin"));
        assertArrayEquals(content, Files.readAllBytes(new File(myFiles, "content.bin").toPath()));
        // The stream offers only the first 5000 bytes, so half.bin must hold exactly that many.
        assertTrue(myClient.uploadFile(new ByteArrayInputStream(content, 0, 5000), "half.bin"));
        assertEquals(5000, new File(myFiles, "half.bin").length());

        File downloaded = File.createTempFile("download", ".bin");
        assertTrue(myClient.downloadFile("content.bin", downloaded));
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        assertTrue(myClient.downloadFile("half.bin", stream));
        assertArrayEquals(Arrays.copyOf(content, 5000), stream.toByteArray());

        byte[] read = new byte[100];
        // Reads 100 bytes from file offset 9000 into read starting at index 0; the return value is
        // the count read.
        assertEquals(100, myClient.readFromFile("content.bin", 9000, read, 0, 100));
        assertArrayEquals(Arrays.copyOfRange(content, 9000, 9100), read);
        // A missing file gives -1 instead of an exception.
        assertEquals(-1, myClient.readFromFile("missing.bin", 0, read));
        assertFalse(myClient.downloadFile("missing.bin", stream));

        // a slice of a buffer larger than one message can hold
        byte[] large = bytes(40000);
        // Writes 50 bytes taken from large at index 30000 into content.bin at offset 100; the
        // length check of 10000 afterwards shows the write overwrites in place without truncating
        // or growing the file.
        assertTrue(myClient.writeToFile("content.bin", 100, large, 30000, 50));
        byte[] written = Files.readAllBytes(new File(myFiles, "content.bin").toPath());
        assertArrayEquals(Arrays.copyOfRange(large, 30000, 30050), Arrays.copyOfRange(written, 100, 150));
        assertEquals(10000, written.length);
    }

    @Test
    public void serverCalls() throws Exception {
        assertEquals(myFiles.getCanonicalPath(), myClient.getCurrentDirectory());
        // System.out is swapped for a buffer so the printed remote log line can be checked; the
        // finally block restores it even if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            myClient.remoteLog("hello from the test");
            myClient.resetServer();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("remote log: hello from the test"));
        myClient.resetLocalCache();
        myClient.setCurrentDatabase("billing");
        assertEquals("billing", myClient.getCurrentDatabase().getName());
        assertEquals(4, myClient.getCurrentDatabase().getIndexSearches().size());
    }

    @Test
    public void databasesAndTheirIndexes() throws Exception {
        // Databases are expected with billing before default.
        Iterator databases = myClient.getDatabases().iterator();
        assertEquals("billing", ((ClientBase.Database) databases.next()).getName());
        assertEquals("Statements of the default archive", ((ClientBase.Database) databases.next()).getDescription());
        assertFalse(databases.hasNext());
        // Lookup by name ignores case, so BILLING finds billing.
        ClientBase.Database billing = myClient.getDatabase("BILLING");
        // Archive settings describe each index as a comma-separated string under keys such as
        // index2.
        assertEquals("CUSTNAME,name,1,1", ((ArchiveClient.Database) billing).getSettings().get("index2"));

        IndexSearchType date = myClient.getDatabase("default").getIndexSearch(3);
        assertEquals("DKR", date.getFlags());
        assertEquals(1, date.getDataType());
        assertEquals("AN", myClient.getDatabase("default").getIndexSearch(1).getFlags());

        // Copies the static overrides map so the finally block can restore it; otherwise the
        // entries loaded here would reach every later test.
        Map saved = new TreeMap(ClientBase.myIndexOverrides);
        try {
            // Four overrides: billing on any host, billing pinned to this test server's host and
            // port, any database, and one for billing whose database and index names differ only
            // in case.
            IndexOverrides.load(new ByteArrayInputStream(("<indexOverrides>"
                + "<index database='billing' name='CUSTNO' number='1' flags='A' description='Any host'/>"
                + "<index host='localhost' port='" + StandIns.archive.getPort() + "' database='billing' name='CUSTNO' number='1' flags='AN' description='This host'/>"
                + "<index name='CUSTNAME' number='2' flags='A' description='Any database'/>"
                + "<index database='Billing' name='custname' number='2' description='Billing own'/>"
                + "</indexOverrides>").getBytes("UTF-8")), ClientBase.myIndexOverrides);
            // Resets the client's cache after the load, before the overrides are checked through
            // billing, which was fetched before them.
            myClient.resetLocalCache();
            // For index 1 the entry pinned to host and port wins over the entry for the database
            // alone.
            assertEquals("This host", billing.getIndexSearch(1).getDescription());
            IndexSearchType name = billing.getIndexSearch(2);
            // For index 2 the billing entry wins over the any-database entry even though its names
            // differ in case.
            assertEquals("Billing own", name.getDescription());
            assertEquals("AR", name.getFlags());
        } finally {
            // Restored with clear and putAll because the map is static and so shared by every
            // client in the JVM.
            ClientBase.myIndexOverrides.clear();
            ClientBase.myIndexOverrides.putAll(saved);
        }
    }

    /**
     * Drains the iterator, collecting account numbers in the order returned.
     */
    private static List accounts(ClientBase.AccountIterator iter) throws Exception {
        List numbers = new ArrayList();
        while (iter.hasNext()) {
            numbers.add(iter.nextAccount().getAccountNumber());
        }
        return numbers;
    }

    /**
     * Drains the iterator, collecting document dates in the order returned.
     */
    private static List dates(ClientBase.DocumentIterator iter) throws Exception {
        List dates = new ArrayList();
        while (iter.hasNext()) {
            dates.add(iter.nextDocument().getDate());
        }
        return dates;
    }

    @Test
    public void searches() throws Exception {
        ClientBase.Database db = myClient.getDatabase("default");
        IndexSearchType number = db.getIndexSearch(1);
        IndexSearchType name = db.getIndexSearch(2);
        IndexSearchType date = db.getIndexSearch(3);
        IndexSearchType invoice = db.getIndexSearch(4);

        // Without flags, 100 matches as a prefix: the nine accounts 1001 to 1009.
        assertEquals(9, db.searchForAccounts(number, "100", 0).size());
        // SEARCH_EXACT_MATCH needs the whole key, so 1005 finds one account and 100 finds none.
        assertEquals(1, db.searchForAccounts(number, "1005", ClientBase.SEARCH_EXACT_MATCH).size());
        assertEquals(0, db.searchForAccounts(number, "100", ClientBase.SEARCH_EXACT_MATCH).size());
        // INV-1001-0 is only a prefix of invoice numbers, so the exact search finds nothing.
        assertEquals(0, db.searchForDocuments(invoice, "INV-1001-0", ClientBase.SEARCH_EXACT_MATCH).size());
        ArchiveClient.Account carol = (ArchiveClient.Account) db.searchForAccounts(name, "Carol", 0).iterator().next();
        assertEquals("1003", carol.getAccountNumber());
        assertEquals("3 Pine Lane, Ogdenville", carol.getAddress());
        assertEquals(3, db.searchForAccountRange(name, "B", "D", 0).size());

        ArchiveClient.Document doc = (ArchiveClient.Document) db.searchForDocuments(invoice, "INV-1002-02").get(0);
        assertEquals("1002", doc.getAccountNumber());
        assertEquals("Bob Baker", doc.getName());
        assertEquals(3, doc.getPageCount());
        assertEquals(2, doc.getSectionCount());
        assertEquals("M009-1002", doc.getGUID());
        // An empty mask with account 1007 finds both of that account's documents.
        assertEquals(2, db.searchForDocuments("1007", date, "", null, 0).size());
        // The date index runs newest first, so the range starts at the later date: 2026-06 down to
        // 2026-02 covers June, May, April, March and February, five statements.
        assertEquals(5, db.searchForDocumentRange("1001", date, "2026-06", "2026-02", 0).size());

        // more results than one ranged batch, forward and on a reverse index
        assertEquals(12, accounts(db.getAccountSearchIterator(number, null, null)).size());
        // Null account and an empty start walk every document on the invoice index, fourteen in
        // all.
        assertEquals(14, dates(db.getDocumentSearchIterator(null, invoice, "", null)).size());
        // Account 1001's seven dates come newest first, following the date index's order.
        assertEquals(Arrays.asList("2026-07-28", "2026-06-28", "2026-05-28", "2026-04-28", "2026-03-28", "2026-02-28", "2026-01-28"),
            dates(db.getDocumentSearchIterator("1001", date, null, null)));
        assertEquals("2026-01-28", ((ClientBase.Document) carol.getDocuments().get(0)).getDate());
        // Account 1012 has no documents and gives an empty list, not null.
        assertEquals(0, ((ClientBase.Account) db.searchForAccounts(number, "1012", 0).iterator().next()).getDocuments().size());
    }

    @Test
    public void rangeMustMatchFirst() throws Exception {
        ClientBase.Database db = myClient.getDatabase("default");
        IndexSearchType number = db.getIndexSearch(1);
        // With this flag the iteration yields nothing unless the start key itself exists.
        int flags = ClientBase.SEARCH_ITERATOR_MUST_MATCH_FIRST;
        assertEquals(Arrays.asList("1003", "1004"), accounts(db.getAccountSearchIterator(number, "1003", "1004", flags)));
        // 1003x is not a key, so the flagged range is empty; without the flag iteration starts at
        // the next key, 1004.
        assertEquals(0, accounts(db.getAccountSearchIterator(number, "1003x", "1004", flags)).size());
        assertEquals(Arrays.asList("1004"), accounts(db.getAccountSearchIterator(number, "1003x", "1004", 0)));
        IndexSearchType date = db.getIndexSearch(3);
        // 2026-06 is only a prefix of a date, so nothing; the full date 2026-06-28 exists and the
        // walk goes back through January, six dates.
        assertEquals(0, dates(db.getDocumentSearchIterator("1001", date, "2026-06", null, flags)).size());
        assertEquals(6, dates(db.getDocumentSearchIterator("1001", date, "2026-06-28", null, flags)).size());
    }

    @Test
    public void refusedAdminLogon() throws Exception {
        // Built with StandIns.ADMIN_CODE plus one; the assertions below expect operations that
        // need the admin logon to fail.
        ArchiveStandIn refusing = new ArchiveStandIn(StandIns.DATA, myFiles, 0, new Integer(StandIns.ADMIN_CODE + 1));
        ArchiveClient client = new ArchiveClient();
        try {
            client.connect(InetAddress.getLoopbackAddress(), refusing.getPort());
            file("refused.txt", bytes(3));
            // With the logon refused, queries return null, delete returns false and the file stays
            // on disk.
            assertNull(client.getFilesByPattern("*.*"));
            assertNull(client.getFile("refused.txt"));
            assertFalse(client.deleteFile("refused.txt"));
            assertTrue(new File(myFiles, "refused.txt").exists());
        } finally {
            // Both are closed in finally so the extra server does not outlive the test.
            client.close();
            refusing.close();
        }
    }
}
