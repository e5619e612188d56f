/*
 * Stand-in for the Archive and Render servers, which cannot be had here: one
 * small program that serves both protocols on loopback ports over the data
 * files in stubs/data and a directory of real files. Start it with
 *   java -cp target/test-classes stubs.StandInServer [-data DIR] [-files DIR]
 *        [-archivePort 6001] [-renderPort 6003] [-adminCode N]
 * The admin logon accepts only the code that -adminCode gives.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class StandInServer implements AutoCloseable {
    protected volatile StandInData myData;
    protected final File myDataDir;
    private final ServerSocket myServerSocket;
    private final List<Socket> myConnections = new ArrayList<>();

    /** listens on a loopback port (0: a free one) */
    protected StandInServer(File dataDir, int port) throws IOException {
        myDataDir = dataDir;
        myData = StandInData.load(dataDir);
        myServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, getClass().getSimpleName());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return myServerSocket.getLocalPort();
    }

    private void accept() {
        while (!myServerSocket.isClosed()) {
            try {
                Socket socket = myServerSocket.accept();
                socket.setTcpNoDelay(true);
                synchronized (myConnections) {
                    myConnections.add(socket);
                }
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Connection connection = new Connection();
            while (true) {
                byte[] header = new byte[6];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int length = h.getShort() & 0xFFFF;
                short message = h.getShort();
                h.getShort();
                byte[] body = new byte[length - 6];
                in.readFully(body);
                out.write(answer(connection, message, new Reader(body)));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away or the connection was dropped
        } finally {
            synchronized (myConnections) {
                myConnections.remove(socket);
            }
        }
    }

    /** the state a server keeps for one connection */
    protected static class Connection {
        String database = "default";
        boolean admin = false;
        String listPattern;
        int listPosition;
    }

    /** @return the whole reply to one request */
    protected abstract byte[] answer(Connection connection, short message, Reader body) throws IOException;

    /** drops every open connection, as a server that went away would */
    public void dropConnections() throws IOException {
        synchronized (myConnections) {
            for (Socket socket : myConnections) {
                socket.close();
            }
        }
    }

    public void close() throws IOException {
        myServerSocket.close();
        dropConnections();
    }

    /** reads a request's body: little-endian numbers, strings and bytes with a short length */
    protected static class Reader {
        private final ByteBuffer myBuffer;
        Reader(byte[] body) { myBuffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN); }
        short getShort() { return myBuffer.getShort(); }
        int getInt() { return myBuffer.getInt(); }
        long getLong() { return myBuffer.getLong(); }
        byte[] getBytes() {
            byte[] bytes = new byte[myBuffer.getShort() & 0xFFFF];
            myBuffer.get(bytes);
            return bytes;
        }
        String getString() { return new String(getBytes(), StandardCharsets.UTF_8); }
    }

    /** builds a reply: numbers in a given order, strings and bytes with a short length */
    protected static class Writer {
        final ByteArrayOutputStream myOut = new ByteArrayOutputStream();
        private final ByteOrder myOrder;
        Writer(ByteOrder order) { myOrder = order; }
        Writer putShort(int v) { return put(ByteBuffer.allocate(2).order(myOrder).putShort((short) v)); }
        Writer putInt(int v) { return put(ByteBuffer.allocate(4).order(myOrder).putInt(v)); }
        Writer putLong(long v) { return put(ByteBuffer.allocate(8).order(myOrder).putLong(v)); }
        Writer putBytes(byte[] b) { putShort(b.length); return putRaw(b); }
        Writer putString(String s) { return putBytes(s.getBytes(StandardCharsets.UTF_8)); }
        Writer putRaw(byte[] b) { myOut.write(b, 0, b.length); return this; }
        private Writer put(ByteBuffer b) { return putRaw(b.array()); }
        byte[] toByteArray() { return myOut.toByteArray(); }
    }

    public static void main(String[] args) throws Exception {
        File data = new File("stubs/data");
        File files = new File("stubs/files");
        int archivePort = 6001, renderPort = 6003;
        Integer adminCode = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-data": data = new File(args[i + 1]); break;
                case "-files": files = new File(args[i + 1]); break;
                case "-archivePort": archivePort = Integer.parseInt(args[i + 1]); break;
                case "-renderPort": renderPort = Integer.parseInt(args[i + 1]); break;
                case "-adminCode": adminCode = Integer.valueOf(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        files.mkdirs();
        ArchiveStandIn archive = new ArchiveStandIn(data, files, archivePort, adminCode);
        RenderStandIn render = new RenderStandIn(data, renderPort);
        System.out.println("Archive stand-in on port " + archive.getPort() + " serving " + files.getAbsolutePath()
            + ", Render stand-in on port " + render.getPort() + ", data from " + data.getAbsolutePath());
        Thread.currentThread().join();
    }
}
