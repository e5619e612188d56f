package com.g1.doc1.archive;

import com.g1.doc1.CacheMap;
import com.g1.doc1.StringSplitter;
import com.g1.doc1.io.Endian;
import com.g1.doc1.util.CompareToHelper;
import com.g1.doc1.util.EqualsHelper;
import com.g1.doc1.util.HashCodeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Client for the Archive server. This class implements the basic protocol and
 * adds higher-level protocol information and processing for certain classes of
 * operations.
 */
public class ArchiveClient extends ClientBase {
	/**
	 * Caches the databases, the database names and descriptions, and the
	 * settings and index searches of each database.
	 */
	protected CacheMap myCache = new CacheMap();
	/** Has this connection logged on as administrator successfully */
	private Boolean myAdminLogon = null;

	/**
	 * Lists all files in a directory.
	 */
	public Map getDirectory(String path) throws IOException {
		StringBuffer buf = new StringBuffer(path.length() + 4);
		buf.append(path);
		// The path is joined to a backslash wildcard, so "data" becomes "data\*.*". The four extra
		// characters fit the buffer exactly.
		buf.append("\\*.*");
		return getFilesByPattern(buf.toString());
	}

	/**
	 * Gets information for a file.
	 */
	public RemoteFile getFile(String path) throws IOException {
		RemoteFile item = null;
		Map results = getFilesByPattern(path);
		// getFilesByPattern gives null when the admin logon is refused; then there is no file either.
		if (results != null && results.size() > 0) {
			// Results come from a TreeMap, so this is the entry whose key sorts first.
			item = (RemoteFile) results.values().iterator().next();
		}
		return item;
	}

	/**
	 * Lists files matching a pattern. The server answers in batches until a
	 * batch is empty.
	 */
	public Map getFilesByPattern(String pattern) throws IOException {
		Map results = null;
		// When the admin logon is refused this returns null rather than an empty map.
		if (adminLogon()) {
			TreeMap files = new TreeMap();
			Message msg = new Message(MsgAdminList, pattern);
			// The same request is sent again to get each next batch. All batches are merged into
			// one TreeMap, and a batch with a count of 0 ends the listing.
			for (Response res = msg.sendReceive(); res.getCount() > 0; res = msg.sendReceive()) {
				RemoteFile.getDirectory(files, res);
			}
			results = files;
		}
		return results;
	}

	/**
	 * Searches for files matching a pattern.
	 */
	public List searchForFiles(String pattern) throws IOException {
		Message msg = new Message(MsgListStreamFiles, pattern);
		Response resp = msg.sendReceive();
		int count = resp.getCount();
		List results = new ArrayList(count);
		for (int ndx = 0; ndx < count; ndx++) {
			results.add(new ArchiveFile(resp.getString()));
		}
		return results;
	}

	/**
	 * Delete a file.
	 */
	public boolean deleteFile(String file) throws IOException {
		boolean result = false;
		if (adminLogon()) {
			Message msg = new Message(MsgAdminDeleteFile, file);
			// A status of 0 from the server means success.
			result = msg.sendReceive().getInt() == 0;
		}
		return result;
	}

	/**
	 * Move a file.
	 */
	public boolean moveFile(String oldPath, String newPath) throws IOException {
		boolean result = false;
		if (adminLogon()) {
			Message msg = new Message(MsgAdminMoveFile);
			msg.addString(oldPath);
			msg.addString(newPath);
			result = msg.sendReceive().getInt() == 0;
		}
		return result;
	}

	/**
	 * Copy a file.
	 */
	public boolean copyFile(String oldPath, String newPath) throws IOException {
		boolean result = false;
		if (adminLogon()) {
			Message msg = new Message(MsgAdminCopyFile);
			msg.addString(oldPath);
			msg.addString(newPath);
			result = msg.sendReceive().getInt() == 0;
		}
		return result;
	}

	/**
	 * Delete a directory.
	 */
	public boolean deleteDirectory(String path) throws IOException {
		boolean result = false;
		if (adminLogon()) {
			Message msg = new Message(MsgAdminRemoveDirectory, path);
			// The reply is not inspected, so true means only that the admin logon succeeded.
			msg.sendReceive();
			result = true;
		}
		return result;
	}

