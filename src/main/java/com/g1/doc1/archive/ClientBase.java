/*
 * Client side of a request/reply protocol with an archive server: it owns one connection's input
 * and output streams, frames requests with Message and parses replies with Response, little-endian
 * by default. Search results arrive in batches through the abstract Database range queries.
 * DocumentSearchIterator and AccountSearchIterator re-query from the furthest key seen so far,
 * filter each batch against lowercased bounds with addMatches, and drop repeats with a seen set,
 * while AccountDocumentIterator chains the documents of each account. Index search types can be
 * swapped for entries from an override resource, loaded once into a static map shared by every
 * client and looked up by host, port, database and index. Requests and replies share one stream
 * pair, so each sendReceive must finish reading its Response before the next request is sent.
 */
package com.g1.doc1.archive;

import com.g1.doc1.ResourceHelper;
import com.g1.doc1.io.Endian;
import com.g1.doc1.io.EndianReader;
import com.g1.doc1.io.EndianWriter;
import com.g1.doc1.util.CompareToHelper;
import com.g1.doc1.util.EqualsHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply the database list and the file search; this class holds the connection state
 * (host, port, streams and endian reader and writer), which connect, reconnect and close replace
 * together, plus the name of the current database.
 */
public abstract class ClientBase {
    /**
     * Told the byte count of a body field before Response starts streaming that field out.
     */
    public static interface SizeCallback {
        void setSize(int size);
    }
    
    /**
     * Iteration over results that may need server round trips, so hasNext and peekNext can issue
     * requests and throw IOException; setTimeout bounds how long one hasNext call keeps fetching.
     */
    public static interface ComparableIterator {
        boolean hasNext() throws IOException;
        Comparable next() throws IOException;
        Comparable peekNext() throws IOException;
        void setTimeout(long timeoutInMillis);
    }
    
    /**
     * Iterator whose elements expose the string compared against the search bounds, together with
     * the search type that produced them.
     */
    public static interface MatchIterator {
        boolean hasNext() throws IOException;
        Match nextMatch() throws IOException;
        IndexSearchType getIndexSearchType();
    }
    
    /**
     * The key text a result was found under; the search iterators lowercase it and compare it to
     * the bounds, so results used there need a non-null value.
     */
    public static interface Match {
        String getMatch();
    }
    
    /**
     * Equality is defined as compareTo returning zero, so subclasses fix ordering and identity in
     * one place; the search iterators also rely on compareTo through their TreeSet of seen
     * results.
     */
    static public abstract class Document implements Match,Comparable {
        public boolean equals(Object o1) {
            boolean result = false;
            if (o1 instanceof Document) {
                result = this.compareTo(o1) == 0;
            }
            return result;
        }
        
        abstract public String getAccountNumber()
            throws IOException;
        
        abstract public String getDate()
            throws IOException;
        
        /**
         * Defaults to null; a document passed through addMatches or firstMatches would fail on
         * toLowerCase unless a subclass returns its key.
         */
        public String getMatch() {
            return null;
        }
    }
    
    /**
     * Groups the search entry points for one named database: the public methods validate the
     * search type with checkAccountSearch or checkDocumentSearch, then delegate to the protected
     * Internal methods a subclass implements.
     */
    static public abstract class Database implements Comparable {
        public String getDescription() {
            return myDesc;
        }
        
        public String getName() {
            return myName;
        }
        
        abstract public Set getIndexSearches()
            throws IOException;
        
        public IndexSearchType getIndexSearch(int index)
            throws IOException {
            return IndexSearchType.findByIndex(this, index);
        }
        
        /**
         * Single-key form: the same string is passed as both begin and end, so the range collapses
         * to that one key.
         */
        public Set searchForAccounts(IndexSearchType searchType, String searchString, int options)
            throws IOException {
            return searchForAccounts(searchType, searchString, searchString, options);
        }
        
        public Set searchForAccounts(IndexSearchType searchType, String beginString, String endString, int options)
            throws IOException {
            checkAccountSearch(searchType);
            return searchForAccountsInternal(searchType, beginString, endString, options);
        }
        
        /**
         * Range form; AccountSearchIterator calls the Internal variant directly, after its factory
         * method has checked the type once.
         */
        public Set searchForAccountRange(IndexSearchType searchType, String searchFrom, String searchTo, int flags)
            throws IOException {
            checkAccountSearch(searchType);
            return searchForAccountRangeInternal(searchType, searchFrom, searchTo, flags);
        }
        
        abstract protected Set searchForAccountRangeInternal(IndexSearchType searchType, String searchFrom, String searchTo, int flags)
            throws IOException;
        
        public List searchForDocumentRange(String accountNumber, IndexSearchType searchType, String searchFrom, String searchTo, int flags)
            throws IOException {
            checkDocumentSearch(searchType, accountNumber);
            return searchForDocumentRangeInternal(accountNumber, searchType, searchFrom, searchTo, flags);
        }
        
        /**
         * Passes a null account, so only search types that do not require an account get past
         * validation.
         */
        public List searchForDocumentRange(IndexSearchType searchType, String searchFrom, String searchTo, int flags)
            throws IOException {
            return searchForDocumentRange(null, searchType, searchFrom, searchTo, flags);
        }
        
        abstract protected List searchForDocumentRangeInternal(String accountNumber, IndexSearchType searchType, String searchFrom, String searchTo, int flags)
            throws IOException;
        
        /**
         * Single-key document search with no account and options 0.
         */
        public List searchForDocuments(IndexSearchType searchType, String searchString)
            throws IOException {
            return searchForDocuments(null, searchType, searchString, searchString, 0);
        }
        
        public List searchForDocuments(IndexSearchType searchType, String searchString, int options)
            throws IOException {
            return searchForDocuments(null, searchType, searchString, searchString, options);
        }
        
        public List searchForDocuments(IndexSearchType searchType, String beginString, String endString, int options)
            throws IOException {
            return searchForDocuments(null, searchType, beginString, endString, options);
        }
        
        public List searchForDocuments(String accountNumber, IndexSearchType searchType, String searchString, int options)
            throws IOException {
            return searchForDocuments(accountNumber, searchType, searchString, searchString, options);
        }
        
        /**
         * Every document search overload ends here, so validation runs once whichever overload is
         * called.
         */
        public List searchForDocuments(String accountNumber, IndexSearchType searchType, String beginString, String endString, int options)
            throws IOException {
            checkDocumentSearch(searchType, accountNumber);
            return searchForDocumentsInternal(accountNumber, searchType, beginString, endString, options);
        }
        
        abstract protected Set searchForAccountsInternal(IndexSearchType searchType, String beginString, String endString, int options)
            throws IOException;
        
        abstract protected List searchForDocumentsInternal(String accountNumber, IndexSearchType searchType, String beginString, String endString, int options)
            throws IOException;
        
        /**
         * Orders by name, then by description; both fields must be non-null or String.compareTo
         * throws, and the cast fails for anything that is not a Database.
         */
        public int compareTo(Object o1) {
            Database database = (Database) o1;
            
            int result = myName.compareTo(database.myName);
            if (result == 0) {
                result = myDesc.compareTo(database.myDesc);
            }
            return result;
        }
        
        /**
         * Throws IllegalArgumentException before any server request when the type is missing or
         * cannot return accounts.
         */
        protected void checkAccountSearch(IndexSearchType searchType) {
            if (searchType == null) {
                throw new IllegalArgumentException("search type must be specified");
            }
            if (!searchType.findsAccount()) {
                throw new IllegalArgumentException("search type does not find accounts: " + searchType.getDescription());
            }
        }
        
