/*
 * Parses the command line, connects to a Render or Archive server, and then either lists indexes
 * and databases or runs one index search and prints or renders what it finds. The argument
 * handlers fill the fields below. The index handler also connects early so that it can look up the
 * search type and reject option combinations that don't fit it. run() then reuses that same
 * connection. search() picks an account or document path and a range or a one-shot search, and
 * each path ends in one of the output methods.
 */
package com.g1.doc1.archive;

import com.g1.doc1.cmdline.CommandLineException;
import com.g1.doc1.cmdline.CommandLineHandler;
import com.g1.doc1.cmdline.OptionArgumentHandler;
import com.g1.doc1.logging.ArchiveStyleLogFormatter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
  * RenderSearch is a command line utility for searching the Render Server.
  */
public class RenderSearch
{
   /////////////////////////////////////////////////////////////////////////////
   // fields
   /////////////////////////////////////////////////////////////////////////////
   protected IndexSearchType mySearchType = null;
   /**
    * Holds the mask, or the start of the range when -range is given. An empty argument is stored
    * as null, so a blank value means no mask rather than an empty one.
    */
   protected String myMaskOrBegin = "";
   /**
    * Holds the key to resume at, or the end of the range when -range is given. As with the mask,
    * an empty argument becomes null.
    */
   protected String myKeyOrEnd = null;
   protected boolean myOutputDocumentCommands = false;
   protected String myRenderFormat = null;
   protected boolean myListFormats = false;
   protected boolean myListIndexes = false;
   protected boolean myListDatabases = false;
   protected boolean myFollowAccountsToDocuments = false;
   protected String myRenderAddress = "localhost";
   /**
    * Zero means no port was given; initialize() swaps it for the default port of the chosen server
    * type before connecting.
    */
   protected int myRenderPort = 0;
   protected String myRenderDatabase = null;
   protected String mySpecificAccount = null;
   protected boolean myTimeOperations = false;
   protected boolean myArchiveServer = false;
   protected boolean myRangeSearch = false;
   protected boolean myRangeMustMatchFirst = false;
   /**
    * Three states: null leaves the index's own ordering alone, TRUE forces reverse and FALSE
    * ignores reverse. Any non-null value is rejected unless -archive is set.
    */
   protected Boolean myReverseOverride = null;
   /**
    * Created lazily in initialize() as an ArchiveClient or a RenderClient depending on -archive,
    * then kept for the rest of the run.
    */
   protected ClientBase myClient;

   // logging
   protected final static Logger myLogger = Logger.getLogger("com.g1.doc1.archive");
   /**
    * Static, so the -trace option handler can lower its level to FINEST along with the logger's
    * level.
    */
   protected final static Handler myConsoleLogHandler = new ConsoleHandler();

   /////////////////////////////////////////////////////////////////////////////
   // main
   /////////////////////////////////////////////////////////////////////////////
   public static void main(String[] commandLineArguments)
   {
      // Any failure, including a bad command line surfacing as an exception, prints the message
      // and stack trace and ends the process with status -1.
      try
      {
         // configure logging to the console
         myConsoleLogHandler.setFormatter(new ArchiveStyleLogFormatter());
         myConsoleLogHandler.setLevel(Level.INFO);
         myLogger.setLevel(Level.INFO);
         myLogger.addHandler(myConsoleLogHandler);

         // run program given the command line arguments
         RenderSearch main = new RenderSearch();
         // All work happens in run(). If getArguments rejects the command line, run() returns
         // without connecting or printing results.
         main.run(commandLineArguments);
      }
      catch(Throwable e)
      {
         System.err.println("Error: " + e.getMessage());
         e.printStackTrace(System.err);
         System.exit(-1);
      }
   }

   /////////////////////////////////////////////////////////////////////////////
   // methods
   /////////////////////////////////////////////////////////////////////////////
   /** Runs a RenderSearch command based on the provided args
     */
   public void run(String[] args) throws Exception
   {
      // parse/validate command line arguments
      if(getArguments(args))
      {
         // initialize...
         initialize();

         // get current time, if necessary
         long startTime = System.currentTimeMillis();

         // perform the search
         if(myListIndexes || myListDatabases)
         {
            // Both flags can be set together, in which case indexes are listed first and then
            // databases; no search runs in either case.
            if(myListIndexes)
            {
               // list search types
               list();
            }
            if(myListDatabases)
            {
               // list available databases
               listdb();
            }
         }
         else
         {
            // perform search
            search();
         }

         // show time, if necessary
         if(myTimeOperations)
            System.err.println("Took " + (System.currentTimeMillis() - startTime) + " ms");

         // close down client
         close();
      }
   }