	/**
	 * Create a directory.
	 */
	public boolean createDirectory(String path) throws IOException {
		boolean result = false;
		if (adminLogon()) {
			Message msg = new Message(MsgAdminCreateDirectory, path);
			// As with deleteDirectory, the reply is not checked.
			msg.sendReceive();
			result = true;
		}
		return result;
	}

	/**
	 * Download a file.
	 */
	public boolean downloadFile(String path, File result) throws IOException {
		// The stream is closed even when the download fails or throws, and whatever was written so
		// far stays in the file.
		OutputStream os = new FileOutputStream(result);
		try {
			return downloadFile(path, os);
		} finally {
			os.close();
		}
	}

	/**
	 * Download a file.
	 */
	public boolean downloadFile(String path, OutputStream os) throws IOException {
		long offset = 0;
		// The file size is fetched before the admin logon is checked. A file that is not there, or a
		// refused logon, gives no RemoteFile, and the download fails.
		RemoteFile rf = getFile(path);
		if (rf == null) {
			return false;
		}
		long length = rf.getFileSize();
		boolean result = false;
		if (adminLogon()) {
			result = true;
			byte[] buffer = new byte[4096];
			// The file is read in chunks of at most 4096 bytes, so the cast to int cannot
			// overflow. On the first failed read this returns false, and bytes already written to
			// os stay there.
			while (length > 0) {
				int count = readFromFile(path, offset, buffer, 0, (int) Math.min(length, buffer.length));
				if (count < 0) {
					return false;
				} else {
					os.write(buffer, 0, count);
					offset += count;
					length -= count;
				}
			}
		}
		return result;
	}

	/**
	 * Upload a file.
	 */
	public boolean uploadFile(File in, String name) throws IOException {
		// The input is closed whether or not the upload succeeds.
		InputStream is = new FileInputStream(in);
		try {
			return uploadFile(is, name);
		} finally {
			is.close();
		}

	}

	/**
	 * Upload a file.
	 */
	public boolean uploadFile(InputStream is, String name) throws IOException {
		boolean result = false;
		if (adminLogon()) {
			// The target is deleted first, so the writes at increasing offsets build the file from
			// empty. The delete result is ignored.
			deleteFile(name);
			// The 4096-byte chunks stay below the Short.MAX_VALUE limit of writeToFile.
			byte[] bytes = new byte[4096];
			long offset = 0;
			result = true;
			// The loop ends at end of stream or at the first write that fails. A read of zero
			// bytes writes nothing and leaves the offset unchanged.
			while (result) {
				int count = is.read(bytes, 0, bytes.length);
				if (count < 0) {
					break;
				} else if (count > 0) {
					result = writeToFile(name, offset, bytes, 0, count);
				}
				offset += count;
			}
		}
		return result;
	}

	/**
	 * Reads from a file at a given offset.
	 * 
	 * @param name
	 *            of file to read
	 * @param offset
	 *            byte offset in the file to read from
	 */
	public int readFromFile(String name, long offset, byte[] buffer) throws IOException {
		return readFromFile(name, offset, buffer, 0, buffer.length);
	}

	/**
	 * Reads from a file at a given offset.
	 * 
	 * @param name
	 *            of file to read
	 * @param offset
	 *            byte offset in the file to read from
	 * @param buffer
	 *            to be read into
	 * @param bufferOffset
	 *            into buffer to start storing the bytes read
	 * @param len
	 *            bytes to read
	 * @return count of bytes read, or -1 on failure
	 */
	public int readFromFile(String name, long offset, byte[] buffer, int bufferOffset, int len) throws IOException {
		// A read request is capped at Short.MAX_VALUE (32767) bytes, so the returned count can be
		// less than asked for. Writes reject larger sizes instead of capping them.
		if (len > Short.MAX_VALUE) {
			len = Short.MAX_VALUE;
		}
		int count = -1;
		if (adminLogon()) {
			Message msg = new Message(MsgAdminFileRead);
			msg.addString(name);
			msg.addLong(offset);
			msg.addInt(len);
			Response res = msg.sendReceive();
			if (res.getInt() == 0) {
				count = res.getBytes(buffer, bufferOffset, len);
			}
		}
		return count;
	}

