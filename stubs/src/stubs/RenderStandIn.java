/*
 * Stand-in for the Render server, which cannot be had here (see
 * StandInServer). It answers every query from the data files. Its rendering is
 * a plain stand-in, since no renderer is rebuilt here: the requested pages'
 * text from the data, after a first line naming format, resolution and
 * rotation.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenderStandIn extends StandInServer {
    static final String[] FORMATS = {null, "GIF", "PDF", "TEXT", "HTML", "RAW"};

    public RenderStandIn(File dataDir, int port) throws IOException {
        super(dataDir, port);
    }

    protected byte[] answer(Connection c, short message, Reader in) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : in.getString().split("&")) {
            int equals = pair.indexOf('=');
            p.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        StringBuilder lines = new StringBuilder();
        StandInData.Database db = myData.database(p.get("DB"));
        StandInData.Record doc;
        switch (Integer.parseInt(p.get("M"))) {
            case 87:
                for (StandInData.Database d : myData.databases.values()) {
                    line(lines, d.name, d.description);
                }
                break;
            case 89:
                for (String file : myData.files(p.get("S"))) {
                    line(lines, file);
                }
                break;
            case 90:
                line(lines, Integer.toString(myData.filePages(p.get("DF"))));
                break;
            case 81:
                for (StandInData.Index index : db.indexes) {
                    line(lines, Integer.toString(index.number), index.flags, index.description);
                }
                break;
            case 80:
                search(db, p, lines);
                break;
            case 82:
                for (StandInData.Record d : db.documents) {
                    if (d.get("doc.account").equals(p.get("Account"))) {
                        line(lines, d.get("doc.date"), d.get("doc.type"), d.get("doc.file"), d.get("doc.offset"));
                    }
                }
                break;
            case 83: case 56: case 96:
                doc = document(db, p);
                if (doc != null) {
                    line(lines, Integer.toString(doc.pages.length));
                    for (String section : doc.get("doc.sectionlist").split(",")) {
                        line(lines, section.split(":"));
                    }
                }
                break;
            case 57: case 97:
                doc = document(db, p);
                for (String format : doc == null ? new String[0] : doc.get("doc.formats").split(",")) {
                    line(lines, Integer.toString(Arrays.asList(FORMATS).indexOf(format)), format);
                }
                break;
            case 84: case 55: case 95:
                doc = document(db, p);
                if (doc != null) {
                    lines.append("format=" + FORMATS[Integer.parseInt(p.get("D"))] + " resolution=" + p.get("Rez")
                        + " rotation=" + p.get("O") + "\n");
                    int page = Integer.parseInt(p.get("Page"));
                    for (int i = page; i < page + Integer.parseInt(p.get("N")) && i <= doc.pages.length; i++) {
                        line(lines, doc.pages[i - 1]);
                    }
                }
                break;
            default:
                break;
        }
        byte[] payload = lines.toString().getBytes(StandardCharsets.UTF_8);
        return new Writer(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(payload.length).putRaw(payload).toByteArray();
    }

    /** M=80: rows "match;account;date;type;file;offset" and the requested columns */
    private void search(StandInData.Database db, Map<String, String> p, StringBuilder lines) {
        StandInData.Index index = db.index(p.get("Index"));
        if (index == null) {
            return;
        }
        String account = p.getOrDefault("Account", "");
        List<StandInData.Entry> entries = new ArrayList<>();
        for (StandInData.Entry e : index.entries) {
            if (account.isEmpty() || e.account.equals(account)) {
                entries.add(e);
            }
        }
        entries = "1".equals(p.get("RNG"))
            ? StandInData.range(index, entries, p.get("Start"), p.get("S"), false, ArchiveStandIn.RANGE_BATCH)
            : StandInData.search(index, entries, p.get("Start"), p.get("S"), index.reverse(), false);
        for (StandInData.Entry e : entries) {
            StandInData.Record r = e.record;
            StringBuilder row = new StringBuilder(e.match + ";" + e.account + ";" + r.get("doc.date") + ";"
                + r.get("doc.type") + ";" + r.get("doc.file") + ";" + r.get("doc.offset"));
            for (String column : p.get("Columns").split(";")) {
                row.append(';').append(r.get(column));
            }
            line(lines, row.toString());
        }
    }

    /** the document a command names by GUID (master for 55-57, instance for 95-97) or by account, date, type, file and offset */
    private static StandInData.Record document(StandInData.Database db, Map<String, String> p) {
        for (StandInData.Record d : db.documents) {
            boolean found = p.containsKey("GUID")
                ? d.get(p.get("M").startsWith("5") ? "doc.guid" : "docInstanceID").equals(p.get("GUID"))
                : d.get("doc.account").equals(p.get("Account")) && d.get("doc.date").equals(p.get("Date"))
                    && d.get("doc.type").equals(p.get("DT")) && d.get("doc.file").equals(p.get("DF"))
                    && d.get("doc.offset").equals(p.get("DO"));
            if (found) {
                return d;
            }
        }
        return null;
    }

    private static void line(StringBuilder lines, String... fields) {
        lines.append(String.join(";", fields)).append('\n');
    }
}
