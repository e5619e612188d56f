/*
 * Part of the stand-in for the Archive and Render servers, which cannot be had
 * here. It reads the databases, indexes, accounts and documents from plain data
 * files (stubs/data) and computes every search from them.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StandInData {
    /** one account or document: its fields by column name (cust.* or doc.*) */
    public static class Record {
        public final Map<String, String> values = new LinkedHashMap<>();
        public String[] pages = new String[0];
        public String get(String column) { return values.getOrDefault(column, ""); }
    }

    /** one entry of an index: the account it belongs to, its match text, its record */
    public static class Entry {
        public final String account, match;
        public final Record record;
        public final int position;
        Entry(String account, String match, Record record, int position) {
            this.account = account; this.match = match; this.record = record; this.position = position;
        }
        /** the Archive key: for an index that needs an account, account + NUL + match */
        public String key(Index index) { return index.flags.contains("K") ? account + "\0" + match : match; }
    }

    public static class Index {
        public int number;
        public String name, flags, field, description;
        public final List<Entry> entries = new ArrayList<>();
        public boolean findsDocuments() { return flags.contains("D"); }
        public boolean reverse() { return flags.contains("R"); }
    }

    public static class Database {
        public String name, description;
        public final List<Index> indexes = new ArrayList<>();
        public final List<Record> accounts = new ArrayList<>();
        public final List<Record> documents = new ArrayList<>();

        public Index index(String nameOrNumber) {
            for (Index index : indexes) {
                if (index.name.equalsIgnoreCase(nameOrNumber) || Integer.toString(index.number).equals(nameOrNumber)) {
                    return index;
                }
            }
            return null;
        }

        public Record account(String number) {
            for (Record account : accounts) {
                if (account.get("cust.account").equals(number)) {
                    return account;
                }
            }
            return null;
        }
    }

    public final Map<String, Database> databases = new LinkedHashMap<>();

    public static StandInData load(File dir) throws IOException {
        StandInData data = new StandInData();
        for (String[] line : lines(new File(dir, "databases.txt"))) {
            Database db = new Database();
            db.name = line[0];
            db.description = line[1];
            File dbDir = new File(dir, db.name);
            for (String[] a : lines(new File(dbDir, "accounts.txt"))) {
                Record account = new Record();
                account.values.put("cust.account", a[0]);
                account.values.put("cust.name", a[1]);
                account.values.put("cust.address", a[2]);
                db.accounts.add(account);
            }
            for (String[] d : lines(new File(dbDir, "documents.txt"))) {
                Record doc = new Record();
                Record account = db.account(d[0]);
                String[] names = {"doc.account", "doc.date", "doc.type", "doc.file", "doc.offset", "doc.guid",
                    "docInstanceID", "doc.invoice", "doc.formats", "doc.sectionlist"};
                for (int i = 0; i < names.length; i++) {
                    doc.values.put(names[i], d[i]);
                }
                doc.values.put("doc.name", account.get("cust.name"));
                doc.values.put("doc.address", account.get("cust.address"));
                doc.pages = d[10].split("\\|");
                doc.values.put("doc.pages", Integer.toString(doc.pages.length));
                doc.values.put("doc.sections", Integer.toString(d[9].split(",").length));
                db.documents.add(doc);
            }
            for (String[] i : lines(new File(dbDir, "indexes.txt"))) {
                Index index = new Index();
                index.number = Integer.parseInt(i[0]);
                index.name = i[1];
                index.flags = i[2];
                index.field = i[3];
                index.description = i[4];
                String column = (index.findsDocuments() ? "doc." : "cust.") + index.field;
                if (index.field.equals("instance")) {
                    column = "docInstanceID";
                }
                List<Record> records = index.findsDocuments() ? db.documents : db.accounts;
                for (int n = 0; n < records.size(); n++) {
                    Record r = records.get(n);
                    index.entries.add(new Entry(r.get(index.findsDocuments() ? "doc.account" : "cust.account"), r.get(column), r, n + 1));
                }
                index.entries.sort((e1, e2) -> e1.key(index).toLowerCase().compareTo(e2.key(index).toLowerCase()));
                if (index.reverse()) {
                    Collections.reverse(index.entries);
                }
                db.indexes.add(index);
            }
            data.databases.put(db.name.toLowerCase(), db);
        }
        return data;
    }

    private static List<String[]> lines(File file) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line.split(";", -1));
            }
        }
        return result;
    }

    public Database database(String name) {
        return databases.get(name == null || name.isEmpty() ? "default" : name.toLowerCase());
    }

    /**
     * A plain search: the keys that start with the mask, from the start key on,
     * in index order (reversed when asked). The keys are the Archive's (with
     * the account) or the Render server's matches.
     */
    public static List<Entry> search(Index index, List<Entry> entries, String start, String mask, boolean reverse, boolean useKeys) {
        List<Entry> result = new ArrayList<>();
        String m = mask.toLowerCase();
        for (Entry e : ordered(entries, index.reverse() != reverse)) {
            String k = (useKeys ? e.key(index) : e.match).toLowerCase();
            if (k.startsWith(m) && from(start, k, reverse)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * A ranged search: the keys from min to max (a key that starts with the
     * bound at the far end counts too), in index order, at most a batch.
     */
    public static List<Entry> range(Index index, List<Entry> entries, String min, String max, boolean useKeys, int batch) {
        List<Entry> result = new ArrayList<>();
        boolean reverse = index.reverse();
        for (Entry e : entries) {
            String k = (useKeys ? e.key(index) : e.match).toLowerCase();
            boolean toMax = max.isEmpty() || (reverse ? max.toLowerCase().compareTo(k) <= 0
                : k.compareTo(max.toLowerCase()) <= 0 || k.startsWith(max.toLowerCase()));
            if (from(min, k, reverse) && toMax && result.size() < batch) {
                result.add(e);
            }
        }
        return result;
    }

    private static List<Entry> ordered(List<Entry> entries, boolean flip) {
        List<Entry> copy = new ArrayList<>(entries);
        if (flip) {
            Collections.reverse(copy);
        }
        return copy;
    }

    private static boolean from(String start, String k, boolean reverse) {
        String s = start.toLowerCase();
        return s.isEmpty() || (reverse ? k.compareTo(s) <= 0 || k.startsWith(s) : s.compareTo(k) <= 0);
    }

    /** the names of the documents' files that match a pattern of * and ? (case ignored) */
    public List<String> files(String pattern) {
        List<String> result = new ArrayList<>();
        Pattern glob = glob(pattern.isEmpty() ? "*" : pattern);
        for (Database db : databases.values()) {
            for (Record doc : db.documents) {
                String file = doc.get("doc.file");
                if (glob.matcher(file).matches() && !result.contains(file)) {
                    result.add(file);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /** the page count of a file: the pages of all the documents in it */
    public int filePages(String file) {
        int pages = 0;
        for (Database db : databases.values()) {
            for (Record doc : db.documents) {
                if (doc.get("doc.file").equalsIgnoreCase(file)) {
                    pages += doc.pages.length;
                }
            }
        }
        return pages;
    }

    public static Pattern glob(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.replace("*.*", "*").toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
