package com.g1.doc1;

import java.util.HashMap;
import java.util.Map;

/**
 * A map whose entries stay valid for a fixed time after they are put.
 */
public class CacheMap {
    /** how long an entry stays valid: five minutes */
    public static final long VALID_MILLIS = 5 * 60 * 1000L;

    public synchronized Object getValid(Object key) {
        Object[] entry = (Object[]) myEntries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= ((Long) entry[0]).longValue()) {
            myEntries.remove(key);
            return null;
        }
        return entry[1];
    }

    public synchronized void put(Object key, Object value) {
        myEntries.put(key, new Object[] {new Long(System.currentTimeMillis() + VALID_MILLIS), value});
    }

    public synchronized void clear() {
        myEntries.clear();
    }

    private Map myEntries = new HashMap();
}
