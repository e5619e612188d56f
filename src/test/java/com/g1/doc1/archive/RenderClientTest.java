/*
 * Exercises RenderClient against the render server behind StandIns.render, with a fresh client per
 * test and the default database looked up in connect. The tests cover the database and file lists,
 * each database's index searches, account and document searches with iterators, and page counts,
 * sections and rendering in several formats. They also cover render commands, GUID lookups and a
 * reconnect after the server drops its connections. The invoice helper finds one document by exact
 * invoice number through index 4.
 */
package com.g1.doc1.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RenderClient's jobs against the Render stand-in.
 */
public class RenderClientTest {
    private RenderClient myClient;
    /**
     * Default database, fetched once per test in connect and used by the invoice helper.
     */
    private ClientBase.Database myDefault;

    @Before
    public void connect() throws Exception {
        myClient = StandIns.renderClient();
        myDefault = myClient.getDatabase("default");
    }

    @After
    public void close() throws Exception {
        myClient.close();
    }

    /**
     * Index 4 holds invoice numbers; if the exact search finds nothing, get(0) throws
     * IndexOutOfBoundsException.
     */
    private RenderClient.Document invoice(String invoice) throws Exception {
        return (RenderClient.Document) myDefault.searchForDocuments(myDefault.getIndexSearch(4), invoice, ClientBase.SEARCH_EXACT_MATCH).get(0);
    }

    /**
     * Rendered output here is readable lines, such as a format=... header, so it is compared as
     * text.
     */
    private static String text(byte[] bytes) {
        return new String(bytes);
    }

    @Test
    public void databasesAndFiles() throws Exception {
        Iterator databases = myClient.getDatabases().iterator();
        assertEquals("Billing documents", ((ClientBase.Database) databases.next()).getDescription());
        assertEquals("default", ((ClientBase.Database) databases.next()).getName());
        // The pattern matches regardless of case, so .AFP finds the .afp names; get(2) relies on
        // the order of the returned list.
        List files = myClient.searchForFiles("default-*.AFP");
        assertEquals(4, files.size());
        RenderClient.ArchiveFile file = (RenderClient.ArchiveFile) files.get(2);
        assertEquals("default-stmt-2026.afp", file.getFilename());
        assertEquals(16, file.getPageCount());
    }

    @Test
    public void indexSearchesOfEachDatabase() throws Exception {
        // default has six index searches and billing four.
        assertEquals(6, myDefault.getIndexSearches().size());
        ClientBase.Database billing = myClient.getDatabase("billing");
        assertEquals(4, billing.getIndexSearches().size());
        assertEquals("Customer name, last first", billing.getIndexSearch(2).getDescription());
        // billing's name index runs in reverse order.
        assertTrue(billing.getIndexSearch(2).reverseOrder());
        assertEquals("Statement date", myDefault.getIndexSearch(3).getDescription());
    }

    private static List accounts(Iterator iter) {
        List numbers = new ArrayList();
        while (iter.hasNext()) {
            numbers.add(((ClientBase.Account) iter.next()).getAccountNumber());
        }
        return numbers;
    }

