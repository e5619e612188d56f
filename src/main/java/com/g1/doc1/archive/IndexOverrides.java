package com.g1.doc1.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads index overrides: an XML file of
 * <code>&lt;indexOverrides&gt;&lt;index host=".." port=".." database=".." name=".."
 * number=".." flags=".." description=".." dataType=".."/&gt;&lt;/indexOverrides&gt;</code>.
 * An entry without host is for every host (port 0), one without database for
 * every database. Each entry is stored under its name, or under its number when
 * it has no name.
 */
public class IndexOverrides {
    public static void load(InputStream in, Map overrides) {
        try {
            try {
                NodeList indexes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("index");
                for (int i1 = 0; i1 < indexes.getLength(); i1++) {
                    Element index = (Element) indexes.item(i1);
                    String host = attribute(index, "host");
                    String name = attribute(index, "name");
                    String number = attribute(index, "number");
                    IndexSearchType type = new IndexSearchType(name, toInt(number), attribute(index, "flags"),
                        attribute(index, "description"), toInt(attribute(index, "dataType")));
                    overrides.put(getOverrideKey(host, host == null ? 0 : toInt(attribute(index, "port")),
                        attribute(index, "database"), name == null ? number : name), type);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.getLogger(IndexOverrides.class.getName()).log(Level.WARNING, "unable to load index overrides", e);
        }
    }

    /**
     * @return the key of an index override; host, database and index compare without case
     */
    public static String getOverrideKey(String host, int port, String dbName, String index) {
        return lower(host) + ":" + port + "/" + lower(dbName) + "/" + lower(index);
    }

    private static String lower(String value) {
        return (value == null) ? "" : value.toLowerCase();
    }

    private static String attribute(Element element, String name) {
        String value = element.getAttribute(name);
        return (value.length() == 0) ? null : value;
    }

    private static int toInt(String value) {
        return (value == null) ? 0 : Integer.parseInt(value.trim());
    }
}
