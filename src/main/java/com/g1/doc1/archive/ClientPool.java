package com.g1.doc1.archive;

import com.g1.doc1.ObjectPool;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A pool of clients of one server and database. Each new client connects and
 * selects the pool's database.
 */
public abstract class ClientPool extends ObjectPool {
    protected ClientPool(InetAddress address, int port, String dbName, int minPoolSize, int maxPoolSize, int poolGetWaitTimeout)
        throws PoolObjectCreationException {
        super(minPoolSize, maxPoolSize, poolGetWaitTimeout);
        myAddress = address;
        myPort = port;
        myDatabaseName = dbName;
        fill();
    }

    /** @return a new, not yet connected client */
    abstract protected ClientBase createClient();

    /** @return a connected client, or null when none is free within the wait time */
    public ClientBase getNextAvailableClient() throws PoolObjectCreationException {
        return (ClientBase) getObject();
    }

    /** gives a client back; one that is no longer available() is closed and replaced */
    public void release(ClientBase client) throws PoolObjectCreationException {
        releaseObject(client);
    }

    protected Object createObject() throws PoolObjectCreationException {
        ClientBase client = createClient();
        try {
            client.connect(myAddress, myPort);
            client.setCurrentDatabase(myDatabaseName);
        } catch (IOException e) {
            throw new PoolObjectCreationException("unable to connect to " + myAddress + ":" + myPort, e);
        }
        return client;
    }

    protected void destroyObject(Object object) {
        try {
            ((ClientBase) object).close();
        } catch (IOException e) {
            // the connection is gone either way
        }
    }

    protected boolean isValid(Object object) {
        return ((ClientBase) object).available();
    }

    protected InetAddress myAddress;
    protected int myPort;
    protected String myDatabaseName;
}