    @Test
    public void searches() throws Exception {
        IndexSearchType number = myDefault.getIndexSearch(1);
        IndexSearchType name = myDefault.getIndexSearch(2);
        // A prefix of 100 starting at key 1005 gives 1005 to 1009, skipping 1001 to 1004.
        assertEquals(Arrays.asList("1005", "1006", "1007", "1008", "1009"), accounts(myDefault.searchForAccounts(number, "100", "1005", 0).iterator()));
        assertEquals(1, myDefault.searchForAccounts(number, "1001", ClientBase.SEARCH_EXACT_MATCH).size());
        // Lower-case bob matches Bob Baker, and getMatch returns the matched index value, not the
        // account number.
        ClientBase.Account bob = (ClientBase.Account) myDefault.searchForAccounts(name, "bob", 0).iterator().next();
        assertEquals("1002", bob.getAccountNumber());
        assertEquals("Bob Baker", bob.getMatch());
        assertEquals("22 Oak Road, Shelbyville", bob.getAddress());
        // Name range B to D gives accounts 1002 to 1004.
        assertEquals(Arrays.asList("1002", "1003", "1004"), accounts(myDefault.searchForAccountRange(name, "B", "D", 0).iterator()));
        assertEquals(4, myDefault.searchForDocumentRange(myDefault.getIndexSearch(4), "INV-1001-06", "INV-1002", 0).size());

        int count = 0;
        // The loop advances with nextAccount in the update clause and counts once per hasNext,
        // twelve accounts.
        for (ClientBase.AccountIterator iter = myDefault.getAccountSearchIterator(name, null, null); iter.hasNext(); iter.nextAccount()) {
            count++;
        }
        assertEquals(12, count);
        count = 0;
        // Same counting over the invoice index with null bounds, fourteen documents.
        for (ClientBase.DocumentIterator iter = myDefault.getDocumentSearchIterator(null, myDefault.getIndexSearch(4), null, null); iter.hasNext(); iter.nextDocument()) {
            count++;
        }
        assertEquals(14, count);

        // through the index that finds an account's documents, in its reverse order
        List documents = ((ClientBase.Account) myDefault.searchForAccounts(number, "1001", 0).iterator().next()).getDocuments();
        // Seven monthly statements, January to July, with July first.
        assertEquals(7, documents.size());
        assertEquals("2026-07-28", ((ClientBase.Document) documents.get(0)).getDate());
        // billing has no such index, so its documents come by account
        ClientBase.Database billing = myClient.getDatabase("billing");
        documents = ((ClientBase.Account) billing.searchForAccounts(billing.getIndexSearch(1), "2001", 0).iterator().next()).getDocuments();
        assertEquals(2, documents.size());
        // Available formats are compared as a sorted set, so order does not matter.
        assertEquals(new java.util.TreeSet(Arrays.asList(FormatType.GIF, FormatType.PDF)),
            ((RenderClient.Document) documents.get(0)).getAvailableFormatTypes());
    }

    @Test
    public void documentsPagesAndRendering() throws Exception {
        RenderClient.Document doc = invoice("INV-1001-02");
        assertEquals(new java.util.TreeSet(Arrays.asList(FormatType.GIF, FormatType.PDF, FormatType.TEXT)), doc.getAvailableFormatTypes());
        // Three PDF pages in two sections; the second, Detail, holds two, so pages 2 and 3 are
        // Detail pages.
        assertEquals(3, doc.getPageCount(FormatType.PDF));
        RenderClient.DocumentSection[] sections = doc.getSections(FormatType.PDF);
        assertEquals(2, sections.length);
        assertEquals("Detail", sections[1].getDescription());
        assertEquals(2, sections[1].getPageCount());

        // Page 2 is the first Detail page; Rotation.CW appears as rotation=3 in the header.
        assertEquals("format=GIF resolution=96 rotation=3\nDetail page 1 of invoice INV-1001-02\n",
            text(doc.renderPage(FormatType.GIF, 96, 2, Rotation.CW)));
        // Two pages starting at page 2, the two Detail pages; PDF takes no resolution, which the
        // header prints as 0.
        assertEquals("format=PDF resolution=0 rotation=0\nDetail page 1 of invoice INV-1001-02\nDetail page 2 of invoice INV-1001-02\n",
            text(doc.renderPages(FormatType.PDF, 2, 2)));
        // A header line plus three page lines makes four.
        assertEquals(4, text(doc.renderAllPages(FormatType.TEXT, Rotation.HALFWAY)).split("\n").length);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        doc.renderAllPagesToStream(stream, FormatType.PDF);
        // Streaming all PDF pages must give the same output as renderAllPages.
        assertEquals(text(doc.renderAllPages(FormatType.PDF)), stream.toString());
        // Emptied so the buffer can be reused for the next render.
        stream.reset();
        // Page 1 is the statement page; Rotation.CCW appears as rotation=1.
        doc.renderPageToStream(stream, FormatType.GIF, 200, 1, Rotation.CCW);
        assertTrue(stream.toString().startsWith("format=GIF resolution=200 rotation=1\nSTMT for Alice Archer"));

        // GIF without a resolution and PDF with one are both refused with
        // IllegalArgumentException.
        try {
            doc.renderPage(FormatType.GIF, 1);
            fail("GIF without resolution");
        } catch (IllegalArgumentException e) { }
        try {
            doc.renderPage(FormatType.PDF, 96, 1);
            fail("PDF with resolution");
        } catch (IllegalArgumentException e) {
            assertEquals("Format type PDF cannot render with resolution", e.getMessage());
        }
        try {
            // GIF over all three pages is refused as well.
            doc.renderAllPages(FormatType.GIF, 96);
            fail("GIF with three pages");
        } catch (IllegalArgumentException e) { }
    }