        /**
         * An account number must be given exactly when the type requires one: a type that requires
         * an account but gets null, as the no-account overloads pass, is rejected, and so is an
         * account given to a type that does not take one.
         */
        protected void checkDocumentSearch(IndexSearchType searchType, String accountNumber) {
            if (searchType == null) {
                throw new IllegalArgumentException("search type must be specified");
            }
            if (!searchType.findsDocument()) {
                throw new IllegalArgumentException("search type does not find documents: " + searchType.getDescription());
            }
            if (searchType.requiresAccount() && accountNumber == null) {
                throw new IllegalArgumentException("search type requires account: " + searchType.getDescription());
            }
            if (!searchType.requiresAccount() && accountNumber != null) {
                throw new IllegalArgumentException("search type does not require account: " + searchType.getDescription());
            }
        }
        
        /**
         * Yields the documents of each account from the given iterator, in that order.
         */
        public AccountDocumentIterator getAccountDocumentIterator(AccountIterator accountIterator) {
            return new AccountDocumentIterator(accountIterator);
        }
        
        /**
         * Validates here because the iterator calls searchForAccountRangeInternal directly and
         * never rechecks; this overload passes flags 0.
         */
        public AccountSearchIterator getAccountSearchIterator(IndexSearchType searchType, String from, String to) {
            checkAccountSearch(searchType);
            return new AccountSearchIterator(this, searchType, from, to, 0);
        }
        
        public AccountSearchIterator getAccountSearchIterator(IndexSearchType searchType, String from, String to, int flags) {
            checkAccountSearch(searchType);
            return new AccountSearchIterator(this, searchType, from, to, flags);
        }
        
        /**
         * Same validation as searchForDocuments, done up front because DocumentSearchIterator
         * queries the Internal method directly.
         */
        public DocumentSearchIterator getDocumentSearchIterator(String accountNumber, IndexSearchType searchType, String from, String to) {
            checkDocumentSearch(searchType, accountNumber);
            return new DocumentSearchIterator(this, accountNumber, searchType, from, to, 0);
        }
        
        public DocumentSearchIterator getDocumentSearchIterator(String accountNumber, IndexSearchType searchType, String from, String to, int flags) {
            checkDocumentSearch(searchType, accountNumber);
            return new DocumentSearchIterator(this, accountNumber, searchType, from, to, flags);
        }
        
        /**
         * getDatabase compares the lowercased name, so lookups ignore its case; compareTo needs
         * both name and description non-null.
         */
        protected Database(String name, String desc) {
            myName = name;
            myDesc = desc;
        }
        
        protected String myName;
        protected String myDesc;
    }
    
    /**
     * Identity and ordering rest only on the account ID, so two accounts with the same ID but
     * different match strings are equal, and the iterators' seen set keeps only the first.
     */
    static public abstract class Account implements Comparable,Match {
        public Account(Database database, String acctID) {
            myDatabase = database;
            myMatch = null;
            myAcctID = acctID;
        }
        
        /**
         * match is the key text the account was found under; the two-argument constructor leaves
         * it null.
         */
        public Account(Database database, String match, String acctID) {
            myDatabase = database;
            myMatch = match;
            myAcctID = acctID;
        }
        
        public String getAccountNumber() {
            return myAcctID;
        }
        
        public List getDocuments()
            throws IOException {
            return getDocuments(0);
        }
        
        /**
         * Takes the first search type, in the set's iteration order, that finds documents and
         * requires an account, then drains a document iterator for this account. Returns null
         * rather than an empty list when the database has no such type.
         */
        public List getDocuments(int options)
            throws IOException {
            List documents = null;
            Set searchTypes = myDatabase.getIndexSearches();
            IndexSearchType accountDocumentSearch = null;
            for (Iterator iter = searchTypes.iterator(); iter.hasNext(); ) {
                IndexSearchType searchType = (IndexSearchType) iter.next();
                if ((searchType.findsDocument()) &&
                    (searchType.requiresAccount())) {
                    accountDocumentSearch = searchType;
                    break;
                }
            }
            if (accountDocumentSearch != null) {
                documents = new ArrayList();
                // Null bounds mean an open range, so every document of the account is collected;
                // no timeout is set, so this keeps querying until the search ends.
                for (DocumentIterator iter = myDatabase.getDocumentSearchIterator(myAcctID, accountDocumentSearch, null, null);
                    iter.hasNext(); ) {
                    documents.add(iter.next());
                }
            }
            return documents;
        }
        
        abstract public String getName();
        abstract public String getAddress();
        
        public String getMatch() {
            return myMatch;
        }
        
        /**
         * equals and hashCode below call methods on the ID directly, so they need it non-null.
         */
        public int compareTo(Object o1) {
            Account account = (Account) o1;
            return CompareToHelper.compareTo(myAcctID, account.myAcctID);
        }
        
        public boolean equals(Object o1) {
            boolean result = false;
            if (o1 instanceof Account) {
                Account account = (Account) o1;
                result = myAcctID.equals(account.myAcctID);
            }
            return result;
        }
        
        public int hashCode() {
            return myAcctID.hashCode();
        }
        
        protected Database myDatabase;
        protected String myMatch;
        protected String myAcctID;
    }
    
    public static interface AccountIterator extends ComparableIterator {
        Account nextAccount()
            throws IOException;
        Account peekNextAccount()
            throws IOException;
    }
    
    public static interface DocumentIterator extends ComparableIterator {
        Document nextDocument()
            throws IOException;
        Document peekNextDocument()
            throws IOException;
    }
    
    /**
     * Pages through a document range with repeated server queries: each batch starts at the
     * furthest key seen so far, matches outside the lowercased bounds are filtered out, and
     * documents already returned are skipped. Accepted documents are buffered and handed out in
     * the order they were accepted.
     */
    static public class DocumentSearchIterator implements MatchIterator,DocumentIterator {
        /**
         * Created through Database.getDocumentSearchIterator, which validates the search type and
         * account before this runs.
         */
        protected DocumentSearchIterator(Database database, String account, IndexSearchType searchType, String start, String end, int flags) {
            myDatabase = database;
            mySearchType = searchType;
            myAccount = account;
            myFlags = flags;
            // Reverse order comes from the search type unless the flags force or ignore it; see
            // effectiveReverse.
            myReverse = effectiveReverse(searchType, flags);
            // Bounds are lowercased because addMatches compares them with lowercased match
            // strings; the first query starts at the lower bound.
            myNextKey = myBegin = (start == null) ? null : start.toLowerCase();
            myEnd = (end == null) ? null : end.toLowerCase();
            if (myLogger.isLoggable(Level.FINEST)) {
                myLogger.log(Level.FINEST, "begin search", new Object [] {myBegin, myEnd});
            }
        }
        
        public IndexSearchType getIndexSearchType() {
            return mySearchType;
        }
        