	/**
	 * Writes to a file at a given offset.
	 * 
	 * @param name
	 *            of file to write
	 * @param offset
	 *            byte offset in the file to write at
	 * @param buffer
	 *            to be written to the file from
	 * @throws IOException
	 */
	public boolean writeToFile(String name, long offset, byte[] buffer) throws IOException {
		return writeToFile(name, offset, buffer, 0, buffer.length);
	}

	/**
	 * Writes to a file at a given offset.
	 * 
	 * @param name
	 *            of file to write
	 * @param offset
	 *            byte offset in the file to write at
	 * @param buffer
	 *            to be written to the file from
	 * @param bufferOffset
	 *            into buffer to start writing from
	 * @param len
	 *            bytes to write
	 * @throws IOException
	 */

	public boolean writeToFile(String name, long offset, byte[] buffer, int bufferOffset, int len) throws IOException {
		if (len > Short.MAX_VALUE) {
			throw new IllegalArgumentException("content too large");
		}
		boolean result = false;
		if (adminLogon()) {
			Message msg = new Message(MsgAdminFileWrite);
			msg.addString(name);
			msg.addLong(offset);
			msg.addBytes(buffer, bufferOffset, len);
			result = msg.sendReceive().getInt() == 0;
		}
		return result;
	}

	/**
	 * Gets the current directory.
	 */
	public String getCurrentDirectory() throws IOException {
		String result = null;
		if (adminLogon()) {
			Message msg = new Message(MsgAdminGetCurrentDirectory);
			result = msg.sendReceive().getString();
		}
		return result;
	}

	/**
	 * Reset local cache. This method doesn't call the remote resetServer
	 * method.
	 */
	public void resetLocalCache() {
		myCache.clear();
	}

	/**
	 * Log string on server.
	 * 
	 * @param logMessage
	 *            string to log
	 * @throws IOException
	 */
	public void remoteLog(String logMessage) throws IOException {
		Message msg = new Message(MsgRemoteLog, logMessage);
		msg.sendReceive();
	}

	/**
	 * Reset server. This resets the server and the local cache.
	 */
	public void resetServer() throws IOException {
		// The local cache is cleared before the request, so it is empty even if the request
		// throws.
		resetLocalCache();
		Message msg = new Message(ResetServer);
		msg.sendReceive();
	}

	/**
	 * Sets current database, "default" if none is given. The server is only
	 * told when the database changes.
	 */
	public void setCurrentDatabase(String database) throws IOException {
		if (database == null) {
			database = "default";
		}
		// The request is sent only when the database differs from the last one set through this
		// method. Setting the same name again costs no round trip.
		if ((myCurrentDatabase == null) || !myCurrentDatabase.equals(database)) {
			Message msg = new Message(MsgSetDatabase, database);
			msg.sendReceive();
			myCurrentDatabase = database;
		}
	}