    @Test
    public void renderCommandsAndGUIDs() throws Exception {
        RenderClient.Database db = (RenderClient.Database) myDefault;
        RenderClient.Document doc = invoice("INV-1002-01");
        String command = doc.getRenderCommand(FormatType.TEXT);
        // The expected command carries DB, Account, Date, DT, DF, DO, Page and N as query-string
        // pairs after M.
        assertEquals("M=84&DB=default&Account=1002&Date=2026-01-28&DT=HTMLSTMT&DF=default-htmlstmt-2026.afp&DO=32768&Page=1&N=3", command);
        // Parsing the command back gives a document equal by compareTo, yet it lists only HTML as
        // available.
        RenderClient.Document back = db.getDocumentByRenderCommand(command);
        assertEquals(0, back.compareTo(doc));
        assertEquals(new java.util.TreeSet(Arrays.asList(FormatType.HTML)), back.getAvailableFormatTypes());

        // A master GUID command round-trips unchanged, compares equal to the same invoice and
        // knows its file but has no instance GUID.
        RenderClient.Document master = db.getDocumentByRenderCommand("M=55&DB=default&GUID=M008-1002&Page=1&N=3");
        assertEquals("M=55&DB=default&GUID=M008-1002&Page=1&N=3", master.getRenderCommand(FormatType.PDF));
        assertEquals(0, master.compareTo(doc));
        assertEquals("default-htmlstmt-2026.afp", master.getFileName());
        assertNull(master.getDocumentInstanceGUID());
        assertEquals(new java.util.TreeSet(Arrays.asList(FormatType.TEXT, FormatType.HTML)), master.getAvailableFormatTypes());

        // An instance GUID command resolves to the account, the date and the master GUID.
        RenderClient.Document instance = db.getDocumentByRenderCommand("M=95&DB=default&GUID=I008-1002&Page=1&N=3");
        assertEquals("M=95&DB=default&GUID=I008-1002&Page=1&N=3", instance.getRenderCommand(FormatType.PDF));
        assertEquals("1002", instance.getAccountNumber());
        assertEquals("2026-01-28", instance.getDate());
        assertEquals("M008-1002", instance.getDocumentMasterGUID());
        assertEquals("format=HTML resolution=0 rotation=0\nHTMLSTMT for Bob Baker, January 2026\n", text(instance.renderPage(FormatType.HTML, 1)));

        // Here true goes with an M GUID and false with an I GUID; an unknown GUID gives null.
        assertEquals("2026-01-28", db.getDocumentByGUID("M008-1002", true).getDate());
        assertEquals("1002", db.getDocumentByGUID("I009-1002", false).getAccountNumber());
        assertEquals("2026-02-28", db.getDocumentByGUID("I009-1002", false).getDate());
        assertNull(db.getDocumentByGUID("M999", true));
    }

    @Test
    public void reconnectsOnceAfterADroppedConnection() throws Exception {
        assertEquals(2, myClient.getDatabases().size());
        // After the server drops its connections the next call still succeeds.
        StandIns.render.dropConnections();
        assertEquals(1, myClient.searchForFiles("billing-*").size());
    }
}