        /**
         * Fetches until the buffer holds a document, the deadline passes, or a query makes no
         * progress. Progress means the key returned by addMatches is non-null and differs from the
         * key just queried: querying from "c" and getting back only "c" ends the loop. The first
         * call always queries at least once, even with a null start key.
         */
        public boolean hasNext()
            throws IOException {
            // Zero means no deadline; otherwise it is an absolute time recomputed on every call,
            // so each hasNext gets the full timeout afresh.
            long startTime = 0;
            if (myTimeoutInMillis != null) {
                startTime = System.currentTimeMillis() + myTimeoutInMillis.longValue();
            }
            
            for (; (myDocuments.isEmpty()) &&
                    ((startTime <= 0) || (System.currentTimeMillis() < startTime)) &&
                    (myFirstTime || ((myNextKey != null) && !EqualsHelper.equals(myLastKey, myNextKey)));
                ) {
                if (myLogger.isLoggable(Level.FINEST)) {
                    myLogger.log(Level.FINEST, "search for more", new Object [] {"last", myLastKey, "next", myNextKey});
                }
                // Asks for any order because addMatches works out the furthest key itself and the
                // seen set drops repeats, so unordered batches are fine.
                List docs = myDatabase.searchForDocumentRangeInternal(myAccount, mySearchType, myNextKey, myEnd, myFlags | SEARCH_RESULTS_ANY_ORDER);
                // An empty batch ends this call without moving the keys, so a later hasNext
                // queries again from the same key.
                if ((docs == null) || (docs.size() == 0)) {
                    break;
                }
                // With SEARCH_ITERATOR_MUST_MATCH_FIRST, the first batch must have the lower bound
                // itself as its earliest key or nothing is returned; since myFirstTime stays true,
                // a later hasNext repeats the query and the check.
                if (myFirstTime && ((myFlags & SEARCH_ITERATOR_MUST_MATCH_FIRST) != 0) &&
                    !firstMatches(docs, myBegin, myReverse)) {
                    break;
                }
                // Record the key just queried before advancing, so the loop condition can spot a
                // batch that yields no new key.
                myLastKey = myNextKey;
                myNextKey = addMatches(myDocuments, mySeenDocuments, docs, myBegin, myEnd, myReverse);
                myFirstTime = false;
            }
            return !myDocuments.isEmpty();
        }
        
        public Comparable next()
            throws IOException {
            return nextDocument();
        }
        
        public Document nextDocument()
            throws IOException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // hasNext has just ensured the buffer is non-empty.
            return (Document) myDocuments.remove(0);
        }
        
        public Match nextMatch()
            throws IOException {
            return nextDocument();
        }
        
        public Comparable peekNext()
            throws IOException {
            return peekNextDocument();
        }
        
