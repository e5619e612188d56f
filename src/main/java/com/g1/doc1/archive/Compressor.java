/*
 * Decompresses one length-prefixed zlib block from a stream into a byte array. EndianReader reads
 * the 4-byte length, then exactly that many bytes are read and inflated in 4096-byte steps.
 */
package com.g1.doc1.archive;

import com.g1.doc1.io.Endian;
import com.g1.doc1.io.EndianReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads compressed blocks: a 4-byte little-endian length n, then n bytes of
 * zlib data.
 */
public class Compressor {
    public static byte[] decompress(InputStream in) throws IOException {
        int length = new EndianReader(Endian.LITTLE_ENDIAN, in).getInt();
        // A negative length is rejected before any array is sized from it. For example, four 0xFF
        // bytes read little-endian give -1.
        if (length < 0) {
            throw new IOException("invalid compressed block length: " + length);
        }
        byte[] compressed = ClientBase.read(in, length);
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero output while the inflater wants more input or a dictionary means the data
                // stopped short, and without this check the loop would spin forever. A length of 0
                // reaches this at once and throws.
                if ((count == 0) && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new EndOfStreamException();
                }
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("invalid compressed block", e);
        } finally {
            // Frees the inflater's native memory whether inflating returned or threw.
            inflater.end();
        }
    }
}