	/**
	 * Gets the databases.
	 */
	public Set getDatabases() throws IOException {
		// Cached sets are shared and must not be changed. A copy is returned below for callers to
		// use.
		Set results = (Set) myCache.getValid(CacheDatabases);
		if (results == null) {
			Map names = getDatabaseNamesAndDesc();
			results = new TreeSet();
			Iterator iter = names.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				results.add(new Database(entry.getKey().toString(), entry.getValue().toString()));
			}
			myCache.put(CacheDatabases, results);
		}
		return new TreeSet(results);
	}

	/**
	 * Authenticates as administrator. This is done transparently by this class
	 * when necessary. This must been done on this connection for many
	 * operations.
	 * 
	 * @return true if succeed, false if it failed
	 */
	protected boolean adminLogon() throws IOException {
		// The logon is tried once per connection, and a failure is remembered too. Every later
		// admin call then returns its failure value without asking the server again.
		if (myAdminLogon == null) {
			Message msg = new Message(MsgAdminLogon, 432353187);
			myAdminLogon = msg.sendReceive().getInt() == 0;
		}
		return myAdminLogon.booleanValue();
	}

	/**
	 * Gets the names of the database names and descriptions from the server.
	 */
	protected Map getDatabaseNamesAndDesc() throws IOException {
		Map results = (Map) myCache.getValid(CacheDatabaseNamesAndDesc);
		if (results == null) {
			Message msg = new Message(MsgListDatabases);
			Response resp = msg.sendReceive();
			results = new TreeMap();
			for (int ndx = 0; ndx < resp.getCount(); ndx++) {
				// The name is read before the description, because the arguments are evaluated
				// left to right.
				results.put(resp.getString(), resp.getString());
			}
			myCache.put(CacheDatabaseNamesAndDesc, results);
		}
		return results;
	}

	protected static short getMessageForIndexSearch(IndexSearchType iType, int flags) {
		int value = 0;
		// Bit 1 is set for document searches, bit 2 when effectiveReverse reports a reverse match
		// and bit 4 when the index is addressed by number, so the value runs from 0 to 7 and picks
		// one of the eight message codes. For example, a document search by number without reverse
		// gives 1 | 4 = 5, which selects 87.
		boolean reverse = effectiveReverse(iType, flags);
		if (iType.findsDocument()) {
			value |= 1;
		}
		if (reverse) {
			value |= 2;
		}
		if (iType.indexByNumber()) {
			value |= 4;
		}
		return myMessagesForIndexSearch[value];
	}

	protected static short getMessageForRangedIndexSearch(IndexSearchType iType) {
		int value = 0;
		// The ranged table has only four entries, so here the by-number flag uses bit 2 instead of
		// bit 4. A ranged document search by number gives 1 | 2 = 3, which selects 186.
		if (iType.findsDocument()) {
			value |= 1;
		}
		if (iType.indexByNumber()) {
			value |= 2;
		}
		return myMessagesForRangedIndexSearch[value];
	}

	/**
	 * Provides access to all information about a database.
	 */
	public class Database extends ClientBase.Database {
		/**
		 * Creates a database.
		 */
		protected Database(String name, String description) {
			super(name, description);
		}

		/**
		 * Gets the index searches allowed by the server.
		 */
		public Set getIndexSearches() throws IOException {
			// Each database has its own cache entry, for example "IndexSearches-" + "main".
			String cacheName = CacheIndexSearches + myName;
			Set results = (Set) ArchiveClient.this.myCache.getValid(cacheName);
			if (results == null) {
				results = new TreeSet();
				Map settings = getSettings();
				// Index settings are read as "index1", "index2" and so on. Reading stops at the
				// first missing number, so any index after a gap is never seen.
				for (int index = 1;; index++) {
					Object setting = settings.get("index" + index);
					if (setting == null) {
						break;
					}
					// Each setting holds comma-separated fields: the name, an unused field, the
					// reverse flag and the by-character flag.
					StringSplitter split = StringSplitter.split(setting.toString(), ",");
					String name = split.nextPiece();
					// second field is not used
					split.nextPiece();
					String matchReverse = split.nextPiece();
					String matchByChar = split.nextPiece();
					IndexSearchType iSearchType = new IndexSearchType(name, index, matchReverse, matchByChar);
					results.add(ArchiveClient.this.allowIndexOverrides(ArchiveClient.this.myHost,
							ArchiveClient.this.myPort, myName, iSearchType));
				}
				ArchiveClient.this.myCache.put(cacheName, results);
			}
			return new TreeSet(results);
		}

		/**
		 * Gets settings.
		 */
		public Map getSettings() throws IOException {
			String cacheName = CacheDatabaseSettings + myName;
			Map results = (Map) ArchiveClient.this.myCache.getValid(cacheName);
			if (results == null) {
				Message msg = new Message(MsgGetDatabaseSettings);
				msg.addString(myName);
				Response res = msg.sendReceive();
				results = new TreeMap();
				for (int ndx = 0; ndx < res.getCount(); ndx++) {
					// Keys are lower-cased so that the lookups of "index" + n above match whatever
					// case the server uses. Values keep their case. Java evaluates the two
					// getString calls left to right, so the key is read before the value.
					results.put(res.getString().toLowerCase(), res.getString());
				}
				ArchiveClient.this.myCache.put(cacheName, results);
			}
			// A copy is returned so that callers can change it without touching the cached map.
			return new TreeMap(results);
		}

		/**
		 * Search for accounts in the specified range.
		 */
		protected Set searchForAccountRangeInternal(IndexSearchType iType, String min, String max, int flags)
				throws IOException {
			if (myLogger.isLoggable(Level.FINEST)) {
				myLogger.log(Level.FINEST, "searchRange", new Object[] { min, max });
			}
			short msgType = getMessageForRangedIndexSearch(iType);
			ArchiveClient.this.setCurrentDatabase(myName);
			Message msg = new Message(msgType);
			msg.addString(iType.getName());
			// A missing bound is sent as an empty string.
			if (min == null) {
				min = "";
			}
			msg.addString(min);
			if (max == null) {
				max = "";
			}
			msg.addString(max);
			Response res = msg.sendReceive();
			Set results = new TreeSet();
			for (int ndx = 0; ndx < res.getCount(); ndx++) {
				String match = res.getString();
				myLogger.log(Level.FINEST, "got match", match);
				// value not used
				res.getLong();
				Response infoBlock = res.getCompressedBlock(Endian.BIG_ENDIAN);
				results.add(new Account(this, match, new AccountInfo(infoBlock)));
			}
			return results;
		}

		/**
		 * Searches the specified search method using the specified search
		 * strings. With flag bit 1 set only results equal to searchString are kept.
		 */
		protected Set searchForAccountsInternal(IndexSearchType iType, String searchString, String firstMatch, int flags)
				throws IOException {
			// The same flags also choose the message code.
			boolean exact = (flags & SEARCH_EXACT_MATCH) != 0;
			if (myLogger.isLoggable(Level.FINEST)) {
				myLogger.log(Level.FINEST, "search", new Object[] { searchString, firstMatch });
			}
			short msgType = getMessageForIndexSearch(iType, flags);
			ArchiveClient.this.setCurrentDatabase(myName);
			Message msg = new Message(msgType);
			if (iType.indexByNumber()) {
				msg.addShort((short) iType.getIndex());
			} else {
				msg.addString(iType.getName());
			}
			msg.addString(firstMatch == null ? "" : firstMatch);
			msg.addString(searchString == null ? "" : searchString);
			Response res = msg.sendReceive();
			Set results = new TreeSet();
			for (int ndx = 0; ndx < res.getCount(); ndx++) {
				String match = res.getString();
				myLogger.log(Level.FINEST, "got match", match);
				// value not used
				res.getLong();
				Response infoBlock = res.getCompressedBlock(Endian.BIG_ENDIAN);
				if (!exact || match.equals(searchString)) {
					results.add(new Account(this, match, new AccountInfo(infoBlock)));
				}
			}
			return results;
		}

		/**
		 * Searches for documents in the specified range, restricted to the
		 * given account when one is given.
		 */
		protected List searchForDocumentRangeInternal(String accountNumber, IndexSearchType iType, String min,
				String max, int flags) throws IOException {
			// Bit 1 of flags asks for exact matches only.
			boolean exact = (flags & SEARCH_EXACT_MATCH) != 0;
			String accountPrefix = null;
			if (min == null) {
				min = "";
			}
			if (max == null) {
				max = "";
			}
			String minStart = min;
			String maxStart = max;
			if (iType.requiresAccount()) {
				// A NUL separates the account from the search value, so account "1234" and min "A"
				// give "1234\0A". Matches come back in the same form and are split on NUL below.
				accountPrefix = accountNumber + "\0";
				minStart = accountPrefix + minStart;
				maxStart = accountPrefix + maxStart;
			}
			if (myLogger.isLoggable(Level.FINEST)) {
				myLogger.log(Level.FINEST, "searchRange", new Object[] { minStart, maxStart });
			}
			short msgType = getMessageForRangedIndexSearch(iType);
			ArchiveClient.this.setCurrentDatabase(myName);
			Message msg = new Message(msgType);
			msg.addString(iType.getName());
			msg.addString(minStart);
			msg.addString(maxStart);
			Response res = msg.sendReceive();
			List results = new ArrayList();
			for (int ndx = 0; ndx < res.getCount(); ndx++) {
				StringSplitter splitter = StringSplitter.split(res.getString(), "\0");
				String match = splitter.nextPiece();
				String matchAccount = null;
				// With an account-keyed index the first piece is the account number and the second
				// is the match text. Otherwise the first piece is the match and matchAccount stays
				// null.
				if (iType.requiresAccount()) {
					matchAccount = match;
					match = splitter.nextPiece();
				}
				myLogger.log(Level.FINEST, "got match", match);
				// value not used
				res.getLong();
				Response infoBlock = res.getCompressedBlock(Endian.BIG_ENDIAN);
				// The match text is compared with the unprefixed min, not with minStart.
				if (!exact || match.equals(min)) {
					Document document = new Document(match, new DocumentInfo(infoBlock));
					// With no account given every match is kept. Otherwise a match is kept only
					// when its account piece equals accountNumber. A null matchAccount never equals
					// it, so with an index that needs no account nothing is kept.
					if ((accountNumber == null) || accountNumber.equals(matchAccount)) {
						results.add(document);
					} else {
						myLogger.log(Level.FINEST, "skip match from wrong account", matchAccount);
					}
				}
			}
			return results;
		}

		/**
		 * Searches the specified search method using the specified search
		 * strings, restricted to the given account when one is given.
		 */
		protected List searchForDocumentsInternal(String accountNumber, IndexSearchType iType, String searchString,
				String firstMatch, int flags) throws IOException {
			boolean exact = (flags & SEARCH_EXACT_MATCH) != 0;
			String accountPrefix = null;
			if (searchString == null) {
				searchString = "";
			}
			if (firstMatch == null) {
				firstMatch = "";
			}
			String searchKey = searchString;
			String firstKey = firstMatch;
			if (iType.requiresAccount()) {
				accountPrefix = accountNumber + "\0";
				searchKey = accountPrefix + searchKey;
				firstKey = accountPrefix + firstKey;
			}
			if (myLogger.isLoggable(Level.FINEST)) {
				myLogger.log(Level.FINEST, "search", new Object[] { searchKey, firstKey });
			}
			short msgType = getMessageForIndexSearch(iType, flags);
			ArchiveClient.this.setCurrentDatabase(myName);
			Message msg = new Message(msgType);
			if (iType.indexByNumber()) {
				msg.addShort((short) iType.getIndex());
			} else {
				msg.addString(iType.getName());
			}
			msg.addString(firstKey);
			msg.addString(searchKey);
			Response res = msg.sendReceive();
			List results = new ArrayList();
			for (int ndx = 0; ndx < res.getCount(); ndx++) {
				StringSplitter splitter = StringSplitter.split(res.getString(), "\0");
				String match = splitter.nextPiece();
				String matchAccount = null;
				if (iType.requiresAccount()) {
					matchAccount = match;
					match = splitter.nextPiece();
				}
				myLogger.log(Level.FINEST, "got match", match);
				// value not used
				res.getLong();
				Response infoBlock = res.getCompressedBlock(Endian.BIG_ENDIAN);
				if (!exact || match.equals(searchString)) {
					Document document = new Document(match, new DocumentInfo(infoBlock));
					if ((accountNumber == null) || accountNumber.equals(matchAccount)) {
						results.add(document);
					} else {
						myLogger.log(Level.FINEST, "skip match from wrong account", matchAccount);
					}
				}
			}
			return results;
		}

	}

	/**
	 * Methods for document information.
	 */
	public static class Document extends ClientBase.Document {
		/** account number */
		protected String myAccount;

		/** address */
		protected String myAddress;

		/** date */
		protected String myDate;

		/** GUID*/
		protected String myGUID;
		
		/** instance GUID */
		protected String myInstanceGUID;
		
		/** invoice */
		protected String myInvoice;

		/** name of recipient */
		protected String myName;

		/** number of pages */
		protected int myPageCount;

		/** number of sections in document */
		protected int mySectionCount;

		/** type of document */
		protected String myDocType;
		
		/** match text */
		protected String myMatch;

		/**
		 * Creates a document from its match text and document information.
		 */
		protected Document(String match, DocumentInfo info) {
			myMatch = match;
			myAccount = info.getValue("doc.account");
			myAddress = info.getValue("doc.address");
			myDate = info.getValue("doc.date");
			myGUID = info.getValue("doc.guid");
			myInstanceGUID = info.getValue("docInstanceID");
			myInvoice = info.getValue("doc.invoice");
			myName = info.getValue("doc.name");
			// parseInt throws NumberFormatException when doc.pages or doc.sections is missing or
			// not numeric.
			myPageCount = Integer.parseInt(info.getValue("doc.pages"));
			mySectionCount = Integer.parseInt(info.getValue("doc.sections"));
			myDocType = info.getValue("doc.type");
		}

		public String getAccountNumber() {
			return myAccount;
		}
		
		public String getAddress() {
			return myAddress;
		}
		
		public String getDate() {
			return myDate;
		}
		
		public String getDocType(){
			return myDocType;
		}

		public String getGUID(){
			return myGUID;
		}
		public String getInstanceGUID(){
			return myInstanceGUID;
		}
		public String getInvoice(){
			return myInvoice;
		}
		
		public String getMatch() {
			return myMatch;
		}

		public String getName() {
			return myName;
		}

		public int getPageCount(){
			return myPageCount;
		}
		public int getSectionCount(){
			return mySectionCount;
		}

		/**
		 * Documents are ordered by match text first, then by every other field. This compares the
		 * same fields that equals uses, so a TreeSet drops only documents that are equal in every
		 * field.
		 */
		public int compareTo(Object obj) {
			Document other = (Document) obj;
			int result = CompareToHelper.compareTo(myMatch, other.myMatch);
			if (result == 0) {
				result = CompareToHelper.compareTo(myGUID, other.myGUID);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(myInstanceGUID, other.myInstanceGUID);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(myAccount, other.myAccount);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(myName, other.myName);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(myInvoice, other.myInvoice);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(myAddress, other.myAddress);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(myDate, other.myDate);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(myDocType, other.myDocType);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(myPageCount, other.myPageCount);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(mySectionCount, other.mySectionCount);
			}
			return result;
		}

		public boolean equals(Object obj) {
			boolean result = false;
			if (obj instanceof Document) {
				Document other = (Document) obj;
				result = EqualsHelper.equals(myMatch, other.myMatch) && EqualsHelper.equals(myGUID, other.myGUID) && EqualsHelper.equals(myInstanceGUID, other.myInstanceGUID) && 
				EqualsHelper.equals(myAccount, other.myAccount) && EqualsHelper.equals(myName, other.myName) && EqualsHelper.equals(myInvoice, other.myInvoice) &&
				EqualsHelper.equals(myAddress, other.myAddress) && EqualsHelper.equals(myDate, other.myDate) &&	EqualsHelper.equals(myDocType, other.myDocType) && 
				EqualsHelper.equals(myPageCount, other.myPageCount) &&	EqualsHelper.equals(mySectionCount, other.mySectionCount);						
			}
			return result;
		}

		/**
		 * This hashes exactly the fields that equals compares, so equal documents hash alike.
		 */
		public int hashCode() {
			int result = 23;
			result = HashCodeHelper.hashCode(result, myMatch);
			result = HashCodeHelper.hashCode(result, myGUID);
			result = HashCodeHelper.hashCode(result, myInstanceGUID);
			result = HashCodeHelper.hashCode(result, myAccount);
			result = HashCodeHelper.hashCode(result, myName);
			result = HashCodeHelper.hashCode(result, myInvoice);
			result = HashCodeHelper.hashCode(result, myAddress);
			result = HashCodeHelper.hashCode(result, myDate);
			result = HashCodeHelper.hashCode(result, myDocType);
			result = HashCodeHelper.hashCode(result, myPageCount);
			result = HashCodeHelper.hashCode(result, mySectionCount);
			
			return result;
		}
	}

	/**
	 * Methods for account information.
	 */
	public static class Account extends ClientBase.Account {
		/** address of account */
		protected String myAddress;

		/** contact name */
		protected String myName;

		/**
		 * Creates an account from its account information.
		 */
		protected Account(Database database, String match, AccountInfo accountInfo) {
			super(database, match, accountInfo.getValue("cust.account"));
			myAddress = accountInfo.getValue("cust.address");
			myName = accountInfo.getValue("cust.name");
		}

		public String getMatch() {
			return myMatch;
		}

		public String getName() {
			return myName;
		}

		public String getAddress() {
			return myAddress;
		}

		/**
		 * Account ordering is the base ordering, then name, then address, which matches the fields
		 * checked in equals.
		 */
		public int compareTo(Object obj) {
			Account other = (Account) obj;
			int result = super.compareTo(other);
			if (result == 0) {
				result = CompareToHelper.compareTo(myName, other.myName);
			}
			if (result == 0) {
				result = CompareToHelper.compareTo(myAddress, other.myAddress);
			}
			return result;
		}

		public boolean equals(Object obj) {
			boolean result = false;
			if (obj instanceof Account) {
				Account other = (Account) obj;
				result = super.equals(other) && EqualsHelper.equals(myName, other.myName)
						&& EqualsHelper.equals(myAddress, other.myAddress);
			}
			return result;
		}

		public int hashCode() {
			return HashCodeHelper.hashCode(HashCodeHelper.hashCode(super.hashCode(), myName), myAddress);
		}
	}

	protected class AccountInfo extends InfoRecord {
		private Map myValues = new TreeMap();

		public AccountInfo(Response res) throws IOException {
			super(res);
			// Each row is a key and value pair. When a key repeats, the later row overwrites the
			// earlier one.
			for (int ndx = 0; ndx < myRows; ndx++) {
				myValues.put(myData[ndx][0], myData[ndx][1]);
			}
		}

		public String getValue(String key) {
			return (String) myValues.get(key);
		}
	}

	protected class DocumentInfo extends InfoRecord {
		private Map myValues = new TreeMap();

		public DocumentInfo(Response res) throws IOException {
			super(res);
			for (int ndx = 0; ndx < myRows; ndx++) {
				myValues.put(myData[ndx][0], myData[ndx][1]);
			}
		}

		public String getValue(String key) {
			return (String) myValues.get(key);
		}
	}

	/** Messages to request an index search */
	private static final short[] myMessagesForIndexSearch = { GetMatchAllInfoMaskNamed, GetMatchAllHintMaskNamed,
			GetMatchAllInfoMaskNamedReverse, GetMatchAllHintMaskNamedReverse, GetMatchAllInfoMask, GetMatchAllHintMask,
			GetMatchAllInfoMaskReverse, GetMatchAllHintMaskReverse };

	/** Messages to request a ranged index search */
	private static final short[] myMessagesForRangedIndexSearch = { GetMatchAllInfoMaskNamedRanged, GetMatchAllHintMaskNamedRanged,
			GetMatchAllInfoMaskRanged, GetMatchAllHintMaskRanged };

	/** Name for the databases cache entry */
	private static final String CacheDatabases = "Databases";

	/** Name for the databaseNamesAndDesc cache entry */
	private static final String CacheDatabaseNamesAndDesc = "DatabaseNamesAndDesc";

	/** Name for the database settings cache entry name prefix */
	private static final String CacheDatabaseSettings = "DatabaseSettings-";

	/** Name for the index searches cache entry name prefix */
	private static final String CacheIndexSearches = "IndexSearches-";

}
