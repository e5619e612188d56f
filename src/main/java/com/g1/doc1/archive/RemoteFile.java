package com.g1.doc1.archive;

import java.io.IOException;
import java.util.Map;

/**
 * A file on the Archive server, as a directory listing gives it.
 */
public class RemoteFile {
    /**
     * Reads the response's entries, each a name and a size, into the map under their names.
     */
    static void getDirectory(Map files, ClientBase.Response res) throws IOException {
        for (int ndx = 0; ndx < res.getCount(); ndx++) {
            String name = res.getString();
            files.put(name, new RemoteFile(res.getLong()));
        }
    }

    protected RemoteFile(long size) {
        myFileSize = size;
    }

    public long getFileSize() {
        return myFileSize;
    }

    protected long myFileSize;
}
