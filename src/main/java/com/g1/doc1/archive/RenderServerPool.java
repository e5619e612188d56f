package com.g1.doc1.archive;

import com.g1.doc1.ObjectPool;

import java.net.InetAddress;

/**
  * A class for obtaining RenderClients from multiple pools that are built
  * from each known RenderServer.
  */
public class RenderServerPool
  extends ServerPool
{
  /**
    * Overridden method that should create client pools of the appropriate
    * type.
    */
  protected ClientPool createClientPool
    (InetAddress address, int port, String dbName, int minPoolSize,
     int maxPoolSize, int poolGetWaitTimeout)
  throws ObjectPool.PoolObjectCreationException
  {
    // Every server added to this pool gets a RenderClientPool, so the clients handed out are
    // RenderClients.
    return new RenderClientPool
      (address, port, dbName, minPoolSize, maxPoolSize,poolGetWaitTimeout);
  }
}
