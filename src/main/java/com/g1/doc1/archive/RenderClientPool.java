/*
 * Ties the generic client pool to Render servers by having createClient return RenderClient
 * instances, which the base pool then connects and points at the database.
 */
package com.g1.doc1.archive;

import java.net.InetAddress;

/**
 * A pool of RenderClients of one Render server.
 */
public class RenderClientPool extends ClientPool {
    public RenderClientPool(InetAddress address, int port, String dbName, int minPoolSize, int maxPoolSize, int poolGetWaitTimeout)
        throws PoolObjectCreationException {
        super(address, port, dbName, minPoolSize, maxPoolSize, poolGetWaitTimeout);
    }

    protected ClientBase createClient() {
        return new RenderClient();
    }
}
