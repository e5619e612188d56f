package com.g1.doc1.archive;

import com.g1.doc1.util.CompareToHelper;
import com.g1.doc1.util.EqualsHelper;

import java.io.IOException;
import java.util.Iterator;

/**
 * A search a database offers through one of its indexes, ordered by index then
 * name. The flags string says what it does: A finds accounts, D finds
 * documents, K needs an account, R runs in reverse order, N is addressed by
 * number, G finds a document by master GUID and I by instance GUID. Data type
 * 1 is a date index.
 */
public class IndexSearchType implements Comparable {
    public static final String FindsDocumentByMasterGUID = "G";
    public static final String FindsDocumentByInstanceGUID = "I";

    public IndexSearchType(String name, int index, String flags, String description, int dataType) {
        myName = name;
        myIndex = index;
        myFlags = (flags == null) ? "" : flags;
        myDescription = description;
        myDataType = dataType;
    }

    /** an index as the Render server lists it: no name, data type 0 */
    public IndexSearchType(int index, String flags, String description) {
        this(null, index, flags, description, 0);
    }

    /** an account index as the Archive server's settings give it */
    public IndexSearchType(String name, int index, String matchReverse, String matchByChar) {
        this(name, index, "A" + (isTrue(matchReverse) ? "R" : "") + (isTrue(matchByChar) ? "" : "N"), name, 0);
    }

    private static boolean isTrue(String value) {
        return (value != null) && (value.equals("1") || value.equalsIgnoreCase("y")
            || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
    }

    /** @return the first of the database's index searches of that kind, else null */
    public static IndexSearchType find(ClientBase.Database database, String kind) throws IOException {
        for (Iterator iter = database.getIndexSearches().iterator(); iter.hasNext(); ) {
            IndexSearchType type = (IndexSearchType) iter.next();
            if (type.hasFlag(kind.charAt(0))) {
                return type;
            }
        }
        return null;
    }

    /** @return the database's index search of that number, else null */
    public static IndexSearchType findByIndex(ClientBase.Database database, int index) throws IOException {
        for (Iterator iter = database.getIndexSearches().iterator(); iter.hasNext(); ) {
            IndexSearchType type = (IndexSearchType) iter.next();
            if (type.myIndex == index) {
                return type;
            }
        }
        return null;
    }

    public String getName() { return myName; }
    public int getIndex() { return myIndex; }
    public String getFlags() { return myFlags; }
    public String getDescription() { return myDescription; }
    public int getDataType() { return myDataType; }

    public boolean findsAccount() { return hasFlag('A'); }
    public boolean findsDocument() { return hasFlag('D'); }
    public boolean requiresAccount() { return hasFlag('K'); }
    public boolean reverseOrder() { return hasFlag('R'); }
    public boolean indexByNumber() { return hasFlag('N'); }

    protected boolean hasFlag(char flag) {
        return myFlags.indexOf(flag) >= 0;
    }

    public int compareTo(Object o1) {
        IndexSearchType other = (IndexSearchType) o1;
        int result = CompareToHelper.compareTo(myIndex, other.myIndex);
        if (result == 0) {
            result = CompareToHelper.compareTo(myName, other.myName);
        }
        return result;
    }

    public boolean equals(Object o1) {
        return (o1 instanceof IndexSearchType) && (myIndex == ((IndexSearchType) o1).myIndex)
            && EqualsHelper.equals(myName, ((IndexSearchType) o1).myName);
    }

    public int hashCode() {
        return myIndex;
    }

    public String toString() {
        return myIndex + " " + myDescription + " (" + myFlags + ")";
    }

    protected String myName;
    protected int myIndex;
    protected String myFlags;
    protected String myDescription;
    protected int myDataType;
}
