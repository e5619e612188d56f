/*
 * Stand-in for the Archive server, which cannot be had here (see
 * StandInServer). It serves the file messages on a directory of real files,
 * and databases, settings and index searches from the data files.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

public class ArchiveStandIn extends StandInServer {
    /** entries a listing sends in one batch */
    static final int LIST_BATCH = 3;
    /** results a ranged search sends at most */
    static final int RANGE_BATCH = 5;
    static final short[] PLAIN_SEARCHES = {74, 90, 84, 96, 67, 87, 79, 93};
    static final short[] RANGED_SEARCHES = {183, 184, 185, 186};
    static final String[] ACCOUNT_COLUMNS = {"cust.account", "cust.name", "cust.address"};
    static final String[] DOCUMENT_COLUMNS = {"doc.account", "doc.address", "doc.date", "doc.guid", "docInstanceID",
        "doc.invoice", "doc.name", "doc.pages", "doc.sections", "doc.type"};

    private final Path myRoot;
    private final Integer myAdminCode;

    /** @param adminCode the code the admin logon accepts; null refuses every logon */
    public ArchiveStandIn(File dataDir, File filesDir, int port, Integer adminCode) throws IOException {
        super(dataDir, port);
        myRoot = filesDir.getCanonicalFile().toPath();
        myAdminCode = adminCode;
    }

    protected byte[] answer(Connection c, short message, Reader in) throws IOException {
        Writer out = new Writer(ByteOrder.LITTLE_ENDIAN);
        int count = 0;
        switch (message) {
            case 65:
                c.admin = myAdminCode != null && in.getInt() == myAdminCode;
                out.putInt(c.admin ? 0 : 1);
                break;
            case 68:
                c.database = in.getString();
                break;
            case 69:
                System.out.println("remote log: " + in.getString());
                break;
            case 15:
                myData = StandInData.load(myDataDir);
                System.out.println("reset: data read again");
                break;
            case 38:
                if (c.admin) {
                    out.putString(myRoot.toString());
                }
                break;
            case 37:
                count = list(c, in.getString(), out);
                break;
            case 121:
                for (String file : myData.files(in.getString())) {
                    out.putString(file);
                    count++;
                }
                break;
            case 117:
                for (StandInData.Database db : myData.databases.values()) {
                    out.putString(db.name).putString(db.description);
                    count++;
                }
                break;
            case 118:
                count = settings(myData.database(in.getString()), out);
                break;
            default:
                if (message >= 42 && message <= 49) {
                    Writer read = new Writer(ByteOrder.LITTLE_ENDIAN);
                    out.putInt(c.admin ? fileMessage(message, in, read) : 1).putRaw(read.toByteArray());
                } else {
                    count = search(c, message, in, out);
                }
        }
        byte[] body = out.toByteArray();
        return new Writer(ByteOrder.LITTLE_ENDIAN).putShort(body.length + 6).putShort(message).putShort(count)
            .putRaw(body).toByteArray();
    }

    /** one batch of a listing; the same pattern again gives the next batch, an empty batch ends it */
    private int list(Connection c, String pattern, Writer out) throws IOException {
        if (!c.admin) {
            return 0;
        }
        if (!pattern.equals(c.listPattern)) {
            c.listPattern = pattern;
            c.listPosition = 0;
        }
        String p = pattern.replace('\\', '/');
        int slash = p.lastIndexOf('/');
        File dir = resolve(slash < 0 ? "" : p.substring(0, slash)).toFile();
        Pattern glob = StandInData.glob(p.substring(slash + 1));
        String[] names = dir.list();
        List<String> matches = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (glob.matcher(name).matches()) {
                    matches.add(name);
                }
            }
        }
        int count = 0;
        for (; c.listPosition < matches.size() && count < LIST_BATCH; c.listPosition++, count++) {
            File file = new File(dir, matches.get(c.listPosition));
            out.putString(file.getName()).putLong(file.isFile() ? file.length() : 0);
        }
        if (count == 0) {
            c.listPattern = null;
        }
        return count;
    }

    private Path resolve(String name) throws IOException {
        Path path = myRoot.resolve(name.replace('\\', '/')).normalize();
        if (!path.startsWith(myRoot)) {
            throw new IOException("outside the served directory: " + name);
        }
        return path;
    }

    /** the admin file messages; @return the status, 0 for success */
    private int fileMessage(short message, Reader in, Writer out) {
        try {
            Path path = resolve(in.getString());
            switch (message) {
                case 42: {
                    long offset = in.getLong();
                    byte[] buffer = new byte[Math.max(0, in.getInt())];
                    int count;
                    try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
                        file.seek(offset);
                        count = Math.max(0, file.read(buffer));
                    }
                    out.putBytes(Arrays.copyOf(buffer, count));
                    return 0;
                }
                case 49:
                    try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
                        file.seek(in.getLong());
                        file.write(in.getBytes());
                    }
                    return 0;
                case 44:
                    Files.move(path, resolve(in.getString()), StandardCopyOption.REPLACE_EXISTING);
                    return 0;
                case 46:
                    Files.copy(path, resolve(in.getString()), StandardCopyOption.REPLACE_EXISTING);
                    return 0;
                case 45:
                    return Files.isRegularFile(path) && path.toFile().delete() ? 0 : 1;
                case 47:
                    Files.createDirectory(path);
                    return 0;
                case 48:
                    return Files.isDirectory(path) && path.toFile().delete() ? 0 : 1;
                default:
                    return 1;
            }
        } catch (IOException e) {
            return 1;
        }
    }

    /** description, then indexN = "name,field,reverse,byChar" */
    private int settings(StandInData.Database db, Writer out) {
        if (db == null) {
            return 0;
        }
        out.putString("description").putString(db.description);
        for (StandInData.Index index : db.indexes) {
            out.putString("Index" + index.number).putString(index.name + "," + index.field + ","
                + (index.reverse() ? "1" : "0") + "," + (index.flags.contains("N") ? "0" : "1"));
        }
        return db.indexes.size() + 1;
    }

    private int search(Connection c, short message, Reader in, Writer out) throws IOException {
        StandInData.Database db = myData.database(c.database);
        int plain = indexOf(PLAIN_SEARCHES, message);
        int ranged = indexOf(RANGED_SEARCHES, message);
        if (db == null || (plain < 0 && ranged < 0)) {
            return 0;
        }
        StandInData.Index index = db.index(plain >= 0 && (plain & 4) != 0 ? Integer.toString(in.getShort()) : in.getString());
        if (index == null) {
            return 0;
        }
        String first = in.getString();
        String second = in.getString();
        List<StandInData.Entry> entries = plain >= 0
            ? StandInData.search(index, index.entries, first, second, (plain & 2) != 0, true)
            : StandInData.range(index, index.entries, first, second, true, RANGE_BATCH);
        for (StandInData.Entry e : entries) {
            out.putString(e.key(index)).putLong(e.position);
            byte[] block = compress(info(e.record, index.findsDocuments() ? DOCUMENT_COLUMNS : ACCOUNT_COLUMNS));
            out.putRaw(new Writer(ByteOrder.LITTLE_ENDIAN).putInt(block.length).toByteArray()).putRaw(block);
        }
        return entries.size();
    }

    private static int indexOf(short[] messages, short message) {
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] == message) {
                return i;
            }
        }
        return -1;
    }

    /** an INFO record of key and value rows, big-endian */
    static byte[] info(StandInData.Record record, String[] columns) {
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        Writer offsets = new Writer(ByteOrder.BIG_ENDIAN).putInt(0);
        for (String column : columns) {
            for (String cell : new String[] {column, record.get(column)}) {
                byte[] bytes = cell.getBytes(StandardCharsets.UTF_8);
                cells.write(bytes, 0, bytes.length);
                offsets.putInt(cells.size());
            }
        }
        byte[] table = offsets.toByteArray();
        int length = 16 + table.length + cells.size();
        return new Writer(ByteOrder.BIG_ENDIAN).putRaw("INFO".getBytes(StandardCharsets.US_ASCII)).putInt(length)
            .putInt(columns.length).putInt(2).putRaw(table).putRaw(cells.toByteArray()).toByteArray();
    }

    static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        }
        return out.toByteArray();
    }
}
