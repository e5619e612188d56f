package com.g1.doc1;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * A pool of objects: the minimum is made at start, at most the maximum are in
 * use at once, and a request waits up to the wait time for a free object.
 */
public abstract class ObjectPool {
    public static class PoolObjectCreationException extends Exception {
        public PoolObjectCreationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    protected ObjectPool(int minPoolSize, int maxPoolSize, int waitTimeoutMillis) {
        myMinPoolSize = minPoolSize;
        myMaxPoolSize = maxPoolSize;
        myWaitTimeout = waitTimeoutMillis;
    }

    /** makes the minimum number of objects; subclasses call it once they are set up */
    protected synchronized void fill() throws PoolObjectCreationException {
        while (myAvailable.size() < myMinPoolSize) {
            myAvailable.add(createObject());
        }
    }

    abstract protected Object createObject() throws PoolObjectCreationException;

    abstract protected void destroyObject(Object object);

    /** @return whether a free object may be handed out again */
    abstract protected boolean isValid(Object object);

    /**
     * @return a free object, a new one while fewer than the maximum are in use,
     * else the first one released within the wait time, else null
     */
    protected synchronized Object getObject() throws PoolObjectCreationException {
        long end = System.currentTimeMillis() + myWaitTimeout;
        while (!myDestroyed) {
            if (myAvailable.size() > 0) {
                Object object = myAvailable.removeFirst();
                if (isValid(object)) {
                    myInUse.add(object);
                    return object;
                }
                destroyObject(object);
            } else if (myInUse.size() < myMaxPoolSize) {
                Object object = createObject();
                myInUse.add(object);
                return object;
            } else {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    break;
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return null;
    }

    /** gives an object back; one that is no longer valid is destroyed and replaced */
    protected synchronized void releaseObject(Object object) throws PoolObjectCreationException {
        if (myInUse.remove(object)) {
            if (myDestroyed) {
                destroyObject(object);
            } else if (isValid(object)) {
                myAvailable.add(object);
            } else {
                destroyObject(object);
                myAvailable.add(createObject());
            }
            notifyAll();
        }
    }

    public synchronized int getAvailableCount() {
        return myAvailable.size();
    }

    public synchronized int getInUseCount() {
        return myInUse.size();
    }

    public int getMaxPoolSize() {
        return myMaxPoolSize;
    }

    /** destroys the free objects; those in use are destroyed when released */
    public void destroy() {
        destroy(false);
    }

    /** destroys the free objects and, when forced, those in use too */
    public synchronized void destroy(boolean forced) {
        myDestroyed = true;
        while (myAvailable.size() > 0) {
            destroyObject(myAvailable.removeFirst());
        }
        if (forced) {
            for (Iterator iter = myInUse.iterator(); iter.hasNext(); ) {
                destroyObject(iter.next());
            }
            myInUse.clear();
        }
        notifyAll();
    }

    private int myMinPoolSize;
    private int myMaxPoolSize;
    private int myWaitTimeout;
    private boolean myDestroyed = false;
    private LinkedList myAvailable = new LinkedList();
    private Set myInUse = new HashSet();
}
