package com.g1.doc1.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.RenderStandIn;

/**
 * RenderServerPool across two Render stand-ins.
 */
public class RenderServerPoolTest {
    /**
     * Made anew for each test, unlike StandIns.render, which is started once for the whole run.
     */
    private RenderStandIn mySecond;
    private RenderServerPool myPool = new RenderServerPool();

    @Before
    public void start() throws Exception {
        StandIns.start();
        // Port 0 leaves the choice of a free port to the system, and getPort reports the port it
        // got.
        mySecond = new RenderStandIn(StandIns.DATA, 0);
        // The assertions below expect this server to give out at most one client at a time and the
        // second server two.
        myPool.addServer(InetAddress.getLoopbackAddress(), StandIns.render.getPort(), "billing", 1, 1, 50);
        myPool.addServer(InetAddress.getLoopbackAddress(), mySecond.getPort(), "billing", 0, 2, 50);
    }

    @After
    public void stop() throws Exception {
        myPool.destroy();
        mySecond.close();
    }

    @Test
    public void handsOutClientsRoundRobinAndTakesThemBack() throws Exception {
        assertEquals(2, myPool.numServers());
        RenderClient first = (RenderClient) myPool.getNextAvailableClient();
        RenderClient second = (RenderClient) myPool.getNextAvailableClient();
        assertEquals(StandIns.render.getPort(), first.myPort);
        assertEquals(mySecond.getPort(), second.myPort);
        assertEquals("billing", second.getCurrentDatabase().getName());
        assertEquals(4, second.getCurrentDatabase().getIndexSearches().size());

        // the first server's pool is full, so it is skipped
        RenderClient third = (RenderClient) myPool.getNextAvailableClient();
        assertEquals(mySecond.getPort(), third.myPort);
        // All three clients are out, one from the first server and two from the second, so none is
        // left and null comes back.
        assertNull(myPool.getNextAvailableClient());

        myPool.releaseClient(first);
        assertEquals(1, ((ClientPool) myPool.getCurrentPools().get(0)).getAvailableCount());
        // The released client itself is handed out again rather than a new one.
        assertTrue(first == myPool.getNextAvailableClient());
        myPool.initialize();
        assertEquals(0, myPool.numServers());
    }

    @Test
    public void callsEachReleaseListenerOnce() throws Exception {
        ClientBase client = myPool.getNextAvailableClient();
        final List released = new ArrayList();
        myPool.notifyOnRelease(client, new ServerPool.NotifyOnPoolRelease() {
            public void notifyReleased(ClientBase c) {
                released.add(c);
            }
        });
        myPool.releaseClient(client);
        // A second release of the same client must not call the listener again.
        myPool.releaseClient(client);
        assertEquals(1, released.size());
        assertTrue(client == released.get(0));
    }

    @Test
    public void replacesAReleasedClientThatIsClosed() throws Exception {
        ClientBase client = myPool.getNextAvailableClient();
        // Closing it before release makes the first server's pool, which gave this client, create
        // a fresh one to keep in its place.
        client.close();
        myPool.releaseClient(client);
        ClientPool pool = (ClientPool) myPool.getCurrentPools().get(0);
        assertEquals(1, pool.getAvailableCount());
        ClientBase replacement = pool.getNextAvailableClient();
        assertNotSame(client, replacement);
        assertTrue(replacement.available());
    }

    @Test
    public void forcedDestroyWaitsForClientsInUse() throws Exception {
        ClientBase client = myPool.getNextAvailableClient();
        // The first forced destroy leaves both servers because a client is still out; only after
        // its release does the second call remove them and close the client.
        myPool.destroy(true);
        assertEquals(2, myPool.numServers());
        myPool.releaseClient(client);
        myPool.destroy(true);
        assertEquals(0, myPool.numServers());
        assertTrue(!client.available());
    }
}
