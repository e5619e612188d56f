/*
 * Talks to an archive server by building '&'-joined name=value command strings, sending each in a
 * type-3 Message, and reading the reply as whole bytes, as text lines, or streamed into an
 * OutputStream. The database list and each database's index searches are kept in the shared
 * myCache, and every Document keeps its own map from format type to report lines. A document is
 * known either by a GUID, with separate command codes for master and instance GUIDs, or by
 * account, date, type, file and offset; the GUID kind gets most of its metadata by looking up the
 * second kind through an index search. Every public render overload checks the format type and
 * page count first, then hands off to the concrete document's performRender or
 * performRenderToStream. Search replies are split on ';' piece by piece, filtered when an exact
 * match is asked for, and either kept in server order or sorted through a TreeMap.
 */
package com.g1.doc1.archive;

import com.g1.doc1.CacheMap;
import com.g1.doc1.StringSplitter;
import com.g1.doc1.util.CompareToHelper;
import com.g1.doc1.util.HashCodeHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class RenderClient extends ClientBase {
    /**
     * Shared by getDatabases and Database.getIndexSearches; a null from getValid makes the caller
     * query the server and put the result back.
     */
    protected CacheMap myCache = new CacheMap();
    private static final String CacheDatabases = "Databases";
    /**
     * Joined with a database name so that each database caches its own index search set under its
     * own key.
     */
    private static final String CacheIndexSearches = "IndexSearches-";
    /**
     * Used by getDocumentByRenderCommand to cut a render command back into the pairs that
     * CommandBuilder joined with '&'.
     */
    protected static final Pattern myCommandSeparatorPattern = Pattern.compile("[&]");
    /**
     * Splits one pair on '='; a value that itself holds '=' gives more than two pieces and is
     * refused by the caller.
     */
    protected static final Pattern myNameValueSeparatorPattern = Pattern.compile("[=]");

    /** {@inheritDoc} */
    public Set getDatabases() throws IOException {
        // The cached set is reused while getValid returns it; otherwise the server is asked again
        // and the cache refilled.
        Set databases = (Set) myCache.getValid(CacheDatabases);
        if (databases == null) {
            // No database name is passed, so the command is only the M pair, e.g. "M=87".
            String command = new CommandBuilder(null, 87).getCommand();
            LineInputIterator iter = invokeQueryCommand(command);
            databases = new TreeSet();
            while (iter.hasNextLine()) {
                // Each reply line is "name;title"; any pieces after the second are ignored.
                StringSplitter splitter = StringSplitter.split(iter.nextLine(), ";");
                String name = splitter.nextPiece();
                String title = splitter.nextPiece();
                databases.add(new Database(name, title));
            }
            myCache.put(CacheDatabases, databases);
        }
        // A new TreeSet is returned, so a caller that adds or removes entries leaves the cached
        // set unchanged.
        return new TreeSet(databases);
    }

    /** {@inheritDoc} */
    public List searchForFiles(String search) throws IOException {
        // Produces e.g. "M=89&S=" followed by the search text; a null search sends an empty S
        // value, and text holding '&' makes addParameter throw IllegalArgumentException.
        CommandBuilder builder = new CommandBuilder(null, 89);
        builder.addParameter("S", search);
        LineInputIterator iter = invokeQueryCommand(builder.getCommand());
        List files = new ArrayList();
        while (iter.hasNextLine()) {
            // Each whole reply line is taken as one file name, with no splitting.
            ArchiveFile file = new ArchiveFile(iter.nextLine());
            files.add(file);
        }
        return files;
    }

    /**
     * Retries exactly once: an IOException on the first send triggers reconnect and a second send
     * of the same command, and a failure there reaches the caller.
     */
    protected Response invokeCommand(String command) throws IOException {
        try {
            return invokeCommandNoReconnect(command);
        }
        catch (IOException e) {
            reconnect();
            return invokeCommandNoReconnect(command);
        }
    }

    protected Response invokeCommandNoReconnect(String command) throws IOException {
        Message msg = new Message((short) 3);
        msg.addString(command);
        Response response = msg.sendReceive(Response.NO_HEADER);
        // The reply begins with an int length; that many bytes are skipped when it is positive,
        // leaving the response at the payload that getLargeBytes or transferLargeBytesToStream
        // then reads.
        int len = response.getInt();
        if (len > 0)
            response.skip(len);
        return response;
    }

    protected void invokeCommandToStream(OutputStream stream, String command, SizeCallback callback) throws IOException {
        // Set once the command has a reply; after that, a failed transfer is rethrown instead of
        // retried, since a retry could write the payload into the stream a second time.
        boolean first = false;
        try {
            Response response = invokeCommandNoReconnect(command);
            first = true;
            response.transferLargeBytesToStream(stream, callback);
        }
        catch (IOException e) {
            if (first)
                throw e;
            // Reached only when the command itself got no reply; errors from this second attempt
            // propagate.
            reconnect();
            Response response = invokeCommandNoReconnect(command);
            response.transferLargeBytesToStream(stream, callback);
        }
    }

    protected LineInputIterator invokeQueryCommand(String command) throws IOException {
        // Reads the whole payload into memory, then wraps it so the callers can walk it line by
        // line.
        byte[] output = invokeCommand(command).getLargeBytes();
        return new LineInputIterator(output);
    }

    /**
     * Master kind: passes master=true and the command codes it uses for render (55), report list
     * and render-mode list.
     */
    protected class DocumentByMasterGUID extends DocumentByGUID {
        public DocumentByMasterGUID(ClientBase.Database database, String guid) {
            super(database, guid, true, 55, 56, 57);
        }
    }

    /**
     * Instance kind: passes master=false and its own three codes, with 95 as the render code.
     */
    protected class DocumentByInstanceGUID extends DocumentByGUID {
        public DocumentByInstanceGUID(ClientBase.Database database, String guid) {
            super(database, guid, false, 95, 96, 97);
        }
    }

    /**
     * Known only by GUID; account, file name and date are not held here, so each of those getters
     * calls getProxyDocument, which runs an index search on every call.
     */
    protected abstract class DocumentByGUID extends Document {
        protected ClientBase.Database myDatabase;
        protected String myDocGUID;
        protected boolean myMaster;
        protected int myRenderCommand;
        protected int myReportListCommand;
        protected int myRenderModeListCommand;
        public DocumentByGUID(ClientBase.Database database, String docGUID, boolean master, int render, int reportList, int renderModeList) {
            myDatabase = database;
            myDocGUID = docGUID;
            myMaster = master;
            myRenderCommand = render;
            myReportListCommand = reportList;
            myRenderModeListCommand = renderModeList;
        }

        /**
         * Null when the index search finds no proxy document.
         */
        public String getAccountNumber() throws IOException {
            DocumentByAcctDateTypeFileOffset document = getProxyDocument();
            return document == null ? null : document.getAccountNumber();
        }

        public String getFileName() throws IOException {
            DocumentByAcctDateTypeFileOffset document = getProxyDocument();
            return document == null ? null : document.getFileName();
        }

        public Set getAvailableFormatTypes() throws IOException {
            // Sends e.g. "M=57&DB=name&GUID=guid" for a master document, using the render-mode
            // list code passed to the constructor.
            CommandBuilder builder = new CommandBuilder(myDatabase.getName(), myRenderModeListCommand);
            builder.addParameter("GUID", myDocGUID);
            LineInputIterator iter = invokeQueryCommand(builder.getCommand());
            Set set = new TreeSet();
            while (iter.hasNextLine()) {
                // Only the first ';' piece of each line is read, as an int; a non-numeric piece
                // throws NumberFormatException, and codes that FormatType.getFormatType maps to
                // null are dropped.
                int type = Integer.parseInt(StringSplitter.split(iter.nextLine(), ";").nextPiece());
                FormatType ftype = FormatType.getFormatType(type);
                if (ftype != null)
                    set.add(ftype);
            }
            return set;
        }

        public String getDate() throws IOException {
            DocumentByAcctDateTypeFileOffset document = getProxyDocument();
            return document == null ? null : document.getDate();
        }

        /**
         * When the asked kind matches this document's kind the stored GUID comes back with no
         * server call; otherwise the proxy answers, and since the proxy only ever returns a master
         * GUID, a master document asked for its instance GUID gets null.
         */
        public String getDocumentGUID(boolean master) throws IOException {
            if (master == myMaster)
                return myDocGUID;
            DocumentByAcctDateTypeFileOffset document = getProxyDocument();
            return document == null ? null : document.getDocumentGUID(master);
        }

        /**
         * The first cached report line holds the count, e.g. ["3", "Intro;1", "Body;2"] gives 3;
         * an empty list makes list.get(0) throw IndexOutOfBoundsException.
         */
        public int getPageCount(FormatType type) throws IOException {
            int num = 0;
            if (loadPagesAndSections(type)) {
                List list = (List) myCachePagesAndSections.get(type);
                num = Integer.parseInt(list.get(0).toString());
            }
            return num;
        }

        /**
         * The command starts with this document's render code, so getDocumentByRenderCommand maps
         * it back to the same GUID kind; getPageCount here may cost a report-list request the
         * first time for this format.
         */
        public String getRenderCommand(FormatType type) throws IOException {
            int numPages = getPageCount(type);
            CommandBuilder builder = new CommandBuilder(myDatabase.getName(), myRenderCommand);
            builder.addParameter("GUID", myDocGUID);
            builder.addParameter("Page", 1);
            builder.addParameter("N", numPages);
            return builder.getCommand();
        }

        /**
         * A DocumentByAcctDateTypeFileOffset argument is compared from its own side and the result
         * negated, so mixed pairs give opposite signs in both directions; between GUID documents
         * the master flag decides first and the GUID string breaks ties.
         */
        public int compareTo(Object o) {
            Document doc = (Document) o;
            if (doc instanceof DocumentByAcctDateTypeFileOffset)
                return -doc.compareTo(this); //flip sign
            DocumentByGUID other = (DocumentByGUID) doc;
            int result = CompareToHelper.compareTo(myMaster, other.myMaster);
            if (result == 0)
                result = CompareToHelper.compareTo(myDocGUID, other.myDocGUID);
            return result;
        }

        /**
         * Starts from 23 and folds in the master flag and then the GUID, the same two fields
         * compareTo reads.
         */
        public int hashCode() {
            return HashCodeHelper.hashCode(HashCodeHelper.hashCode(23, myMaster), myDocGUID);
        }

        /**
         * Chooses the index search that finds documents by master or instance GUID to match this
         * document's kind, searches it for exactly this GUID and keeps the last hit; returns null
         * when the database has no such index search or nothing is found.
         */
        protected DocumentByAcctDateTypeFileOffset getProxyDocument() throws IOException {
            DocumentByAcctDateTypeFileOffset document = null;
            IndexSearchType type = IndexSearchType.find(myDatabase, myMaster ? IndexSearchType.FindsDocumentByMasterGUID : IndexSearchType.FindsDocumentByInstanceGUID);
            if (type != null) {
                List list = myDatabase.searchForDocuments(type, myDocGUID, SEARCH_EXACT_MATCH);
                if (list != null && list.size() > 0)
                    document = (DocumentByAcctDateTypeFileOffset) list.get(list.size() - 1);
            }
            return document;
        }

        /**
         * The reply is fetched at most once per format type; every line is cached, count line
         * first and then section lines, and an empty reply is stored too, so it is not asked for
         * again.
         */
        protected boolean loadPagesAndSections(FormatType type) throws IOException {
            if (!myCachePagesAndSections.containsKey(type)) {
                CommandBuilder builder = new CommandBuilder(myDatabase.getName(), myReportListCommand);
                builder.addParameter("GUID", myDocGUID);
                // D carries the format type's value, so each format has its own page and section
                // list on the server side as well.
                builder.addParameter("D", type.getValue());
                LineInputIterator iter = invokeQueryCommand(builder.getCommand());
                List list = new ArrayList();
                while (iter.hasNextLine())
                    list.add(iter.nextLine());
                myCachePagesAndSections.put(type, list);
            }
            return myCachePagesAndSections.containsKey(type);
        }

        /**
         * e.g. "M=55&DB=db&GUID=g&Page=2&D=..&http=0&Rez=0&O=..&N=1"; invokeCommand retries once
         * after reconnecting, and the whole payload is returned as one array.
         */
        protected byte[] performRender(FormatType type, int resolution, int pageNumber, int numPages, Rotation rotation) throws IOException {
            CommandBuilder builder = new CommandBuilder(myDatabase.getName(), myRenderCommand);
            builder.addParameter("GUID", myDocGUID);
            builder.addParameter("Page", pageNumber);
            builder.addParameter("D", type.getValue());
            builder.addParameter("http", 0);
            builder.addParameter("Rez", resolution);
            builder.addParameter("O", rotation.getValue());
            builder.addParameter("N", numPages);
            Response response = invokeCommand(builder.getCommand());
            return response.getLargeBytes();
        }

        /**
         * Same command as performRender, but the payload goes to the stream via
         * invokeCommandToStream, which retries only when no reply had arrived; callback is null
         * when this is reached from the six-argument overload.
         */
        protected void performRenderToStream(OutputStream stream, FormatType type, int resolution, int pageNumber, int numPages, Rotation rotation, SizeCallback callback) throws IOException {
            CommandBuilder builder = new CommandBuilder(myDatabase.getName(), myRenderCommand);
            builder.addParameter("GUID", myDocGUID);
            builder.addParameter("Page", pageNumber);
            builder.addParameter("D", type.getValue());
            builder.addParameter("http", 0);
            builder.addParameter("Rez", resolution);
            builder.addParameter("O", rotation.getValue());
            builder.addParameter("N", numPages);
            invokeCommandToStream(stream, builder.getCommand(), callback);
        }
    }

    /**
     * Known by account, date, type, file and offset; myGUID, when a search row supplied one, is
     * treated as the master GUID by getAvailableFormatTypes and getDocumentGUID.
     */
    protected class DocumentByAcctDateTypeFileOffset extends Document {
        protected ClientBase.Database myDatabase;
        protected String myMatch;
        protected String myAcctID;
        protected String myDate;
        protected String myType;
        protected String myFile;
        protected String myOffset;
        protected String myGUID;
        /**
         * Null until the first getAvailableFormatTypes call fills it.
         */
        protected Set myFormatTypesCache;

        public DocumentByAcctDateTypeFileOffset(ClientBase.Database database, String match, String acctId, String date, String type, String file, String offset, String guid) {
            myDatabase = database;
            myMatch = match;
            myAcctID = acctId;
            myDate = date;
            myType = type;
            myFile = file;
            myOffset = offset;
            myGUID = guid;
        }

        public String getAccountNumber() {
            return myAcctID;
        }

        public String getFileName() {
            return myFile;
        }

        public Set getAvailableFormatTypes() throws IOException {
            // With a GUID the server's render-mode list is asked for through a temporary
            // master-GUID document; without one the set is chosen from the type string.
            if (myFormatTypesCache == null) {
                if (myGUID != null) {
                    DocumentByGUID doc = new DocumentByMasterGUID(myDatabase, myGUID);
                    myFormatTypesCache = doc.getAvailableFormatTypes();
                }
                else {
                    myFormatTypesCache = new TreeSet();
                    // The checks run in order: a type starting with HTML, DIGITAL or PRESENT gives
                    // HTML, one starting with XML gives RAW, one containing CPIX anywhere gives
                    // TEXT, and any other type, e.g. "AFP", gives GIF and PDF.
                    if (myType.startsWith("HTML") || myType.startsWith("DIGITAL") || myType.startsWith("PRESENT"))
                        myFormatTypesCache.add(FormatType.HTML);
                    else if (myType.startsWith("XML"))
                        myFormatTypesCache.add(FormatType.RAW);
                    else if (myType.indexOf("CPIX") >= 0)
                        myFormatTypesCache.add(FormatType.TEXT);
                    else {
                        myFormatTypesCache.add(FormatType.GIF);
                        myFormatTypesCache.add(FormatType.PDF);
                    }
                }
            }
            // A fresh copy is handed out, so callers cannot change the cached set.
            return myFormatTypesCache == null ? null : new TreeSet(myFormatTypesCache);
        }

        public String getDate() {
            return myDate;
        }

        /**
         * Only a master GUID is ever known here; asking for the instance GUID, or for any GUID
         * when the row had none, gives null.
         */
        public String getDocumentGUID(boolean master) {
            if (myGUID != null && master)
                return myGUID;
            return null;
        }

        /**
         * Null for documents rebuilt by getDocumentByRenderCommand; account listings pass the
         * account's own match.
         */
        public String getMatch() {
            return myMatch;
        }

        /**
         * Same count-line parsing as the GUID kind, over lines fetched with the account-keyed
         * report command.
         */
        public int getPageCount(FormatType type) throws IOException {
            int num = 0;
            if (loadPagesAndSections(type)) {
                List list = (List) myCachePagesAndSections.get(type);
                num = Integer.parseInt(list.get(0).toString());
            }
            return num;
        }

        /**
         * Produces e.g. "M=84&DB=db&Account=a&Date=d&DT=t&DF=f&DO=o&Page=1&N=3"; a null field is
         * written as an empty value such as "DO=", which getDocumentByRenderCommand refuses, so
         * all five fields need values for the command to be read back.
         */
        public String getRenderCommand(FormatType type) throws IOException {
            int numPages = getPageCount(type);
            CommandBuilder builder = new CommandBuilder(myDatabase.getName(), 84);
            builder.addParameter("Account", myAcctID);
            builder.addParameter("Date", myDate);
            builder.addParameter("DT", myType);
            builder.addParameter("DF", myFile);
            builder.addParameter("DO", myOffset);
            builder.addParameter("Page", 1);
            builder.addParameter("N", numPages);
            return builder.getCommand();
        }

        /**
         * A GUID document is swapped for its proxy before comparing, which costs an index search
         * on every such comparison, and an I/O error in that search is thrown unchecked. Identity is
         * account, date, type, file and offset; match and GUID play no part.
         */
        public int compareTo(Object o) {
            Document doc = (Document) o;
            if (doc instanceof DocumentByGUID) {
                try { doc = ((DocumentByGUID) doc).getProxyDocument(); } catch (IOException e) { throw new UncheckedIOException(e); }
            }
            DocumentByAcctDateTypeFileOffset other = (DocumentByAcctDateTypeFileOffset) doc;
            int result = CompareToHelper.compareTo(myAcctID, other.myAcctID);
            if (result == 0) {
                result = CompareToHelper.compareTo(myDate, other.myDate);
                if (result == 0) {
                    result = CompareToHelper.compareTo(myType, other.myType);
                    if (result == 0) {
                        result = CompareToHelper.compareTo(myFile, other.myFile);
                        if (result == 0)
                            result = CompareToHelper.compareTo(myOffset, other.myOffset);
                    }
                }
            }
            return result;
        }

        /**
         * Starts from 23 and folds in the same five fields, in the same order, that compareTo
         * compares.
         */
        public int hashCode() {
            return HashCodeHelper.hashCode(HashCodeHelper.hashCode(HashCodeHelper.hashCode(HashCodeHelper.hashCode(HashCodeHelper.hashCode(23, myAcctID), myDate), myType), myFile), myOffset);
        }

        protected boolean loadPagesAndSections(FormatType type) throws IOException {
            if (!myCachePagesAndSections.containsKey(type)) {
                // The request carries no format parameter, so every format type sends the same
                // query and caches its own copy of the reply lines.
                CommandBuilder builder = new CommandBuilder(myDatabase.getName(), 83);
                builder.addParameter("Account", myAcctID);
                builder.addParameter("Date", myDate);
                builder.addParameter("DT", myType);
                builder.addParameter("DF", myFile);
                builder.addParameter("DO", myOffset);
                LineInputIterator iter = invokeQueryCommand(builder.getCommand());
                List list = new ArrayList();
                while (iter.hasNextLine())
                    list.add(iter.nextLine());
                myCachePagesAndSections.put(type, list);
            }
            return myCachePagesAndSections.containsKey(type);
        }

        /**
         * Fixed render code 84 plus the five identity fields, then page, format, http=0,
         * resolution, rotation and count; invokeCommand retries once after reconnecting.
         */
        protected byte[] performRender(FormatType type, int resolution, int pageNumber, int numPages, Rotation rotation) throws IOException {
            CommandBuilder builder = new CommandBuilder(myDatabase.getName(), 84);
            builder.addParameter("Account", myAcctID);
            builder.addParameter("Date", myDate);
            builder.addParameter("DT", myType);
            builder.addParameter("DF", myFile);
            builder.addParameter("DO", myOffset);
            builder.addParameter("Page", pageNumber);
            builder.addParameter("D", type.getValue());
            builder.addParameter("http", 0);
            builder.addParameter("Rez", resolution);
            builder.addParameter("O", rotation.getValue());
            builder.addParameter("N", numPages);
            Response response = invokeCommand(builder.getCommand());
            return response.getLargeBytes();
        }

        /**
         * Same command as performRender here, streamed through invokeCommandToStream with the
         * given callback.
         */
        protected void performRenderToStream(OutputStream stream, FormatType type, int resolution, int pageNumber, int numPages, Rotation rotation, SizeCallback callback) throws IOException {
            CommandBuilder builder = new CommandBuilder(myDatabase.getName(), 84);
            builder.addParameter("Account", myAcctID);
            builder.addParameter("Date", myDate);
            builder.addParameter("DT", myType);
            builder.addParameter("DF", myFile);
            builder.addParameter("DO", myOffset);
            builder.addParameter("Page", pageNumber);
            builder.addParameter("D", type.getValue());
            builder.addParameter("http", 0);
            builder.addParameter("Rez", resolution);
            builder.addParameter("O", rotation.getValue());
            builder.addParameter("N", numPages);
            invokeCommandToStream(stream, builder.getCommand(), callback);
        }
    }

    /**
     * Reads text lines from a byte array with one line of lookahead: hasNextLine reads and holds
     * the next line and nextLine hands it out and clears it, so repeated hasNextLine calls never
     * skip a line.
     */
    protected static class LineInputIterator {
        private String myNext;
        private BufferedReader myReader;
        public LineInputIterator(byte[] data) {
            // InputStreamReader is built without a charset, so the reply bytes are decoded with
            // the platform default charset; an empty array yields no lines.
            myReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
        }

        public boolean hasNextLine() throws IOException {
            if (myNext == null && myReader != null)
                myNext = myReader.readLine();
            return myNext != null;
        }

        public String nextLine() throws IOException {
            // Calling nextLine past the end throws NoSuchElementException instead of returning
            // null.
            if (!hasNextLine())
                throw new NoSuchElementException();
            String next = myNext;
            myNext = null;
            return next;
        }
    }

    /**
     * Pairs appear in call order, with M always first and DB second when a database name is given,
     * e.g. new CommandBuilder("db", 81) yields "M=81&DB=db".
     */
    protected static class CommandBuilder {
        protected StringBuffer myCommand = new StringBuffer();

        public CommandBuilder(String database, int command) {
            addParameter("M", command);
            if (database != null)
                addParameter("DB", database);
        }

        public String getCommand() { return myCommand.toString(); }

        public void addParameter(String name, String value) {
            // Only '&' in a value is refused; names are not checked, and '=' in a value passes
            // through.
            if (value != null && value.indexOf('&') >= 0)
                throw new IllegalArgumentException("invalid value for command parameter " + name);
            // The '&' goes only between pairs, never before the first.
            if (myCommand.length() != 0)
                myCommand.append("&");
            myCommand.append(name);
            myCommand.append("=");
            // null is written as an empty value, e.g. addParameter("S", null) appends "S=".
            myCommand.append(value == null ? "" : value);
        }

        public void addParameter(String name, int value) {
            addParameter(name, Integer.toString(value));
        }
    }

    public class ArchiveFile extends ClientBase.ArchiveFile
    {
        protected ArchiveFile(String filename)
        {
            super(filename);
        }

        /**
         * Sends "M=90&DF=" plus the file name; the first reply line is the count, 0 when the reply
         * is empty, and a non-numeric line throws NumberFormatException.
         */
        public int getPageCount() throws IOException
        {
            CommandBuilder builder = new CommandBuilder(null, 90);
            builder.addParameter("DF", myFilename);
            LineInputIterator iter = invokeQueryCommand(builder.getCommand());
            int result = 0;
            if (iter.hasNextLine())
                result = Integer.parseInt(iter.nextLine());
            return result;
        }
    }

    /**
     * One section of a document's report list: its description and page count, parsed from a
     * "desc;pages" line by getSections.
     */
    public static class DocumentSection {
        String myDesc;
        int myNumPages;

        public DocumentSection(String desc, int numPages) {
            myDesc = desc;
            myNumPages = numPages;
        }

        public String getDescription() { return myDesc; }
        public int getPageCount() { return myNumPages; }
    }

    public abstract class Document extends ClientBase.Document
    {
        /**
         * Maps a format type to its report lines: first the page count, then one "desc;pages" line
         * per section; being a TreeMap, its FormatType keys must be mutually comparable.
         */
        protected Map myCachePagesAndSections = new TreeMap();

        public abstract String getFileName() throws IOException;
        public abstract Set getAvailableFormatTypes() throws IOException;
        public abstract String getDocumentGUID(boolean master) throws IOException;
        public String getDocumentInstanceGUID() throws IOException { return getDocumentGUID(false); }
        public String getDocumentMasterGUID() throws IOException { return getDocumentGUID(true); }
        public abstract int getPageCount(FormatType type) throws IOException;

        /**
         * Skips the count line and turns each later line into a section, e.g. ["3", "Intro;1",
         * "Body;2"] gives two sections of 1 and 2 pages; null comes back if loadPagesAndSections
         * returns false.
         */
        public DocumentSection[] getSections(FormatType type) throws IOException
        {
            DocumentSection[] sections = null;
            if (loadPagesAndSections(type)) {
                List list = (List) myCachePagesAndSections.get(type);
                int size = list.size();
                // The list needs at least the count line: an empty one makes size - 1 equal -1 and
                // throws NegativeArraySizeException.
                sections = new DocumentSection[size - 1];
                for (int i = 1; i < size; i++) {
                    StringSplitter splitter = StringSplitter.split(list.get(i).toString(), ";");
                    String desc = splitter.nextPiece();
                    int numPages = Integer.parseInt(splitter.nextPiece());
                    sections[i - 1] = new DocumentSection(desc, numPages);
                }
            }
            return sections;
        }

        public abstract String getRenderCommand(FormatType type) throws IOException;

        /**
         * Each renderAllPages overload first fetches the page count, a server request the first
         * time per format, then checks the format and renders from page 1 for that many pages;
         * without a resolution argument 0 is sent.
         */
        public byte[] renderAllPages(FormatType type) throws IOException {
            int numPages = getPageCount(type);
            checkNoResolution(type);
            // e.g. a 3-page document in a format without multi-page support throws
            // IllegalArgumentException here, before any render request is sent.
            checkPages(type, numPages);
            return performRender(type, 0, 1, numPages, Rotation.NONE);
        }

        public byte[] renderAllPages(FormatType type, Rotation rotation) throws IOException {
            int numPages = getPageCount(type);
            checkNoResolution(type);
            checkPages(type, numPages);
            return performRender(type, 0, 1, numPages, rotation);
        }

        /**
         * Resolution overloads call checkResolution instead of checkNoResolution; the resolution
         * value itself goes to the server unchecked.
         */
        public byte[] renderAllPages(FormatType type, int resolution) throws IOException {
            int numPages = getPageCount(type);
            checkResolution(type);
            checkPages(type, numPages);
            return performRender(type, resolution, 1, numPages, Rotation.NONE);
        }

        public byte[] renderAllPages(FormatType type, int resolution, Rotation rotation) throws IOException {
            int numPages = getPageCount(type);
            checkResolution(type);
            checkPages(type, numPages);
            return performRender(type, resolution, 1, numPages, rotation);
        }

        /**
         * Stream overloads call the six-argument performRenderToStream, which passes a null size
         * callback.
         */
        public void renderAllPagesToStream(OutputStream stream, FormatType type) throws IOException {
            int numPages = getPageCount(type);
            checkNoResolution(type);
            checkPages(type, numPages);
            performRenderToStream(stream, type, 0, 1, numPages, Rotation.NONE);
        }

        public void renderAllPagesToStream(OutputStream stream, FormatType type, Rotation rotation) throws IOException {
            int numPages = getPageCount(type);
            checkNoResolution(type);
            checkPages(type, numPages);
            performRenderToStream(stream, type, 0, 1, numPages, rotation);
        }

        public void renderAllPagesToStream(OutputStream stream, FormatType type, int resolution) throws IOException {
            int numPages = getPageCount(type);
            checkResolution(type);
            checkPages(type, numPages);
            performRenderToStream(stream, type, resolution, 1, numPages, Rotation.NONE);
        }

        public void renderAllPagesToStream(OutputStream stream, FormatType type, int resolution, Rotation rotation) throws IOException {
            int numPages = getPageCount(type);
            checkResolution(type);
            checkPages(type, numPages);
            performRenderToStream(stream, type, resolution, 1, numPages, rotation);
        }

        /**
         * Single-page forms check with a count of 1, which checkPages always accepts; pageNumber
         * is not range-checked here.
         */
        public byte[] renderPage(FormatType type, int pageNumber) throws IOException {
            checkNoResolution(type);
            checkPages(type, 1);
            return performRender(type, 0, pageNumber, 1, Rotation.NONE);
        }

        public byte[] renderPage(FormatType type, int pageNumber, Rotation rotation) throws IOException {
            checkNoResolution(type);
            checkPages(type, 1);
            return performRender(type, 0, pageNumber, 1, rotation);
        }

        public byte[] renderPage(FormatType type, int resolution, int pageNumber) throws IOException {
            checkResolution(type);
            checkPages(type, 1);
            return performRender(type, resolution, pageNumber, 1, Rotation.NONE);
        }

        public byte[] renderPage(FormatType type, int resolution, int pageNumber, Rotation rotation) throws IOException {
            checkResolution(type);
            checkPages(type, 1);
            return performRender(type, resolution, pageNumber, 1, rotation);
        }

        /**
         * Same checks as renderPage, with the page written to the stream instead of returned.
         */
        public void renderPageToStream(OutputStream stream, FormatType type, int pageNumber) throws IOException {
            checkNoResolution(type);
            checkPages(type, 1);
            performRenderToStream(stream, type, 0, pageNumber, 1, Rotation.NONE);
        }

        public void renderPageToStream(OutputStream stream, FormatType type, int pageNumber, Rotation rotation) throws IOException {
            checkNoResolution(type);
            checkPages(type, 1);
            performRenderToStream(stream, type, 0, pageNumber, 1, rotation);
        }

        public void renderPageToStream(OutputStream stream, FormatType type, int resolution, int pageNumber) throws IOException {
            checkResolution(type);
            checkPages(type, 1);
            performRenderToStream(stream, type, resolution, pageNumber, 1, Rotation.NONE);
        }

        public void renderPageToStream(OutputStream stream, FormatType type, int resolution, int pageNumber, Rotation rotation) throws IOException {
            checkResolution(type);
            checkPages(type, 1);
            performRenderToStream(stream, type, resolution, pageNumber, 1, rotation);
        }

        /**
         * pageNumber and numPages go to the server unchecked, except that a count other than 1
         * needs multi-page support.
         */
        public byte[] renderPages(FormatType type, int pageNumber, int numPages) throws IOException {
            checkNoResolution(type);
            checkPages(type, numPages);
            return performRender(type, 0, pageNumber, numPages, Rotation.NONE);
        }

        public byte[] renderPages(FormatType type, int pageNumber, int numPages, Rotation rotation) throws IOException {
            checkNoResolution(type);
            checkPages(type, numPages);
            return performRender(type, 0, pageNumber, numPages, rotation);
        }

        public byte[] renderPages(FormatType type, int resolution, int pageNumber, int numPages) throws IOException {
            checkResolution(type);
            checkPages(type, numPages);
            return performRender(type, resolution, pageNumber, numPages, Rotation.NONE);
        }

        public byte[] renderPages(FormatType type, int resolution, int pageNumber, int numPages, Rotation rotation) throws IOException {
            checkResolution(type);
            checkPages(type, numPages);
            return performRender(type, resolution, pageNumber, numPages, rotation);
        }

        /**
         * Same checks as renderPages; the result is streamed instead of returned.
         */
        public void renderPagesToStream(OutputStream stream, FormatType type, int pageNumber, int numPages) throws IOException {
            checkNoResolution(type);
            checkPages(type, numPages);
            performRenderToStream(stream, type, 0, pageNumber, numPages, Rotation.NONE);
        }

        public void renderPagesToStream(OutputStream stream, FormatType type, int pageNumber, int numPages, Rotation rotation) throws IOException {
            checkNoResolution(type);
            checkPages(type, numPages);
            performRenderToStream(stream, type, 0, pageNumber, numPages, rotation);
        }

        public void renderPagesToStream(OutputStream stream, FormatType type, int resolution, int pageNumber, int numPages) throws IOException {
            checkResolution(type);
            checkPages(type, numPages);
            performRenderToStream(stream, type, resolution, pageNumber, numPages, Rotation.NONE);
        }

        public void renderPagesToStream(OutputStream stream, FormatType type, int resolution, int pageNumber, int numPages, Rotation rotation) throws IOException {
            checkResolution(type);
            checkPages(type, numPages);
            performRenderToStream(stream, type, resolution, pageNumber, numPages, rotation);
        }

        /**
         * Throws only when supportsResolution and requiresProhibitsResolution are both true, so
         * the same flag means "needs a resolution" here and "forbids one" in checkResolution,
         * depending on supportsResolution.
         */
        protected void checkNoResolution(FormatType type) {
            if (type.supportsResolution() && type.requiresProhibitsResolution())
                throw new IllegalArgumentException("Format type " + type.getName() + " cannot render without resolution");
        }

        /**
         * Any count other than 1, including 0, needs supportsMultiplePages; e.g. a count line of
         * "0" on a single-page format throws.
         */
        protected void checkPages(FormatType type, int numPages) {
            if (numPages != 1 && !type.supportsMultiplePages())
                throw new IllegalArgumentException("Format type " + type.getName() + " cannot render multiple pages");
        }

        /**
         * Throws only when the format lacks resolution support and the flag is set; other formats
         * accept a resolution.
         */
        protected void checkResolution(FormatType type) {
            if (!type.supportsResolution() && type.requiresProhibitsResolution())
                throw new IllegalArgumentException("Format type " + type.getName() + " cannot render with resolution");
        }

        protected abstract boolean loadPagesAndSections(FormatType type) throws IOException;
        protected abstract byte[] performRender(FormatType type, int resolution, int pageNumber, int numPages, Rotation rotation) throws IOException;

        /**
         * Passes a null callback on to the seven-argument form that each concrete document
         * implements.
         */
        protected void performRenderToStream(OutputStream stream, FormatType type, int resolution, int pageNumber, int numPages, Rotation rotation) throws IOException {
            performRenderToStream(stream, type, resolution, pageNumber, numPages, rotation, null);
        }

        protected abstract void performRenderToStream(OutputStream stream, FormatType type, int resolution, int pageNumber, int numPages, Rotation rotation, SizeCallback callback) throws IOException;
    }

    public class Account extends ClientBase.Account
    {
        /**
         * Set by the account searches from the cust.name and cust.address columns; the
         * constructors leave both null.
         */
        protected String myName;
        protected String myAddress;

        public Account(Database database, String acctId) {
            super(database, acctId);
        }

        public Account(Database database, String acctId, String match) {
            super(database, acctId, match);
        }

        public String getName() { return myName; }
        public String getAddress() { return myAddress; }

        protected void setName(String name) { myName = name; }
        protected void setAddress(String address) { myAddress = address; }

        public List getDocuments(int searchFlags) throws IOException
        {
            // When super.getDocuments returns null, the list is built here from command 82 for
            // this account.
            List documents = super.getDocuments(searchFlags);
            if (documents == null) {
                documents = new ArrayList();
                CommandBuilder builder = new CommandBuilder(myDatabase.getName(), 82);
                builder.addParameter("Account", myAcctID);
                // The variable named ordered is true when SEARCH_RESULTS_ANY_ORDER is set, and
                // then rows stay in server order; otherwise they are sorted through a TreeMap
                // keyed by buildDocumentKey.
                boolean ordered = ((searchFlags & SEARCH_RESULTS_ANY_ORDER) != 0);
                LineInputIterator iter = invokeQueryCommand(builder.getCommand());
                Map map = ordered ? null : new TreeMap();
                // i goes up only for rows put into the map, giving each such row its own counter
                // value inside its key.
                int i = 0;
                while (iter.hasNextLine()) {
                    // Rows are "date;type;file;offset"; account and match come from this Account,
                    // and no GUID is known, so these documents choose their format types from the
                    // type string.
                    StringSplitter splitter = StringSplitter.split(iter.nextLine(), ";");
                    String date = splitter.nextPiece();
                    String type = splitter.nextPiece();
                    String file = splitter.nextPiece();
                    String offset = splitter.nextPiece();
                    DocumentByAcctDateTypeFileOffset document = new DocumentByAcctDateTypeFileOffset(myDatabase, myMatch, myAcctID, date, type, file, offset, null);
                    if (ordered)
                        documents.add(document);
                    else
                        map.put(buildDocumentKey(file, offset, myMatch, i++), document);
                }
                if (!ordered)
                    documents.addAll(map.values());
            }
            return documents;
        }
    }

    public class Database extends ClientBase.Database
    {
        protected Database(String name, String title) {
            super(name, title);
        }

        public Set getIndexSearches() throws IOException
        {
            // A null from getValid makes this database send command 81 and cache the new set under
            // the prefix plus its name.
            Set result = (Set) myCache.getValid(CacheIndexSearches + myName);
            if (result == null) {
                CommandBuilder builder = new CommandBuilder(getName(), 81);
                LineInputIterator iter = invokeQueryCommand(builder.getCommand());
                result = new TreeSet();
                while (iter.hasNextLine()) {
                    // Rows are "index;flags;desc", and the index piece must parse as an int or
                    // NumberFormatException is thrown.
                    StringSplitter splitter = StringSplitter.split(iter.nextLine(), ";");
                    String index = splitter.nextPiece();
                    String flags = splitter.nextPiece();
                    String desc = splitter.nextPiece();
                    IndexSearchType type = new IndexSearchType(Integer.parseInt(index), flags, desc);
                    // Each parsed type passes through allowIndexOverrides with host, port and
                    // database name, and whatever object it returns is the one stored.
                    type = allowIndexOverrides(myHost, myPort, myName, type);
                    result.add(type);
                }
                myCache.put(CacheIndexSearches + myName, result);
            }
            // Unlike getDatabases, the cached set itself is returned, not a copy, so a caller's
            // changes reach the cache.
            return result;
        }

        protected Set searchForAccountRangeInternal(IndexSearchType index, String firstMatch, String lastMatch, int searchFlags) throws IOException
        {
            // search-order override flags are not supported
            if ((searchFlags & (SEARCH_IGNORE_REVERSE | SEARCH_FORCE_REVERSE)) != 0)
                throw new IllegalArgumentException("RenderClient does not support override of search ordering");
            // With the exact flag, only rows whose account id equals firstMatch, the start of the
            // range, are kept.
            boolean exact = ((searchFlags & SEARCH_EXACT_MATCH) != 0);
            if (myLogger.isLoggable(Level.FINEST))
                myLogger.log(Level.FINEST, "searchRange", new Object[] {firstMatch, lastMatch});
            CommandBuilder builder = new CommandBuilder(getName(), 80);
            builder.addParameter("Index", index.getIndex());
            // null bounds are sent as empty values; the range form adds RNG=1, which the
            // single-search form omits.
            builder.addParameter("Start", firstMatch == null ? "" : firstMatch);
            builder.addParameter("S", lastMatch == null ? "" : lastMatch);
            builder.addParameter("RNG", 1);
            // The value holds ';' but no '&', so addParameter accepts it; these two columns come
            // back as the seventh and eighth row pieces.
            builder.addParameter("Columns", "cust.name;cust.address");
            String command = builder.getCommand();
            myLogger.log(Level.FINER, "command", command);
            LineInputIterator iter = invokeQueryCommand(command);
            Set set = new TreeSet();
            while (iter.hasNextLine()) {
                String line = iter.nextLine();
                myLogger.log(Level.FINER, "line", line);
                // Pieces are account id, match, four ignored pieces, then name and address.
                StringSplitter splitter = StringSplitter.split(line, ";");
                String acctId = splitter.nextPiece();
                String match = splitter.nextPiece();
                splitter.nextPiece();
                splitter.nextPiece();
                splitter.nextPiece();
                splitter.nextPiece();
                String name = splitter.nextPiece();
                String address = splitter.nextPiece();
                myLogger.log(Level.FINEST, "got match", acctId);
                if (exact && !acctId.equals(firstMatch))
                    continue;
                // Accounts go into a TreeSet, so rows that the Account ordering counts as equal
                // collapse into one entry.
                Account account = new Account(this, acctId, match);
                account.setName(name);
                account.setAddress(address);
                set.add(account);
            }
            return set;
        }

        protected Set searchForAccountsInternal(IndexSearchType index, String searchString, String firstMatch, int searchFlags) throws IOException
        {
            if ((searchFlags & (SEARCH_IGNORE_REVERSE | SEARCH_FORCE_REVERSE)) != 0)
                throw new IllegalArgumentException("RenderClient does not support override of search ordering");
            // In this single-value form, exact compares account ids with searchString, not with
            // firstMatch.
            boolean exact = ((searchFlags & SEARCH_EXACT_MATCH) != 0);
            if (myLogger.isLoggable(Level.FINEST))
                myLogger.log(Level.FINEST, "search", new Object[] {searchString, firstMatch});
            CommandBuilder builder = new CommandBuilder(getName(), 80);
            builder.addParameter("Index", index.getIndex());
            // S carries the search string and Start the resume point; neither is range-bounded,
            // since RNG is not sent.
            builder.addParameter("S", searchString == null ? "" : searchString);
            builder.addParameter("Start", firstMatch == null ? "" : firstMatch);
            builder.addParameter("Columns", "cust.name;cust.address");
            String command = builder.getCommand();
            myLogger.log(Level.FINER, "command", command);
            LineInputIterator iter = invokeQueryCommand(command);
            Set set = new TreeSet();
            while (iter.hasNextLine()) {
                String line = iter.nextLine();
                myLogger.log(Level.FINER, "line", line);
                StringSplitter splitter = StringSplitter.split(line, ";");
                String acctId = splitter.nextPiece();
                String match = splitter.nextPiece();
                splitter.nextPiece();
                splitter.nextPiece();
                splitter.nextPiece();
                splitter.nextPiece();
                String name = splitter.nextPiece();
                String address = splitter.nextPiece();
                myLogger.log(Level.FINEST, "got match", acctId);
                if (exact && !acctId.equals(searchString))
                    continue;
                Account account = new Account(this, acctId, match);
                account.setName(name);
                account.setAddress(address);
                set.add(account);
            }
            return set;
        }

        /**
         * Reads back a string made by a getRenderCommand: only M, GUID and the five identity keys
         * are used, while Page, N and DB are ignored and the document is tied to this database.
         */
        public Document getDocumentByRenderCommand(String renderCommand)
        {
            Map map = new TreeMap();
            if (renderCommand != null && renderCommand.length() != 0) {
                // Limit 0 drops trailing empty strings, so a trailing '&' is tolerated, while a
                // leading '&' yields an empty first piece that fails the pair check.
                String[] params = myCommandSeparatorPattern.split(renderCommand, 0);
                for (int i = 0; i < params.length; i++) {
                    String[] pair = myNameValueSeparatorPattern.split(params[i]);
                    // An empty value such as "DO=" also splits to a single piece, because trailing
                    // empty strings are dropped, so it is refused here.
                    if (pair.length != 2)
                        throw new IllegalArgumentException("invalid render command value: " + params[i]);
                    // If a name appears twice, the later value replaces the earlier.
                    map.put(pair[0], pair[1]);
                }
                Document doc = null;
                // A missing M passes null to parseInt, which throws NumberFormatException.
                int command = Integer.parseInt((String) map.get("M"));
                switch (command) {
                    // Only the render codes map back: 55 and 95 are the codes the master and
                    // instance GUID classes render with, and 84 the account-keyed one.
                    case 55:
                        doc = new DocumentByMasterGUID(this, (String) map.get("GUID"));
                        break;
                    case 95:
                        doc = new DocumentByInstanceGUID(this, (String) map.get("GUID"));
                        break;
                    case 84:
                        // Match and GUID are not in the command, so the rebuilt document has null
                        // for both and takes its format types from its type string.
                        doc = new DocumentByAcctDateTypeFileOffset(this, null, (String) map.get("Account"), (String) map.get("Date"), (String) map.get("DT"), (String) map.get("DF"), (String) map.get("DO"), null);
                        break;
                    default:
                        throw new IllegalArgumentException("unexpected render command mode: " + command);
                }
                return doc;
            }
            // Reached for a null or empty string.
            throw new IllegalArgumentException("null or empty render command");
        }

        /**
         * Picks the master or instance GUID index search, calls the two-argument
         * searchForDocuments and returns its last hit; null when no such index search exists or
         * nothing is found.
         */
        public Document getDocumentByGUID(String documentGUID, boolean master) throws IOException
        {
            Document doc = null;
            IndexSearchType type = IndexSearchType.find(this, master ? IndexSearchType.FindsDocumentByMasterGUID : IndexSearchType.FindsDocumentByInstanceGUID);
            if (type != null) {
                List list = searchForDocuments(type, documentGUID);
                if (list != null && list.size() > 0)
                    doc = (Document) list.get(list.size() - 1);
            }
            return doc;
        }

        /**
         * Rows are "match;account;date;type;file;offset;guid". Flag bits 0x18 are refused. Exact
         * mode compares match with firstMatch. Bit 2 keeps server order; otherwise rows are sorted
         * by the document key, and equal keys keep the later row.
         */
        protected List searchForDocumentRangeInternal(String acctId, IndexSearchType index, String firstMatch, String lastMatch, int searchFlags) throws IOException
        {
            if ((searchFlags & (SEARCH_IGNORE_REVERSE | SEARCH_FORCE_REVERSE)) != 0)
                throw new IllegalArgumentException("RenderClient does not support override of search ordering");
            CommandBuilder builder = new CommandBuilder(getName(), 80);
            builder.addParameter("Index", index.getIndex());
            builder.addParameter("Start", firstMatch == null ? "" : firstMatch);
            builder.addParameter("S", lastMatch == null ? "" : lastMatch);
            builder.addParameter("RNG", 1);
            // A null account is sent as an empty value, e.g. "Account=".
            builder.addParameter("Account", acctId == null ? "" : acctId);
            // Asking for doc.guid is what adds the seventh row piece read below as guid.
            builder.addParameter("Columns", "doc.guid");
            LineInputIterator iter = invokeQueryCommand(builder.getCommand());
            boolean exact = ((searchFlags & SEARCH_EXACT_MATCH) != 0);
            boolean ordered = ((searchFlags & SEARCH_RESULTS_ANY_ORDER) != 0);
            if (myLogger.isLoggable(Level.FINEST))
                myLogger.log(Level.FINEST, "search", new Object[] {firstMatch, lastMatch, acctId});
            // Exactly one of list and map is created, chosen by the variable named ordered.
            List list = ordered ? new ArrayList() : null;
            Map map = ordered ? null : new TreeMap();
            int i = 0;
            while (iter.hasNextLine()) {
                StringSplitter splitter = StringSplitter.split(iter.nextLine(), ";");
                String match = splitter.nextPiece();
                String accountId = splitter.nextPiece();
                String date = splitter.nextPiece();
                String type = splitter.nextPiece();
                String file = splitter.nextPiece();
                String offset = splitter.nextPiece();
                String guid = splitter.nextPiece();
                myLogger.log(Level.FINEST, "got match", match);
                if (exact && !match.equals(firstMatch))
                    continue;
		// Each document carries the row's own account id, not the acctId argument, so rows from
		// other accounts keep their own.
		DocumentByAcctDateTypeFileOffset document = new DocumentByAcctDateTypeFileOffset(this, match, accountId, date, type, file, offset, guid);
                if (ordered)
                    list.add(document);
                else
                    map.put(buildDocumentKey(file, offset, match, i++), document);
            }
            // TreeMap values come out in ascending key order, which becomes the list order.
            if (!ordered)
                list = new ArrayList(map.values());
            return list;
        }

        /**
         * Same row handling as the range form, but the command sends S and Start without RNG, and
         * exact compares match with searchString.
         */
        protected List searchForDocumentsInternal(String acctId, IndexSearchType index, String searchString, String firstMatch, int searchFlags) throws IOException
        {
            if ((searchFlags & (SEARCH_IGNORE_REVERSE | SEARCH_FORCE_REVERSE)) != 0)
                throw new IllegalArgumentException("RenderClient does not support override of search ordering");
            CommandBuilder builder = new CommandBuilder(getName(), 80);
            builder.addParameter("Index", index.getIndex());
            builder.addParameter("S", searchString == null ? "" : searchString);
            builder.addParameter("Start", firstMatch == null ? "" : firstMatch);
            builder.addParameter("Account", acctId == null ? "" : acctId);
            builder.addParameter("Columns", "doc.guid");
            LineInputIterator iter = invokeQueryCommand(builder.getCommand());
            boolean exact = ((searchFlags & SEARCH_EXACT_MATCH) != 0);
            boolean ordered = ((searchFlags & SEARCH_RESULTS_ANY_ORDER) != 0);
            if (myLogger.isLoggable(Level.FINEST))
                myLogger.log(Level.FINEST, "search", new Object[] {searchString, firstMatch, acctId});
            List list = ordered ? new ArrayList() : null;
            Map map = ordered ? null : new TreeMap();
            int i = 0;
            while (iter.hasNextLine()) {
                StringSplitter splitter = StringSplitter.split(iter.nextLine(), ";");
                String match = splitter.nextPiece();
                String accountId = splitter.nextPiece();
                String date = splitter.nextPiece();
                String type = splitter.nextPiece();
                String file = splitter.nextPiece();
                String offset = splitter.nextPiece();
                String guid = splitter.nextPiece();
                myLogger.log(Level.FINEST, "got match", match);
                // Skips rows whose match differs from the search string when an exact match was
                // asked for.
                if (exact && !match.equals(searchString))
                    continue;
		DocumentByAcctDateTypeFileOffset document = new DocumentByAcctDateTypeFileOffset(this, match, accountId, date, type, file, offset, guid);
                if (ordered)
                    list.add(document);
                else
                    map.put(buildDocumentKey(file, offset, match, i++), document);
            }
            if (!ordered)
                list = new ArrayList(map.values());
            return list;
        }
    }
}