   /** Gets command line arguments
     */
   private boolean getArguments(String[] args)
   {
      // Handlers only store values or check them. The index handler validates against the field
      // values as they stand when it runs, so those checks see only options that were applied
      // before it.
      CommandLineHandler handler = new CommandLineHandler("RenderSearch", "rendersearch.properties");

      handler.addOptionHandler("trace", "Enable trace messages from server client", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myConsoleLogHandler.setLevel(Level.FINEST);
            myLogger.setLevel(Level.FINEST);
         }
      });

      handler.addOptionHandler("list", "List supported indexes (needs no arguments)", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            // Shared flag pattern: a bare option means true, and a value goes through
            // Boolean.valueOf. So "TRUE" in any case gives true, and anything else, such as "yes",
            // gives false.
            myListIndexes = arg != null ? Boolean.valueOf(arg).booleanValue() : true;
            // Listing indexes doesn't need an index, so the required index argument becomes
            // optional.
            handler.setArgumentHandlerRequired("index", false);
         }
      });

      handler.addOptionHandler("archive", "Connect to an Archive server instead of a Render server", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myArchiveServer = arg != null ? Boolean.valueOf(arg).booleanValue() : true;
         }
      });

      handler.addOptionHandler("cmd", "Output Render commands for matching documents", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myOutputDocumentCommands = arg != null ? Boolean.valueOf(arg).booleanValue() : true;
         }
      });

      handler.addOptionHandler("render", "Render matching documents to files using the specified format", true, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myRenderFormat = arg;
         }
      });

      handler.addOptionHandler("listdb", "List available databases (needs no arguments)", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myListDatabases = arg != null ? Boolean.valueOf(arg).booleanValue() : true;
            handler.setArgumentHandlerRequired("index", false);
         }
      });

      handler.addOptionHandler("listfmt", "List available formats for matching documents", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myListFormats = arg != null ? Boolean.valueOf(arg).booleanValue() : true;
         }
      });

      handler.addOptionHandler("follow", "Find all documents for matching accounts", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myFollowAccountsToDocuments = arg != null ? Boolean.valueOf(arg).booleanValue() : true;
         }
      });

      handler.addOptionHandler("time", "Time the search operation", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myTimeOperations = arg != null ? Boolean.valueOf(arg).booleanValue() : true;
         }
      });

      handler.addOptionHandler("range", "Changes mask/key search to a range search", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myRangeSearch = arg != null ? Boolean.valueOf(arg).booleanValue() : true;
            // -range makes the begin value required. "-range false" makes it optional again.
            handler.setArgumentHandlerRequired("mask/begin", myRangeSearch);
         }
      });

      handler.addOptionHandler("matchfirst", "Range search must find start on first attempt", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myRangeMustMatchFirst = arg != null ? Boolean.valueOf(arg).booleanValue() : true;
         }
      });

      handler.addOptionHandler("addr", "Render Server address", true, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myRenderAddress = arg;
         }
      });

      handler.addOptionHandler("port", "Render Server port", true, new OptionArgumentHandler() {
         public void handle(String arg) throws CommandLineException
         {
            try
            {
               // A non-numeric port is reported as a command line error rather than surfacing as
               // NumberFormatException.
               myRenderPort = Integer.parseInt(arg);
            }
            catch(NumberFormatException e)
            {
               throw new CommandLineException("Invalid port: " + arg);
            }
         }
      });

      handler.addOptionHandler("db", "Render Server database", true, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myRenderDatabase = arg;
         }
      });

      handler.addOptionHandler("acct", "Specified account for indexes that require an account", true, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            mySpecificAccount = arg;
         }
      });

      handler.addOptionHandler("reverse", "Override index reverse indicator (true/false)", true, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            // The Boolean(String) constructor gives TRUE only for "true" in any case. Any other
            // text, such as "yes", gives FALSE and so selects SEARCH_IGNORE_REVERSE.
            myReverseOverride = new Boolean(arg);
         }
      });

      handler.addArgumentHandler("index", "Index to search", true, new OptionArgumentHandler() {
         public void handle(String arg) throws CommandLineException
         {
            // Connects here, not later, because the index number can only be resolved through the
            // current database. run() calls initialize() again, but the connection is then already
            // available and isn't reopened.
            try
            {
               // initialize in order to get the database
               initialize();

               // set search type
               mySearchType = myClient.getCurrentDatabase().getIndexSearch(Integer.parseInt(arg));

               // check search type
               if(mySearchType == null)
               {
                  // warn and show list of search types
                  System.err.println("Warning: specified search index is not available");
                  // An unknown index doesn't fail. The list flag is set, so run() prints the
                  // available indexes instead of searching.
                  myListIndexes = true;
               }
               else
               {
                  // check for account requirements
                  if(mySearchType.requiresAccount() && mySpecificAccount == null)
                     throw new CommandLineException("must specify account for selected search type", false);
                  // An account is both required by some indexes and forbidden for the others.
                  // Given an index that finds documents by account, a missing -acct is an error,
                  // and so is a stray -acct on any other index.
                  if(!mySearchType.requiresAccount() && mySpecificAccount != null)
                     throw new CommandLineException("specified account not required with selected search type", false);

                  // check for compatibility with account search
                  if(mySearchType.findsAccount())
                  {
                     // these options are mutually exclusive
                     if(myOutputDocumentCommands && !myFollowAccountsToDocuments)
                        throw new CommandLineException("-cmd option does not work for account results");
                     // For account results, -cmd and -render make sense only with -follow, which
                     // turns accounts into their documents. -listfmt isn't checked on this path.
                     if(myRenderFormat != null && !myFollowAccountsToDocuments)
                        throw new CommandLineException("-render option does not work for account results");
                  }
                  else
                  {
                     // search type is for documents; do not allow follow
                     if(myFollowAccountsToDocuments)
                        throw new CommandLineException("-follow option does not work for document results");

                     // count constraints for document search types
                     int constraints = 0;
                     // At most one of the three document output modes may be chosen. For example,
                     // -cmd with -listfmt counts 2 and is rejected, while -cmd alone counts 1 and
                     // passes.
                     if(myOutputDocumentCommands) constraints++;
                     if(myRenderFormat != null) constraints++;
                     if(myListFormats) constraints++;
                     if(constraints > 1)
                        throw new CommandLineException("-cmd, -render, and -listfmt are mutually exclusive, use only one at a time");
                  }
               }
            }
            catch(NumberFormatException e)
            {
               // Raised when the index text isn't an integer. An IOException from the lookup is
               // wrapped below with its cause kept.
               throw new CommandLineException("Index must be a number");
            }
            catch(IOException e)
            {
               throw new CommandLineException("Error communicating with the Render Server", e);
            }
         }
      });

      handler.addArgumentHandler("mask/begin", "Mask to search for (or begin of range)", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            // A blank argument becomes null, so it is treated as no mask at all rather than as an
            // empty mask.
            myMaskOrBegin = arg.length() > 0 ? arg : null;
         }
      });

      handler.addArgumentHandler("key/end", "Key to begin search at (or end of range)", false, new OptionArgumentHandler() {
         public void handle(String arg)
         {
            myKeyOrEnd = arg.length() > 0 ? arg : null;
         }
      });

      return handler.parse(args);
   }

   /** Initializes by connecting to server at given host and port
     */
   protected void initialize()
      throws UnknownHostException, IOException, CommandLineException
   {
      // reverse override only allowed with archive server
      if(!myArchiveServer && myReverseOverride != null)
         throw new CommandLineException("Render Server does not support override of search ordering", false);

      // get client and connect
      if(myClient == null)
         myClient = myArchiveServer ? new ArchiveClient() : new RenderClient();
      // Connects only when the client isn't already available, so the second call from run()
      // neither reconnects nor reselects the database.
      if(!myClient.available())
      {
         // default ports: 6001 for the archive server, 6003 for the render server
         if(myRenderPort == 0) myRenderPort = myArchiveServer ? 6001 : 6003;
         // The address may be a host name or a literal IP address. A name that can't be resolved
         // throws UnknownHostException, which is passed up.
         myClient.connect(InetAddress.getByName(myRenderAddress), myRenderPort);
         // The database is selected right after connecting. The check below catches a database
         // name the server didn't accept.
         if(myRenderDatabase != null) myClient.setCurrentDatabase(myRenderDatabase);
      }

      // check connection
      if(!myClient.available())
      {
         throw new CommandLineException("Unable to connect to specified host and port", false);
      }
      // Without -db the server's default database is used, and a null current database isn't
      // checked here.
      if(myRenderDatabase != null && myClient.getCurrentDatabase() == null)
      {
         throw new CommandLineException("Unable to connect to database", false);
      }
   }

   /** Shows list of search types
     */
   private void list()
      throws IOException
   {
      // get the searches
      Set searches = myClient.getCurrentDatabase().getIndexSearches();

      // show what is available
      System.out.println("Available searches:");
      // Each line shows the index number, its description, whether it finds accounts or documents,
      // and flags for date type, required account and reverse ordering.
      for(Iterator i = searches.iterator(); i.hasNext();)
      {
         IndexSearchType search = (IndexSearchType)i.next();
         System.out.print("   ");
         System.out.print(search.getIndex());
         System.out.print("\t");
         System.out.print(search.getDescription());
         System.out.print(" (");
         System.out.print(search.findsAccount() ? "account" : "document");
         System.out.print(")");
         // Only data type 1 adds a suffix. Every other type prints nothing extra.
         switch(search.getDataType())
         {
            case 1: // date index
               System.out.print(" (date)");
               break;
         }
         if(search.requiresAccount())
            System.out.print(" [give account]");
         if(search.reverseOrder())
            System.out.print(" [reverse order]");
         System.out.println();
      }
   }

   /** Shows list of available databases.
     */
   private void listdb()
      throws IOException
   {
      // get databases
      Set databases = myClient.getDatabases();

      // show what is available
      System.out.println("Available databases:");
      // Prints one tab-separated name and description per database, in whatever order the returned
      // Set iterates.
      for(Iterator i = databases.iterator(); i.hasNext();)
      {
         ClientBase.Database database = (ClientBase.Database)i.next();
         System.out.println("   " + database.getName() + "\t" + database.getDescription());
      }
   }

   /** Performs a search given initialized search parameters
     */
   private void search()
      throws CommandLineException, IOException
   {
      // Without -reverse neither direction flag is set.
      ClientBase.Database currentDatabase = myClient.getCurrentDatabase();
      // Builds the search option bits. For example, "-reverse true -matchfirst" gives
      // SEARCH_FORCE_REVERSE | SEARCH_ITERATOR_MUST_MATCH_FIRST. With no override and no
      // -matchfirst, options stays 0.
      int options = 0;
      if(myReverseOverride != null)
         options = (myReverseOverride.booleanValue() ? ClientBase.SEARCH_FORCE_REVERSE : ClientBase.SEARCH_IGNORE_REVERSE);
      if(myRangeMustMatchFirst)
         options |= ClientBase.SEARCH_ITERATOR_MUST_MATCH_FIRST;

      // There are four paths: accounts or documents, and range or not. A range search uses the
      // server's streaming iterator. Otherwise the whole result collection is fetched and then
      // wrapped in an adapter, so both paths share one output code path.
      if(mySearchType.findsAccount())
      {
         // process results as accounts
         if(myRangeSearch)
            processAccounts(currentDatabase.getAccountSearchIterator(mySearchType, myMaskOrBegin, myKeyOrEnd, options));
         else
            processAccounts(new CollectionAccountIterator(currentDatabase.searchForAccounts(mySearchType, myMaskOrBegin, myKeyOrEnd, options)));
      }
      else
      {
         // process results as documents
         if(myRangeSearch)
            outputDocumentResults(currentDatabase.getDocumentSearchIterator(mySpecificAccount, mySearchType, myMaskOrBegin, myKeyOrEnd, options));
         else
            outputDocumentResults(new CollectionDocumentIterator(currentDatabase.searchForDocuments(mySpecificAccount, mySearchType, myMaskOrBegin, myKeyOrEnd, options)));
      }
   }

   /** Processes an account iterator, looking for documents if necessary
     */
   private void processAccounts(ClientBase.AccountIterator iter)
      throws CommandLineException, IOException
   {
      // if we are supposed to find documents for these accounts, then do it
      if(myFollowAccountsToDocuments)
      {
         // follow the accounts
         outputDocumentResults(myClient.getCurrentDatabase().getAccountDocumentIterator(iter));
      }
      else
      {
         // just output the account results
         outputAccountResults(iter);
      }
   }

   /** Outputs account search results from the iterator of accounts
     */
   private void outputAccountResults(ClientBase.AccountIterator iter)
      throws IOException
   {
      // show what is available
      System.out.println("Matching accounts:");
      int count = 0;
      for(ClientBase.Account account; iter.hasNext();)
      {
         account = iter.nextAccount();
         System.out.print("    ");
         System.out.print(account.getAccountNumber());
         outputOptionalAccountInfo(account.getName());
         outputOptionalAccountInfo(account.getAddress());
         System.out.print(" (");
         System.out.print(account.getMatch());
         System.out.println(")");
         count++;
      }
      if(count == 0)
         System.out.println("    <none>");
   }

   /** Helper method used to display an account info field
     */
   private void outputOptionalAccountInfo(String info)
   {
      // A null or empty name or address is skipped entirely, so no dangling " - " separator
      // appears.
      if(info != null && info.length() > 0)
      {
         System.out.print(" - ");
         System.out.print(info);
      }
   }

   /** Outputs the results of the document search from the iterator of documents
     */
   private void outputDocumentResults(ClientBase.DocumentIterator iter)
      throws IOException, CommandLineException
   {
      // get format type, if supplied
      FormatType formatType = null;
      // Lower-cased from the format's name for use as the output file extension.
      String formatName = null;
      if(myRenderFormat != null)
      {
         // Rendering needs RenderClient documents, so it is refused when -archive is set. This
         // also covers -follow with -render, which the index handler lets through.
         if(myArchiveServer)
            throw new CommandLineException("-render option does not function with -archive selected");
         // The format lookup is case-insensitive from the user's side, because the argument is
         // upper-cased first.
         formatType = FormatType.getFormatType(myRenderFormat.toUpperCase());
         if(formatType == null)
            throw new CommandLineException("Unknown render format: " + myRenderFormat);
         formatName = formatType.getName().toLowerCase();
      }
      // Render commands and formats need a RenderClient.Document too.
      if(myArchiveServer && (myOutputDocumentCommands || myListFormats))
         throw new CommandLineException("-cmd and -listfmt options do not function with -archive selected");

      // show what is available
      if(formatType == null && !myOutputDocumentCommands)
         System.out.println("Matching documents:");
      // Drops duplicates, such as a document reached through two accounts under -follow. TreeSet
      // orders and compares by compareTo, so documents must be mutually Comparable.
      Set renderedDocuments = new TreeSet();
      for(ClientBase.Document document; iter.hasNext();)
      {
         // Stays null for the archive server. It is only dereferenced under -render, -cmd or
         // -listfmt, which the checks above refuse with -archive.
         RenderClient.Document rdocument = null;
         document = iter.nextDocument();

         // get client base document as a render document
         if(!myArchiveServer)
            rdocument = (RenderClient.Document)document;

         // if we have not done a render for this document, yet, then handle it
         if(!renderedDocuments.contains(document))
         {
            // add to set of rendered documents
            renderedDocuments.add(document);

            // check to see if we are rendering to files
            if(formatType != null)
            {
               // Builds "render-<account>-<date>.<format>" and then strips spaces and slashes. For
               // example, account "12 34", date "01/02" and format "text" give
               // "render-1234-0102.text". The file goes into the working directory, and an
               // existing file of that name is overwritten.
               StringBuffer buff = new StringBuffer("render-");
               buff.append(document.getAccountNumber());
               buff.append("-");
               buff.append(document.getDate());
               buff.append(".");
               buff.append(formatName);

               // do render document to file
               rdocument.performRenderToStream(
                  new FileOutputStream(buff.toString().replaceAll("[ /]", "")),
                  formatType, 800, 1, rdocument.getPageCount(formatType), Rotation.NONE);
            }
            else
            {
               // either perform output render commands or just show the document
               System.out.print(
                  myOutputDocumentCommands ?
                    rdocument.getRenderCommand(FormatType.TEXT) :
                    ("   " + document.getAccountNumber() + " " + document.getDate() + " (" + document.getMatch() + ")"));

               // check to see if we should display available formats
               if(myListFormats)
               {
                  System.out.print(" [");
                  int count = 0;
                  // count only decides when to print a comma, so the output reads like "[A,B,C]"
                  // with no trailing separator.
                  for(Iterator i = rdocument.getAvailableFormatTypes().iterator(); i.hasNext(); count++)
                  {
                     if(count > 0) System.out.print(",");
                     System.out.print(((FormatType)i.next()).getName());
                  }
                  System.out.print("]");
               }

               // end with a newline character
               System.out.println();
            }
         }
      }
      if(formatType == null && renderedDocuments.size() == 0)
      {
         // did not find any documents
         System.out.println("    <none>");
      }
   }

   /** Closes down resources
     */
   private void close()
      throws IOException
   {
      // Run on the success path only. If the search throws, the exception propagates to main,
      // which exits the process.
      myClient.close();
   }

   /////////////////////////////////////////////////////////////////////////////
   // inner classes
   /////////////////////////////////////////////////////////////////////////////
   protected static class CollectionDocumentIterator
      implements ClientBase.DocumentIterator
   {
      /**
       * Adapts an in-memory collection to the document iterator used for streamed results. myNext
       * holds one read-ahead element, and null means nothing is buffered. A null element in the
       * collection therefore reads as the end of iteration.
       */
      private Iterator myIterator;
      private ClientBase.Document myNext;

      public CollectionDocumentIterator(Collection documents)
      {
         myIterator = documents.iterator();
      }

      /**
       * The collection is already in memory, so there is nothing to wait for and the timeout is
       * ignored.
       */
      public void setTimeout(long millis) { }

      /**
       * Takes the buffered element and clears the buffer, so the following hasNext() reads ahead
       * again.
       */
      public ClientBase.Document nextDocument()
      {
         if(!hasNext()) throw new NoSuchElementException();
         ClientBase.Document next = myNext;
         myNext = null;
         return next;
      }

      /**
       * Unlike nextDocument(), it leaves the element buffered, so repeated peeks return the same
       * document.
       */
      public ClientBase.Document peekNextDocument()
      {
         if(!hasNext()) throw new NoSuchElementException();
         return myNext;
      }

      public boolean hasNext()
      {
         // Reads ahead at most one element, and only when the buffer is empty. Repeated hasNext()
         // calls therefore don't skip elements.
         if(myNext == null && myIterator.hasNext())
            myNext = (ClientBase.Document)myIterator.next();
         return myNext != null;
      }

      /**
       * The untyped next() and peekNext() delegate to the typed methods, so both views share one
       * read-ahead buffer.
       */
      public Comparable next()
      {
         return nextDocument();
      }

      public Comparable peekNext()
      {
         return peekNextDocument();
      }
   }

   /**
    * Account counterpart of the document adapter, wrapping the collection from a non-range account
    * search. It has the same one-element read-ahead and the same end-on-null behavior.
    */
   protected static class CollectionAccountIterator
      implements ClientBase.AccountIterator
   {
      private Iterator myIterator;
      private ClientBase.Account myNext;

      public CollectionAccountIterator(Collection accounts)
      {
         myIterator = accounts.iterator();
      }

      /**
       * Ignored, since all accounts are already in memory.
       */
      public void setTimeout(long millis) { }

      /**
       * Takes the buffered account and clears the buffer, so the following hasNext() reads ahead
       * again.
       */
      public ClientBase.Account nextAccount()
      {
         if(!hasNext()) throw new NoSuchElementException();
         ClientBase.Account next = myNext;
         myNext = null;
         return next;
      }

      /**
       * Returns the buffered account without consuming it, so repeated peeks return the same
       * account.
       */
      public ClientBase.Account peekNextAccount()
      {
         if(!hasNext()) throw new NoSuchElementException();
         return myNext;
      }

      public boolean hasNext()
      {
         // Reads ahead only when nothing is buffered, so repeated calls return the same answer
         // without advancing.
         if(myNext == null && myIterator.hasNext())
            myNext = (ClientBase.Account)myIterator.next();
         return myNext != null;
      }

      /**
       * The untyped methods share the same read-ahead buffer as nextAccount() and
       * peekNextAccount().
       */
      public Comparable next()
      {
         return nextAccount();
      }

      public Comparable peekNext()
      {
         return peekNextAccount();
      }
   }
}
