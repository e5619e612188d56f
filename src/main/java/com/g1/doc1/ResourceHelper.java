package com.g1.doc1;

import java.io.InputStream;

/**
 * Finds resources on the class path.
 */
public class ResourceHelper {
    /**
     * @return the resource beside the class, else the same name at the class path's root, else null
     */
    public static InputStream getResourceAsStream(Class owner, String name) {
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            in = owner.getResourceAsStream("/" + name);
        }
        return in;
    }
}
