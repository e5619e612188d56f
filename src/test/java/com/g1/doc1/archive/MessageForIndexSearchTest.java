/*
 * Checks which message number ArchiveClient picks for an index search built from the reverse and
 * byChar settings, which accept strings such as 0, 1, yes, true, n and no. Search flags can force
 * or ignore the index's reverse order, and ranged searches depend on byChar alone.
 */
package com.g1.doc1.archive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The message ArchiveClient picks for index searches built from Archive
 * settings ("name,field,reverse,byChar").
 */
public class MessageForIndexSearchTest {
    private static IndexSearchType fromSettings(String reverse, String byChar) {
        return new IndexSearchType("NAME", 1, reverse, byChar);
    }

    @Test
    public void plainSearchFollowsReverseAndByNumber() {
        assertEquals(74, ArchiveClient.getMessageForIndexSearch(fromSettings("0", "1"), 0));
        assertEquals(84, ArchiveClient.getMessageForIndexSearch(fromSettings("Yes", "TRUE"), 0));
        assertEquals(67, ArchiveClient.getMessageForIndexSearch(fromSettings("n", "0"), 0));
        // A null byChar gives 79, not the 84 of reverse with byChar TRUE, so null does not count
        // as true.
        assertEquals(79, ArchiveClient.getMessageForIndexSearch(fromSettings("true", null), 0));
    }

    @Test
    public void searchFlagsOverrideTheIndexOrder() {
        assertEquals(84, ArchiveClient.getMessageForIndexSearch(fromSettings("0", "1"), ClientBase.SEARCH_FORCE_REVERSE));
        // SEARCH_IGNORE_REVERSE on a reverse index gives the same 74 as a forward index with the
        // same byChar.
        assertEquals(74, ArchiveClient.getMessageForIndexSearch(fromSettings("1", "1"), ClientBase.SEARCH_IGNORE_REVERSE));
    }

    @Test
    public void rangedSearchFollowsByNumberOnly() {
        // Reverse is 1 in one call and 0 in the other; the results differ only because byChar
        // does.
        assertEquals(183, ArchiveClient.getMessageForRangedIndexSearch(fromSettings("1", "y")));
        assertEquals(185, ArchiveClient.getMessageForRangedIndexSearch(fromSettings("0", "no")));
    }
}
