package com.g1.doc1.archive;

import com.g1.doc1.ObjectPool;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages connections to a pool of servers. A process that uses this object
 * only deals with objects of interface type <code>ClientBase</code>. The
 * ServerPool will take care of releasing the connections back to the client
 * pools appropriately when they are returned.
 */
public abstract class ServerPool
{
  ///////////////////////////////////////////////////////////////////////////
  // fields
  ///////////////////////////////////////////////////////////////////////////
  /** the client pools for each server */
  protected ArrayList myServers;

  /** maps client to a server */
  protected Map myClientServers;

  /** used for simple round-robin */
  protected int myRoundRobin;

  /** used to find out when a client is released. Key is ClientBase, value
    * is a List of NotifyOnPoolRelease interfaces */
  protected Map myNotifyOnRelease;

  ///////////////////////////////////////////////////////////////////////////
  // Interfaces
  ///////////////////////////////////////////////////////////////////////////
    public interface NotifyOnPoolRelease {
        /** called when client has been released */
        public void notifyReleased(ClientBase client);
    }

  ///////////////////////////////////////////////////////////////////////////
  // construction
  ///////////////////////////////////////////////////////////////////////////
    public ServerPool() {
        myNotifyOnRelease = new HashMap();
        myServers = new ArrayList();
        myClientServers = new HashMap();
    }

  ///////////////////////////////////////////////////////////////////////////
  // methods
  ///////////////////////////////////////////////////////////////////////////
  /**
    * Returns a copy of the current list of client pools.
    */
  public synchronized ArrayList getCurrentPools()
  {
    return new ArrayList(myServers);
  }

  /** @see #getNextAvailableClient(int) */
  public ClientBase getNextAvailableClient()
    throws ObjectPool.PoolObjectCreationException
  {
    // Allows three attempts per server. With no servers, maxTries is 0 and null is returned at
    // once.
    return getNextAvailableClient(3 * numServers());
  }

  /**
    * @param maxTries the maximum number of tries to do before giving up.
    * @return a ClientBase from one of the clients pools, if it is available and
    * one can be initialized within maxTries number of tries, else null
    */
  public ClientBase getNextAvailableClient(int maxTries)
    throws ObjectPool.PoolObjectCreationException
  {
    ClientBase nextClient = null;
    ClientPool pool = null;
    // Each attempt moves on to the next server. The result is null if every attempt finds its pool
    // full.
    while (nextClient == null && maxTries-- > 0)
    {
       synchronized (this)
       {
           if(myServers.size() == 0)
               return null;
           // The index is taken modulo the current size because servers can be added or removed
           // between calls.
           int nextServer = myRoundRobin % (myServers.size());
           myRoundRobin = (myRoundRobin + 1) % (myServers.size());
           pool = (ClientPool)myServers.get(nextServer);

           // Lock order is this pool first, then the client pool. Any other code taking both locks
           // must use the same order.
           synchronized(pool)
           {
               // A pool is asked only if it has an idle client or room to create one. A full pool
               // is skipped in favour of the next server.
               if(pool.getAvailableCount() > 0 ||
                  pool.getInUseCount() < pool.getMaxPoolSize())
               {
                 nextClient = pool.getNextAvailableClient();
               }
           }
       }
       // Yields outside the lock so that other threads can take it between attempts.
       Thread.yield(); // let some other thread get some of the lock
    }
    if (nextClient != null)
    {
        synchronized (this) // take lock and register which server for a client
        {
            // The pool is recorded so that releaseClient can return the client to it and
            // notifyOnRelease can accept it.
            myClientServers.put(nextClient, pool);
        }
    }
    return nextClient;
  }

  public synchronized void addServer
    (InetAddress address, int port, String dbName, int minPoolSize,
     int maxPoolSize, int poolGetWaitTimeout)
  throws ObjectPool.PoolObjectCreationException
  {
    myServers.add(createClientPool(address, port , dbName, minPoolSize, maxPoolSize,poolGetWaitTimeout));
  }

  abstract protected ClientPool createClientPool
    (InetAddress address, int port, String dbName, int minPoolSize,
     int maxPoolSize, int poolGetWaitTimeout)
  throws ObjectPool.PoolObjectCreationException ;

  /** remove servers and all client pools */
  public synchronized void destroy()
  {
    while(myServers.size() > 0) {
        ClientPool pool = (ClientPool) myServers.remove(0);
        pool.destroy();  // destroy connection pool
     }
  }

  /** destroy all client pools; when forced, only if no clients are in use */
  public void destroy(boolean forced)
  {
      if(forced) {
          synchronized (this) {
              // A forced destroy with clients still in use does nothing at all, and does not
              // report this.
              if(myClientServers.size() == 0) { // safe if no clients are in use
                  while(myServers.size() > 0) {
                      ClientPool pool = (ClientPool) myServers.remove(0);
                      pool.destroy(forced);   // destroy connection pool
                  }
              }
          }
      }
      else {
          // A non-forced destroy removes the pools even while clients are in use.
          destroy();
      }
  }
  /** remove servers and all client pools and get ready for more */
  public synchronized void initialize()
  {
    destroy();         // get rid of used pools
    // Clears the round-robin counter so that the next request starts at the first server added.
    myRoundRobin = 0;  // start back at 0
  }

  /** @return number of servers */
  public synchronized int numServers()
  {
    return myServers.size();
  }

  /**
   * Releases a client back to its pool.
   */
  public void releaseClient(ClientBase client) throws ObjectPool.PoolObjectCreationException
  {
    ClientPool pool;
    synchronized (this)
    {
      // Unknown or already released clients are ignored, because their mapping is gone.
      pool = (ClientPool)myClientServers.remove(client);
      if (pool != null)
      {
          pool.release(client);
      }
    }
    if (pool != null)
    {
        notifyReleased(client);
    }
  }

  /** notify anyone that client has been released */
  protected void notifyReleased(ClientBase client) {
      List lst = null;
      synchronized (this) {
          // The listeners are removed under the lock, so each registration fires at most once.
          // They are called outside the lock, so a listener may call back into this pool.
          lst = (List) myNotifyOnRelease.remove(client);
      }
      if(lst != null) {
          for(Iterator itr = lst.iterator(); itr.hasNext();) {
              NotifyOnPoolRelease notify = (NotifyOnPoolRelease) itr.next();
              notify.notifyReleased(client);
          }
     }
  }

  /**
   * Keep track of when a client is released.  This can be used from another thread
   * to wait for when a client is finished.
   */
  public synchronized void notifyOnRelease(ClientBase client, NotifyOnPoolRelease notify) {
      if(notify == null) throw new IllegalArgumentException("notify must not be null");
      // Only a client currently handed out and not yet released can be watched.
      if(!myClientServers.containsKey(client)) throw new IllegalArgumentException("not an in-use client");
      List lst = (List) myNotifyOnRelease.get(client);
      if(lst == null)
      {
          lst = new ArrayList();
          myNotifyOnRelease.put(client, lst);
      }
      lst.add(notify);
  }
}
