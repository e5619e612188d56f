package com.g1.doc1.archive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;

import stubs.ArchiveStandIn;
import stubs.RenderStandIn;

/**
 * Starts the server stand-ins (stubs/) in-process once, on free loopback ports,
 * over the data in stubs/data and an empty directory of files.
 */
class StandIns {
    /** the code that ArchiveClient logs on with, set as the stand-in's admin code */
    static final int ADMIN_CODE = 432353187;
    static final File DATA = new File("stubs/data");
    static File files;
    static ArchiveStandIn archive;
    static RenderStandIn render;

    static synchronized void start() throws Exception {
        if (archive == null) {
            files = Files.createTempDirectory("archive-files").toFile();
            archive = new ArchiveStandIn(DATA, files, 0, ADMIN_CODE);
            render = new RenderStandIn(DATA, 0);
        }
    }

    static ArchiveClient archiveClient() throws Exception {
        start();
        ArchiveClient client = new ArchiveClient();
        client.connect(InetAddress.getLoopbackAddress(), archive.getPort());
        return client;
    }

    static RenderClient renderClient() throws Exception {
        start();
        RenderClient client = new RenderClient();
        client.connect(InetAddress.getLoopbackAddress(), render.getPort());
        return client;
    }

    /** runs RenderSearch as its main does, and returns what it printed on standard output */
    static String renderSearch(String... args) throws Exception {
        start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new RenderSearch().run(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