        public Document peekNextDocument()
            throws IOException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return (Document) myDocuments.get(0);
        }
        
        /**
         * Applies to later hasNext calls, including those made inside next and peekNext, which
         * throw NoSuchElementException when the deadline passes before a document arrives.
         */
        public void setTimeout(long timeoutInMillis) {
            myTimeoutInMillis = new Long(timeoutInMillis);
        }
        
        private Database myDatabase;
        private IndexSearchType mySearchType;
        private String myAccount;
        private String myBegin;
        private String myEnd;
        /**
         * Key the next query starts from; myLastKey is the key the previous query started from,
         * and equal values mean no progress.
         */
        private String myNextKey;
        private String myLastKey;
        private boolean myReverse;
        /**
         * Documents accepted but not yet returned.
         */
        private LinkedList myDocuments = new LinkedList();
        /**
         * Every document accepted so far, compared with compareTo, so batches that overlap at the
         * resume key do not repeat results.
         */
        private Set mySeenDocuments = new TreeSet();
        private boolean myFirstTime = true;
        private int myFlags = 0;
        private Long myTimeoutInMillis = null;
    }
    
    /**
     * Same batching, filtering and termination as DocumentSearchIterator, but over account range
     * queries without an account number; repeats are detected by account ID through the seen set.
     */
    static public class AccountSearchIterator implements MatchIterator,AccountIterator {
        protected AccountSearchIterator(Database database, IndexSearchType searchType, String start, String end, int flags) {
            myDatabase = database;
            mySearchType = searchType;
            myFlags = flags;
            myReverse = effectiveReverse(searchType, flags);
            myNextKey = myBegin = (start == null) ? null : start.toLowerCase();
            myEnd = (end == null) ? null : end.toLowerCase();
            if (myLogger.isLoggable(Level.FINEST)) {
                myLogger.log(Level.FINEST, "begin search", new Object [] {myBegin, myEnd});
            }
        }
        
        public IndexSearchType getIndexSearchType() {
            return mySearchType;
        }
        
        /**
         * Same loop as DocumentSearchIterator.hasNext: it stops on a buffered account, the
         * deadline, an empty batch, a failed first-match check, or a query that yields no new
         * resume key.
         */
        public boolean hasNext()
            throws IOException {
            long startTime = 0;
            if (myTimeoutInMillis != null) {
                startTime = System.currentTimeMillis() + myTimeoutInMillis.longValue();
            }
            
            for (; (myAccounts.isEmpty()) &&
                    ((startTime <= 0) || (System.currentTimeMillis() < startTime)) &&
                    (myFirstTime || ((myNextKey != null) && !EqualsHelper.equals(myLastKey, myNextKey)));
                ) {
                if (myLogger.isLoggable(Level.FINEST)) {
                    myLogger.log(Level.FINEST, "search for more", new Object [] {"last", myLastKey, "next", myNextKey});
                }
                // Any order is requested for the same reason as with documents: addMatches finds
                // the resume key itself.
                Set accts = myDatabase.searchForAccountRangeInternal(mySearchType, myNextKey, myEnd, myFlags | SEARCH_RESULTS_ANY_ORDER);
                if ((accts == null) || (accts.size() == 0)) {
                    break;
                }
                if (myFirstTime && ((myFlags & SEARCH_ITERATOR_MUST_MATCH_FIRST) != 0) &&
                    !firstMatches(accts, myBegin, myReverse)) {
                    break;
                }
                myLastKey = myNextKey;
                myNextKey = addMatches(myAccounts, mySeenAccounts, accts, myBegin, myEnd, myReverse);
                myFirstTime = false;
            }
            return !myAccounts.isEmpty();
        }
        
        public Comparable next()
            throws IOException {
            return nextAccount();
        }
        
        public Account nextAccount()
            throws IOException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return (Account) myAccounts.remove(0);
        }
        
        public Match nextMatch()
            throws IOException {
            return nextAccount();
        }
        
        public Comparable peekNext()
            throws IOException {
            return peekNextAccount();
        }
        
        public Account peekNextAccount()
            throws IOException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return (Account) myAccounts.get(0);
        }
        
        public void setTimeout(long timeoutInMillis) {
            myTimeoutInMillis = new Long(timeoutInMillis);
        }
        
        private Database myDatabase;
        private IndexSearchType mySearchType;
        private String myBegin;
        private String myEnd;
        private String myNextKey;
        private String myLastKey;
        private boolean myReverse;
        private LinkedList myAccounts = new LinkedList();
        private Set mySeenAccounts = new TreeSet();
        private boolean myFirstTime = true;
        private int myFlags = 0;
        private Long myTimeoutInMillis = null;
    }
    
    /**
     * Walks an account iterator and returns every document of each account in turn, fetching an
     * account's list only once the previous list is used up.
     */
    static protected class AccountDocumentIterator implements DocumentIterator {
        protected AccountDocumentIterator(AccountIterator accountIter) {
            myAccountIter = accountIter;
        }
        
        public boolean hasNext()
            throws IOException {
            long startTime = 0;
            if (myTimeoutInMillis != null) {
                startTime = System.currentTimeMillis() + myTimeoutInMillis.longValue();
            }
            
            // Drop the list once the position reaches its end, so the loop below moves on to the
            // next account.
            if ((myDocuments != null) &&
                (myDocumentPos >= myDocuments.size())) {
                myDocuments = null;
            }
            // Stops as soon as a non-empty list is found, the accounts run out, or the deadline
            // passes.
            for (;
                (myDocuments == null) &&
                myAccountIter.hasNext() &&
                ((startTime <= 0) || (System.currentTimeMillis() < startTime));
                ) {
                // getDocuments may return null or an empty list; both count as no documents and
                // the loop goes on to the next account.
                myDocuments = myAccountIter.nextAccount().getDocuments();
                myDocumentPos = 0;
                if ((myDocuments != null) && myDocuments.isEmpty()) {
                    myDocuments = null;
                }
            }
            
            return myDocuments != null;
        }
        
        public Comparable next()
            throws IOException {
            return nextDocument();
        }
        
        public Document nextDocument()
            throws IOException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Post-increment returns the current document and advances; the next hasNext discards
            // the list when the position reaches its size.
            return (Document) myDocuments.get(myDocumentPos++);
        }
        
        public Comparable peekNext()
            throws IOException {
            return peekNextDocument();
        }
        
        public Document peekNextDocument()
            throws IOException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return (Document) myDocuments.get(myDocumentPos);
        }
        
        /**
         * The timeout is passed to the account iterator too, so its own fetches are bounded on
         * each call as well.
         */
        public void setTimeout(long timeoutInMillis) {
            myAccountIter.setTimeout(timeoutInMillis);
            myTimeoutInMillis = new Long(timeoutInMillis);
        }
        
        private AccountIterator myAccountIter;
        private List myDocuments;
        private int myDocumentPos;
        private Long myTimeoutInMillis = null;
    }
    
    static public class ArchiveFile {
        protected ArchiveFile(String name)
        { myFilename = name; }
        public String getFilename() { return myFilename; }
        protected String myFilename;
    }
    
    /**
     * Probes the connection with a zero-length read, a zero-length write and a flush; no streams,
     * or any IOException, gives false. Under the InputStream contract a zero-length read returns
     * at once, so the probe does not wait for data.
     */
    public boolean available() {
        boolean result = false;
        
        try {
            result = (myInputStream != null) && (myOutputStream != null);
            if (result) {
                myInputStream.read(myDummyBuffer, 0 ,0);
                myOutputStream.write(myDummyBuffer, 0 ,0);
                myOutputStream.flush();
            }
        } catch (IOException ioe) {
            result = false;
        }
        return result;
    }
    
    /**
     * Nulls every stream and endian field so available reports false afterwards; host and port are
     * kept, so reconnect can reopen the same server.
     */
    public void close()
        throws IOException {
        if (myInputStream != null) {
            myInputStream.close();
            myInputStream = null;
        }
        if (myOutputStream != null) {
            myOutputStream.close();
            myOutputStream = null;
        }
        myEndianReader = null;
        myEndianWriter = null;
    }
    
    /**
     * Stores the address first, because reconnect reads it to open the socket.
     */
    public void connect(InetAddress host, int port)
        throws IOException {
        myHost = host;
        myPort = port;
        reconnect();
    }
    
    /**
     * Uses caller-supplied streams instead of a socket; host and port are cleared, so a later
     * reconnect throws.
     */
    public void connect(InputStream inputStream, OutputStream outputStream)
        throws IOException {
        close();
        myInputStream = inputStream;
        myOutputStream = outputStream;
        myEndianReader = new EndianReader(myDefaultEndian, myInputStream);
        myEndianWriter = new EndianWriter(myDefaultEndian, myOutputStream);
        myHost = null;
        myPort = 0;
    }
    
    /**
     * Closes any open streams, then opens a new socket to the stored host and port and wraps its
     * streams in a default-endian reader and writer. The socket object is not kept; closing either
     * of its streams, as close does, closes the socket.
     */
    public void reconnect()
        throws IOException {
        close();
        
        if (myHost == null) {
            throw new IOException("Unable to reconnect to unspecified server");
        } else {
            Socket socket = new Socket(myHost, myPort);
            
            myInputStream = socket.getInputStream();
            myOutputStream = socket.getOutputStream();
            myEndianReader = new EndianReader(myDefaultEndian, myInputStream);
            myEndianWriter = new EndianWriter(myDefaultEndian, myOutputStream);
        }
    }
    
    abstract public Set getDatabases()
        throws IOException;
    
    /**
     * Matches names case-insensitively, and a null name means "default": "Main" and "MAIN" both
     * find a database named "main". Returns null when nothing matches; each call fetches the full
     * set again through getDatabases.
     */
    public Database getDatabase(String databaseName)
        throws IOException {
        Database currentDatabase = null;
        
        String currentDatabaseName = databaseName == null ? "default" : databaseName.toLowerCase();
        Set databases = getDatabases();
        for (Iterator iter = databases.iterator(); iter.hasNext(); ) {
            Database database = (Database) iter.next();
            if (database.getName().toLowerCase().equals(currentDatabaseName)) {
                currentDatabase = database;
                break;
            }
        }
        
        return currentDatabase;
    }
    
    /**
     * Stores the name as given, without lowercasing it or checking that it exists;
     * getCurrentDatabase resolves it later and may return null.
     */
    public void setCurrentDatabase(String databaseName)
        throws IOException {
        myCurrentDatabase = databaseName == null ? "default" : databaseName;
    }
    
    /**
     * Only the name is kept, not the object.
     */
    public void setCurrentDatabase(Database database)
        throws IOException {
        setCurrentDatabase(database.getName());
    }
    
    public String getCurrentDatabaseName() {
        return myCurrentDatabase;
    }
    
    public Database getCurrentDatabase()
        throws IOException {
        return getDatabase(getCurrentDatabaseName());
    }
    
    abstract public List searchForFiles(String match)
        throws IOException;
    
    /**
     * Loops because one InputStream.read may return fewer bytes than asked; it returns only after
     * exactly len bytes are in buf at off, and end of stream first throws EndOfStreamException,
     * leaving the bytes read so far in buf.
     */
    protected static void read(InputStream in, byte[] buf, int off, int len)
        throws EndOfStreamException, IOException {
        int bytesTransferred = 0;
        int bytesRead;
        for (; bytesTransferred < len; bytesTransferred += bytesRead) {
            bytesRead = in.read(buf, off + bytesTransferred, len - bytesTransferred);
            if (bytesRead < 0) {
                throw new EndOfStreamException();
            }
        }
        
        // Logs the bytes decoded with the platform default charset.
        if (myLogger.isLoggable(Level.FINEST)) {
            myLogger.log(Level.FINE, "ClientBase.read", new String(buf, off, len));
        }
    }
    
    
    /**
     * Allocates a buffer of exactly len bytes and fills it completely; a negative len fails at
     * allocation.
     */
    static protected byte[] read(InputStream in, int len)
        throws IOException {
        byte[] buffer = new byte [len];
        read(in, buffer, 0, len);
        return buffer;
    }
    
    /**
     * Copies exactly length bytes in chunks of at most 4096, writing each chunk as soon as it is
     * read, so memory use stays bounded; for length 10000 with full reads the chunks are 4096,
     * 4096 and 1808. End of stream first throws EndOfStreamException after earlier chunks were
     * already written.
     */
    static protected void transferBytes(InputStream inputStream , OutputStream outputStream , int length)
        throws IOException {
        byte[] buffer = new byte[4096];
        int bytesTransferred = 0;
        while (bytesTransferred < length) {
            int bytesToRead = Math.min(4096, length - bytesTransferred);
            int bytesRead = inputStream.read(buffer, 0, bytesToRead);
            if (bytesRead < 0) {
                throw new EndOfStreamException();
            }
            outputStream.write(buffer, 0, bytesRead);
            bytesTransferred += bytesRead;
        }
    }
    
    /**
     * Cuts the array at the first zero byte: {0x61, 0x62, 0x00, 0x63} becomes {0x61, 0x62}.
     * Without a zero byte the same array is returned, not a copy.
     */
    static protected byte[] zeroTerminateStringBytes(byte[] bytes) {
        int zeroStop = 0;
        for (; (zeroStop < bytes.length) && (bytes[zeroStop] != 0); zeroStop++) {
        }
        if (zeroStop < bytes.length) {
            byte[] newBytes = new byte[zeroStop];
            for (int i1 = 0; i1 < zeroStop; i1++) {
                newBytes[i1] = bytes[i1];
            }
            bytes = newBytes;
        }
        return bytes;
    }
    
    
    /**
     * Builds one request body in memory, then writes it after a six-byte header of three shorts:
     * total length including the header, message code and count. It is an inner class because
     * sending uses the enclosing client's streams.
     */
    protected class Message {
        public Message(short msg) {
            myMessage = msg;
            myCount = 0;
        }
        
        /**
         * Convenience constructors that start the body with one string or one int argument.
         */
        public Message(short msg , String str) throws IOException {
            this(msg);
            addString(str);
        }
        
        public Message(short msg , int value) throws IOException {
            this(msg);
            addInt(value);
        }
        
        /**
         * The count goes into the header, not the body; it starts at 0.
         */
        public void setCount(short count) {
            myCount = count;
        }
        
        /**
         * Writes a short prefix with the length of the encoded bytes, so "é" counts as 2, then the
         * UTF-8 bytes. Flushing the writer keeps the prefix ahead of the raw bytes written
         * straight to the stream.
         */
        public void addString(String str) throws IOException {
            byte[] bytes = str.getBytes("UTF-8");
            myBuilderEndianWriter.putShort((short)bytes.length);
            myBuilderEndianWriter.flush();
            myBuilderOutputStream.write(bytes);
        }
        
        public void addShort(short value) throws IOException {
            myBuilderEndianWriter.putShort(value);
            myBuilderEndianWriter.flush();
        }
        
        public void addInt(int value) throws IOException {
            myBuilderEndianWriter.putInt(value);
            myBuilderEndianWriter.flush();
        }
        
        public void addLong(long value) throws IOException {
            myBuilderEndianWriter.putLong(value);
            myBuilderEndianWriter.flush();
        }
        
        public void addBytes(byte[] bytes) throws IOException {
            addBytes(bytes, 0, bytes.length);
        }
        
        /**
         * Rejects lengths above 32767 so the prefix fits a positive signed short; 40000 bytes, for
         * example, is refused.
         */
        public void addBytes(byte[] bytes, int offset, int length) throws IOException {
            if (length > 32767) {
                throw new IllegalArgumentException("content too large");
            }
            addShort((short)length);
            myBuilderOutputStream.write(bytes, offset, length);
        }
        
        protected Response sendReceive()
            throws IOException {
            return sendReceive(0);
        }
        
        /**
         * Frames and sends the body, then blocks reading the reply's header and, unless options
         * say otherwise, its whole body; options are Response flags, not search flags.
         */
        protected Response sendReceive(int options)
            throws IOException {
            myBuilderEndianWriter.flush();
            myBuilderOutputStream.flush();
            byte[] content = myBuilderOutputStream.toByteArray();
            
            // The 65000 cap keeps the header length, body plus 6, within an unsigned short: 65000
            // + 6 = 65006, below 65535.
            if (content.length > 65000) {
                throw new IllegalArgumentException("data too large");
            } else {
                // The length field counts the six header bytes too; Response subtracts them again
                // when reading.
                myEndianWriter.putShort((short)(content.length + 6));
                myEndianWriter.putShort(myMessage);
                myEndianWriter.putShort(myCount);
                // The header goes through the endian writer and the body straight to the stream,
                // so the writer is flushed first to keep them in order.
                myEndianWriter.flush();
                myOutputStream.write(content);
                myOutputStream.flush();
                
                if (myLogger.isLoggable(Level.FINEST)) {
                    myLogger.log(Level.FINE, "Message.sendReceive write", new String(content));
                }
            }
            
            Response response = new Response(options);
            // With NO_HEADER the reply's message code is only a MsgError placeholder, so the check
            // is skipped; otherwise an error reply is reported on standard error with the
            // request's code and still returned to the caller.
            if (((options & Response.NO_HEADER) == 0) &&
                (response.getMessage() == MsgError)) {
                System.err.println("Eeek! " + myMessage);
            }
            return response;
        }
        
        /**
         * Per-message body buffer; the writer over it uses the default byte order.
         */
        private ByteArrayOutputStream myBuilderOutputStream = new ByteArrayOutputStream();
        private EndianWriter myBuilderEndianWriter = new EndianWriter(myDefaultEndian, myBuilderOutputStream);
        private short myMessage;
        private short myCount;
    }
    
    /**
     * Reads one server reply: the header's length, message code and count, then typed fields from
     * the body. Nested blocks are parsed by building further Response objects over byte arrays.
     */
    protected class Response {
        public static final int ONLY_READ_HEADER = 0x1; // used to get header when the body is read by other means: e.g. transfer to an stream via transferBytesToStream*()
        public static final int NO_HEADER = 0x2; // used to get just the body
        
        public Response()
            throws IOException {
            this(0);
        }
        
        public Response(int options)
            throws IOException {
            this(options, myDefaultEndian);
        }
        
        /**
         * Default mode reads the whole body into memory, so field reads cannot run into the next
         * reply. ONLY_READ_HEADER reads the header and leaves the body on the connection;
         * NO_HEADER reads nothing up front. In those two modes fields come straight from the
         * connection through its shared reader, the given endian is not used, and the caller must
         * consume exactly the body.
         */
        public Response(int options, Endian endian)
            throws IOException {
            boolean noHeader = (options & NO_HEADER) != 0;
            if (noHeader) {
                mySize = 0;
                myMessage = MsgError;
                myCount = 0;
            } else {
                // The length on the wire includes the six header bytes; a header value of 26 means
                // a 20-byte body.
                mySize = myEndianReader.getUShort() - 6;
                myMessage = myEndianReader.getShort();
                myCount = myEndianReader.getShort();
            }
            boolean onlyReadHeader = (options & ONLY_READ_HEADER) != 0;
            if (!onlyReadHeader && !noHeader) {
                myResponseInputStream = new ByteArrayInputStream(read(myInputStream, mySize));
                myResponseEndianReader = new EndianReader(endian, myResponseInputStream);
            } else {
                myResponseInputStream = myInputStream;
                myResponseEndianReader = myEndianReader;
            }
        }
        
        protected Response(byte[] p_content) {
            this(p_content, myDefaultEndian);
        }
        
        /**
         * Wraps a block already extracted; message and count are placeholders because the block
         * has no header of its own.
         */
        protected Response(byte[] p_content, Endian endian) {
            mySize = 0;
            myMessage = MsgError;
            myCount = 0;
            myResponseInputStream = new ByteArrayInputStream(p_content);
            myResponseEndianReader = new EndianReader(endian, myResponseInputStream);
        }
        
        public short getMessage() {
            return myMessage;
        }
        
        public short getCount() {
            return myCount;
        }
        
        public void skip(int numBytes) throws IOException {
            myResponseInputStream.skip(numBytes);
        }
        
        /**
         * Short length prefix followed by that many UTF-8 bytes.
         */
        public String getString() throws IOException {
            return getFixedString(getShort());
        }
        
        /**
         * The short prefix gives a fixed field size; the text ends at the first zero byte within
         * that field.
         */
        public String getStringZT() throws IOException {
            return getFixedStringZT(getShort());
        }
        
        /**
         * Same as getString but with an int length prefix, for fields longer than a short can
         * describe.
         */
        public String getLargeString() throws IOException {
            return getFixedString(getInt());
        }
        
        public String getFixedString(int maxLength) throws IOException {
            byte[] bytes = read(myResponseInputStream, maxLength);
            return new String(bytes, "UTF-8");
        }
        
        public String getFixedStringZT(int maxLength) throws IOException {
            byte[] bytes = read(myResponseInputStream, maxLength);
            bytes = zeroTerminateStringBytes(bytes);
            return new String(bytes, "UTF-8");
        }
        
        public byte[] getBytes() throws IOException {
            return read(myResponseInputStream, getShort());
        }

        public int getBytes(byte[] returnValue) throws IOException {
            return getBytes(returnValue, 0, returnValue.length);
        }
        
        /**
         * Reads a short size, then that many bytes into the buffer at offset, and returns the
         * size. When length is smaller, the prefix has been read but the data has not, so the body
         * stream is left inside the field.
         */
        public int getBytes(byte[] returnValue, int offset, int length) throws IOException {
            int size = getShort();
            if(length < size) {
                throw new java.lang.IllegalArgumentException("buffer too small");
            }
            
            read(myResponseInputStream, returnValue, offset, size);
            return size;
        }
        
        public byte[] getLargeBytes() throws IOException {
            return read(myResponseInputStream, getInt());
        }
        
        public Response getCompressedBlock() throws IOException {
            return getCompressedBlock(myDefaultEndian);
        }
        
        /**
         * Compressor.decompress reads from the current body stream; the bytes it returns are
         * parsed as a headerless Response in the given byte order.
         */
        public Response getCompressedBlock(Endian endian) throws IOException {
            return new Response(Compressor.decompress(myResponseInputStream), endian);
        }
        
        /**
         * Short-prefixed sub-block parsed as its own Response in the default byte order.
         */
        public Response getBlock() throws IOException {
            return new Response(getBytes());
        }
        
        public Response getBlock(Endian endian) throws IOException {
            return new Response(getBytes(), endian);
        }
        
        /**
         * Int-prefixed sub-block, for blocks larger than a short prefix allows.
         */
        public Response getLargeBlock() throws IOException {
            return new Response(getLargeBytes());
        }
        
        /**
         * Unsigned short size, so up to 65535 bytes; the callback learns the size before any byte
         * is copied.
         */
        public void transferBytesToStream(OutputStream out , SizeCallback sizer) throws IOException {
            int size = getUShort();
            if (sizer != null) {
                sizer.setSize(size);
            }
            transferBytesToStream(out, size);
        }
        
        /**
         * Int size prefix for larger payloads; otherwise as transferBytesToStream.
         */
        public void transferLargeBytesToStream(OutputStream out , SizeCallback sizer) throws IOException {
            int size = getInt();
            if (sizer != null) {
                sizer.setSize(size);
            }
            transferBytesToStream(out, size);
        }
        
        /**
         * Copies from whichever stream this Response reads, the in-memory body or the connection
         * itself.
         */
        protected void transferBytesToStream(OutputStream out , int size) throws IOException {
            ClientBase.transferBytes(myResponseInputStream, out, size);
        }
        
        public short getShort() throws IOException {
            return myResponseEndianReader.getShort();
        }
        
        public int getUShort() throws IOException {
            return myResponseEndianReader.getUShort();
        }
        
        public int getInt() throws IOException {
            return myResponseEndianReader.getInt();
        }
        
        public long getUInt() throws IOException {
            return myResponseEndianReader.getUInt();
        }
        
        public long getLong() throws IOException {
            return myResponseEndianReader.getLong();
        }
        
        /**
         * Reinterprets the four bytes as IEEE 754 bits: 0x3F800000 gives 1.0f.
         */
        public float getFloat() throws IOException {
            return Float.intBitsToFloat(getInt());
        }
        
        public byte getByte() throws IOException {
            return myResponseEndianReader.getByte();
        }
        
        private InputStream myResponseInputStream;
        private EndianReader myResponseEndianReader;
        private int mySize;
        private short myMessage;
        private short myCount;
    }
    
    /**
     * Parses a table of strings laid out as the signature "INFO", ints for length, rows and
     * columns, then rows*columns+1 cumulative offsets starting at zero, then the cell texts in
     * row-major order. Each cell's length is the difference of neighbouring offsets: rows 1,
     * columns 2 and offsets 0, 3, 5 give cells of 3 and 2 bytes.
     */
    protected static class InfoRecord {
        public InfoRecord(Response response) throws IOException {
            mySignature = response.getFixedString(4);
            if (!mySignature.equals("INFO")) {
                throw new IllegalArgumentException("Invalid INFO signature");
            }
            myLength = response.getInt();
            myRows = response.getInt();
            myColumns = response.getInt();
            if ((myRows < 0) || (myColumns < 0)) {
                throw new IllegalArgumentException("INFO row and column counts must be non-negative");
            }
            // A negative length counts as zero, which then allows only zero rows and zero columns.
            long maxCells = Math.max(myLength, 0);
            // Dimensions are limited by the declared length before anything is allocated; the
            // product is taken as long, and once it is within myLength the int product below
            // cannot overflow.
            if ((myRows > maxCells) || (myColumns > maxCells) || (((long) myRows * myColumns) > maxCells)) {
                throw new IllegalArgumentException("INFO dimensions exceed record length");
            }
            myData = new String [myRows] [myColumns];
            // With no cells, no offsets are read at all, not even the leading zero.
            if ((myRows * myColumns) > 0) {
                int[][] lengths = new int [myRows] [myColumns];
                int lastOffset = response.getInt();
                if (lastOffset != 0) {
                    throw new IllegalArgumentException("first INFO offset must be zero");
                }
                for (int i1 = 0; i1 < myRows; i1++) {
                    for (int i2 = 0; i2 < myColumns; i2++) {
                        int offset = response.getInt();
                        // A decreasing offset would give a negative length, so it is rejected;
                        // equal offsets give empty cells.
                        if (offset < lastOffset) {
                            throw new IllegalArgumentException("offsets in INFO record must be non-decreasing");
                        } else {
                            lengths[i1] [i2] = offset - lastOffset;
                            lastOffset = offset;
                        }
                    }
                }
                for (int i1 = 0; i1 < myRows; i1++) {
                    for (int i2 = 0; i2 < myColumns; i2++) {
                        myData[i1] [i2] = response.getFixedString(lengths[i1] [i2]);
                    }
                }
            }
        }
        
        public String getSignature() { return mySignature; }
        public int getLength() { return myLength; }
        public int getColumns() { return myColumns; }
        public int getRows() { return myRows; }
        public String getCell(int row, int col) { return myData[row][col]; }
        
        protected String mySignature;
        protected int myLength;
        protected int myColumns;
        protected int myRows;
        protected String[][] myData;
    }
    
    /**
     * Joins the parts with colons, writes nulls as empty text and options in decimal: ("123",
     * null, "z", 2) gives "123::z:2".
     */
    protected static String buildDocumentKey(String accountNumber , String startAfter , String stopBefore , int options) {
        StringBuffer buffer = new StringBuffer();
        buffer.append((accountNumber == null) ? "" : accountNumber);
        buffer.append(":");
        buffer.append((startAfter == null) ? "" : startAfter);
        buffer.append(":");
        buffer.append((stopBefore == null) ? "" : stopBefore);
        buffer.append(":");
        buffer.append(options);
        return buffer.toString();
    }
    
    /**
     * True when the value is at or after the lower bound in search order; in reverse order a value
     * starting with the bound also passes, so with bound "smith" the value "smithers" passes even
     * though it sorts above it.
     */
    protected static boolean inLowerBound(String lowerBound, String value, boolean bReverse) {
        return 
            (lowerBound == null)
            || inOrder(lowerBound, value, bReverse)
            || (bReverse && value.startsWith(lowerBound));
    }
    
    /**
     * Whether value1 comes no later than value2 in search order: plain String.compareTo going
     * forward, arguments swapped in reverse. Equal strings are in order both ways.
     */
    protected static boolean inOrder(String value1, String value2, boolean bReverse) {
        return (!bReverse && (value1.compareTo(value2) <= 0))
            || (bReverse && (value2.compareTo(value1) <= 0));
    }
    
    /**
     * True when the value is at or before the upper bound; going forward a value starting with the
     * bound also passes, so "smithers" passes an upper bound of "smith" and the end key works as a
     * prefix.
     */
    protected static boolean inUpperBound(String upperBound, String value, boolean bReverse) {
        return 
            (upperBound == null)
            || inOrder(value, upperBound, bReverse)
            || (!bReverse && value.startsWith(upperBound));
    }
    
    /**
     * Adds to matches and matchSet each result inside both bounds not seen before, and returns the
     * furthest key in search order among results inside the upper bound, or null if none. Forward
     * with bounds "b" and "d" over "b", "c", "a", "e": "b" and "c" are added, "a" fails the lower
     * bound, "e" fails the upper, and "c" is returned as the next resume key.
     */
    protected static String addMatches(List matches, Set matchSet, Collection results, String lowerBound, String upperBound, boolean bReverse) {
        String nextKey = null;
        
        for (Iterator iter = results.iterator(); iter.hasNext(); ) {
            Match match = (Match) iter.next();
            // The iterators lowercase the bounds, so both sides compare in lower case.
            String matchString = match.getMatch().toLowerCase();
            if (inUpperBound(upperBound, matchString, bReverse)) {
                // Results below the lower bound still move the resume key, since only the upper
                // bound gates the key update.
                if (inLowerBound(lowerBound, matchString, bReverse) &&
                    !matchSet.contains(match)) {
                    matches.add(match);
                    matchSet.add(match);
                }
                if (nextKey == null) {
                    // start with the first usable key, then keep the last one in search order
                    nextKey = matchString;
                } else if (!inOrder(matchString, nextKey, bReverse)) {
                    nextKey = matchString;
                }
            }
        }
        
        return nextKey;
    }
    
    /** whether the first of the results in search order equals the lower bound (in lower case) */
    protected static boolean firstMatches(Collection results, String lowerBound, boolean bReverse) {
        // Keeps the result that comes first in search order, replacing it only with a strictly
        // earlier one: forward over "bob", "al", "carl" this picks "al". A null lower bound always
        // passes; an empty collection leaves first null, which fails any non-null bound.
        String first = null;
        for (Iterator iter = results.iterator(); iter.hasNext(); ) {
            String matchString = ((Match) iter.next()).getMatch().toLowerCase();
            if ((first == null) || !inOrder(first, matchString, bReverse)) {
                first = matchString;
            }
        }
        return (lowerBound == null) || lowerBound.equals(first);
    }
    
    /**
     * Force and ignore are tested as bits and ignore wins, so flags 0x18 give forward order even
     * for a search type that is reversed.
     */
    protected static boolean effectiveReverse(IndexSearchType searchType, int options) {
        boolean forceReverse = ((options & SEARCH_FORCE_REVERSE) == SEARCH_FORCE_REVERSE);
        boolean ignoreReverse = ((options & SEARCH_IGNORE_REVERSE) == SEARCH_IGNORE_REVERSE);
        return (forceReverse || searchType.reverseOrder()) && !ignoreReverse;
    }
    
    /**
     * Returns a replacement search type from the override map, or the given one when none applies.
     * Hosts are tried most specific first: the host name, the canonical name if it differs, the
     * numeric address if it differs from the canonical name, and last a null host with port 0. The
     * name lookups on the address can involve DNS.
     */
    protected IndexSearchType allowIndexOverrides(InetAddress address , int port , String dbName , IndexSearchType indexType) {
        IndexSearchType result = null;
        // An empty map skips the host lookups entirely.
        if (myIndexOverrides.size() > 0) {
            if (address != null) {
                String name = address.getHostName().toLowerCase();
                result = getIndexOverride(name, port, dbName, indexType);
                
                String canonicalName = address.getCanonicalHostName().toLowerCase();
                if ((result == null) && !canonicalName.equals(name)) {
                    result = getIndexOverride(canonicalName, port, dbName, indexType);
                }
                
                String hostAddress = address.getHostAddress();
                if ((result == null) && !canonicalName.equals(hostAddress)) {
                    result = getIndexOverride(hostAddress, port, dbName, indexType);
                }
            }
            
            if (result == null) { // null host matches all hosts, so it is tried last
                result = getIndexOverride(null, 0, dbName, indexType);
            }
        }
        
        if (result == null) {
            result = indexType;
        }
        return result;
    }
    
    /**
     * For one host, an entry for this database is preferred over an entry for any database (null
     * name).
     */
    private IndexSearchType getIndexOverride(String host, int port, String dbName, IndexSearchType indexType) {
        IndexSearchType result = getIndexOverrideByNameOrNumber(host, port, dbName, indexType);
        if (result == null) {
            result = getIndexOverrideByNameOrNumber(host, port, null, indexType);
        }
        return result;
    }
    
    /**
     * Within one host and database, an entry keyed by the index name is preferred over one keyed
     * by its decimal number, such as "7"; a type without a name is looked up by number only.
     */
    private IndexSearchType getIndexOverrideByNameOrNumber(String host, int port, String dbName, IndexSearchType indexType) {
        IndexSearchType result = null;
        
        String name = indexType.getName();
        if (name != null) {
            result = getMergedIndexOverride(host, port, dbName, name, indexType);
        }
        if (result == null) {
            result = getMergedIndexOverride(host, port, dbName, Integer.toString(indexType.getIndex()), indexType);
        }
        
        return result;
    }
    
    /**
     * The override keeps its own name and index; null or empty flags and description, and a data
     * type of 0, are taken from the original type, so an entry need only list what it changes. A
     * new object is built each time, leaving the map entry as it was.
     */
    private IndexSearchType getMergedIndexOverride(String host, int port, String dbName, String index, IndexSearchType origIndexType) {
        String key = IndexOverrides.getOverrideKey(host, port, dbName, index);
        IndexSearchType result = (IndexSearchType) myIndexOverrides.get(key);
        
        if (result != null) { // merge record with any missing data...
            String name = result.getName();
            
            int i = result.getIndex();
            
            String flags = result.getFlags();
            if ((flags == null) || (flags.length() == 0)) {
                flags = origIndexType.getFlags();
            }
            
            String desc = result.getDescription();
            if ((desc == null) || (desc.length() == 0)) {
                desc = origIndexType.getDescription();
            }
            
            int dataType = result.getDataType();
            if (dataType == 0) {
                dataType = origIndexType.getDataType();
            }
            
            result = new IndexSearchType(name, i, flags, desc, dataType);
        }
        
        return result;
    }
    
    private static final Class THIS_CLASS = ClientBase.class;
    
    /**
     * Shared by all clients and filled once when the class loads; keys come from
     * IndexOverrides.getOverrideKey and values are IndexSearchType entries.
     */
    protected static final Map myIndexOverrides = new TreeMap();
    protected static final String myArchiveIndexOverrideFile = "ArchiveIndexOverrides.xml"; //NON-NLS-1$
    
    static {
        // The resource is found relative to this class; when it is absent the map stays empty and
        // no overrides apply.
        InputStream in = ResourceHelper.getResourceAsStream(THIS_CLASS, myArchiveIndexOverrideFile);
        if (in != null) {
            IndexOverrides.load(in, myIndexOverrides);
        }
    }
    
    /**
     * While null, getCurrentDatabase passes null to getDatabase and so resolves the database named
     * "default".
     */
    protected String myCurrentDatabase = null;
    
    protected InetAddress myHost;
    protected int myPort;
    
    protected InputStream myInputStream;
    protected OutputStream myOutputStream;
    protected EndianReader myEndianReader;
    protected EndianWriter myEndianWriter;
    /**
     * Zero-length buffer used only for the probes in available.
     */
    protected byte[] myDummyBuffer = new byte [0];
    
    public static final int SEARCH_EXACT_MATCH = 0x1;           // if non-zero, value must match a key
    public static final int SEARCH_RESULTS_ANY_ORDER = 0x2;     // if non-zero, search results need not be in order
    public static final int SEARCH_ITERATOR_MUST_MATCH_FIRST = 0x4;  // if non-zero, results iterator's first result must match lowerBound
    public static final int SEARCH_IGNORE_REVERSE = 0x8;        // if non-zero, reverse order of the search type is ignored
    public static final int SEARCH_FORCE_REVERSE = 0x10;          // if non-zero, reverse order is enabled even if the search type is not reversed
    
    /**
     * Message codes written into request headers and compared with reply headers; MsgError is also
     * the placeholder code for replies read without a header.
     */
    protected static final short MsgError = 0;
    protected static final short GetPage = 1;
    protected static final short GetPageNumber = 2;
    protected static final short GetClientInfo = 3;
    protected static final short GetHintRecord = 4;
    protected static final short GetMatch = 5;
    protected static final short GetMatchHint = 6;
    protected static final short GetMatchAndInfo = 7;
    protected static final short GetPageRange = 8;
    protected static final short AddAnnotation = 9;
    protected static final short GetAnnotations = 10;
    protected static final short GetFile = 11;
    protected static final short GetDirectory = 12;
    protected static final short ChangeAnnotation = 14;
    protected static final short ResetServer = 15;
    protected static final short StartProduction = 16;
    protected static final short DeleteAnnotation = 17;
    protected static final short GetMatchAllInfo = 18;
    protected static final short MoveAnnotation = 19;
    protected static final short GetMatchInfoMask = 20;
    protected static final short GetCompressedPage = 21;
    protected static final short OpenSession = 22;
    protected static final short AdvancedQuery = 24;
    protected static final short GetDirectoryTree = 25;
    protected static final short GetControls = 26;
    protected static final short GetProductionStatus = 27;
    protected static final short UserLogin = 28;
    protected static final short GetUserRights = 29;
    protected static final short GetRights = 30;
    protected static final short ChangePassword = 31;
    protected static final short MirrorList = 32;
    protected static final short MirrorFetch = 33;
    protected static final short MailCommand = 34;
    protected static final short GetPages = 35;
    protected static final short Authenticate = 36;
    protected static final short MsgAdminList = 37;
    protected static final short MsgAdminGetCurrentDirectory = 38;
    protected static final short MsgAdminSetCurrentDirectory = 39;
    protected static final short MsgAdminGetIni = 40;
    protected static final short MsgAdminSetIni = 41;
    protected static final short MsgAdminFileRead = 42;
    protected static final short MsgAdminGetDiskSpace = 43;
    protected static final short MsgAdminMoveFile = 44;
    protected static final short MsgAdminDeleteFile = 45;
    protected static final short MsgAdminCopyFile = 46;
    protected static final short MsgAdminCreateDirectory = 47;
    protected static final short MsgAdminRemoveDirectory = 48;
    protected static final short MsgAdminFileWrite = 49;
    protected static final short MsgAdminCreateProcess = 50;
    protected static final short MsgAdminTerminateProcess = 51;
    protected static final short ReportIDIndex = 52;
    protected static final short ReportGroup = 53;
    protected static final short ReportSubRpt = 54;
    protected static final short ReportSubRptInfo = 55;
    protected static final short ReportIDInfo = 56;
    protected static final short MsgRequestShutdown = 57;
    protected static final short MsgTelnet = 58;
    protected static final short MsgServerInfo = 59;
    protected static final short MsgServerFunctions = 60;
    protected static final short MsgServerCounters = 61;
    protected static final short MsgServerConnections = 62;
    protected static final short MsgSetStation = 63;
    protected static final short MsgAdminGetCurrentStatus = 64;
    protected static final short MsgAdminLogon = 65;
    protected static final short MsgAdminFileInfo = 66;
    protected static final short GetMatchAllInfoMask = 67;
    protected static final short MsgSetDatabase = 68;
    protected static final short MsgRemoteLog = 69;
    protected static final short GetMatchInfoMaskNamed = 70;
    protected static final short GetMatchNamed = 71;
    protected static final short GetMatchAndInfoNamed = 72;
    protected static final short GetMatchAllInfoNamed = 73;
    protected static final short GetMatchAllInfoMaskNamed = 74;
    protected static final short GetMatchInfoMaskReverse = 75;
    protected static final short GetMatchReverse = 76;
    protected static final short GetMatchAndInfoReverse = 77;
    protected static final short GetMatchAllInfoReverse = 78;
    protected static final short GetMatchAllInfoMaskReverse = 79;
    protected static final short GetMatchInfoMaskNamedReverse = 80;
    protected static final short GetMatchNamedReverse = 81;
    protected static final short GetMatchAndInfoNamedReverse = 82;
    protected static final short GetMatchAllInfoNamedReverse = 83;
    protected static final short GetMatchAllInfoMaskNamedReverse = 84;
    protected static final short GetMatchHintMask = 85;
    protected static final short GetMatchAllHint = 86;
    protected static final short GetMatchAllHintMask = 87;
    protected static final short GetMatchHintMaskNamed = 88;
    protected static final short GetMatchAllHintNamed = 89;
    protected static final short GetMatchAllHintMaskNamed = 90;
    protected static final short GetMatchHintMaskReverse = 91;
    protected static final short GetMatchAllHintReverse = 92;
    protected static final short GetMatchAllHintMaskReverse = 93;
    protected static final short GetMatchHintMaskNamedReverse = 94;
    protected static final short GetMatchAllHintNamedReverse = 95;
    protected static final short GetMatchAllHintMaskNamedReverse = 96;
    protected static final short MsgReady = 97;
    protected static final short MsgGetResourceHeader = 98;
    protected static final short GetLargePage = 99;
    protected static final short GetLargePageNumber = 100;
    protected static final short GetLargeCompressedPage = 101;
    protected static final short GetLargePages = 102;
    protected static final short MsgMoreData = 103;
    protected static final short GetLoginInfo = 104;
    protected static final short MsgAdminGetMaxMessage = 105;
    protected static final short MsgAdminGetPaths = 106;
    protected static final short GetMatchReverseTyped = 107;
    protected static final short GetMatchTyped = 108;
    protected static final short GetMatchNamedReverseTyped = 109;
    protected static final short GetMatchNamedTyped = 110;
    protected static final short GetMatchMaskNamed = 111;
    protected static final short MsgAdminFileReadWrite = 112;
    protected static final short MsgNotifyWhenReady = 113;
    protected static final short MsgOpenSecondChannel = 114;
    protected static final short MsgListProfiles = 115;
    protected static final short MsgGetProfileSettings = 116;
    protected static final short MsgListDatabases = 117;
    protected static final short MsgGetDatabaseSettings = 118;
    protected static final short MsgClearStation = 119;
    protected static final short MsgUpdateClient = 120;
    protected static final short MsgListStreamFiles = 121;
    protected static final short MsgListStreamPages = 122;
    protected static final short MsgGetStreamProfile = 123;
    protected static final short MsgMirrorFind = 124;
    protected static final short MsgMirrorBlock = 125;
    
    protected static final short GetMatchRangedInfo = 180;
    protected static final short GetMatchNamedRangedInfo = 181;
    protected static final short GetMatchAllInfoMaskNamedRanged = 183;
    protected static final short GetMatchAllHintMaskNamedRanged = 184;
    protected static final short GetMatchAllInfoMaskRanged = 185;
    protected static final short GetMatchAllHintMaskRanged = 186;
    
    protected static final String myCharset = "UTF-8";
    /**
     * Byte order for headers, message bodies and, unless a caller passes another, response blocks.
     */
    protected static final Endian myDefaultEndian = Endian.LITTLE_ENDIAN;
    /**
     * Named after this class; detailed traffic is logged only when FINEST is enabled.
     */
    protected static final Logger myLogger = Logger.getLogger(THIS_CLASS.getName());
}
