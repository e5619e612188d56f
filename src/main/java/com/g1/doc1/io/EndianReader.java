package com.g1.doc1.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads numbers in a given byte order. It reads exactly the bytes asked for
 * and never ahead, so the stream can be read directly between its calls.
 */
public class EndianReader {
    public EndianReader(Endian endian, InputStream in) {
        myEndian = endian;
        myIn = in;
    }

    public byte getByte() throws IOException {
        int b = myIn.read();
        if (b < 0) {
            throw new EOFException();
        }
        return (byte) b;
    }

    public short getShort() throws IOException {
        return (short) getNumber(2);
    }

    public int getUShort() throws IOException {
        return (int) getNumber(2) & 0xFFFF;
    }

    public int getInt() throws IOException {
        return (int) getNumber(4);
    }

    public long getUInt() throws IOException {
        return getNumber(4) & 0xFFFFFFFFL;
    }

    public long getLong() throws IOException {
        return getNumber(8);
    }

    protected long getNumber(int size) throws IOException {
        long result = 0;
        for (int i1 = 0; i1 < size; i1++) {
            long b = getByte() & 0xFF;
            if (myEndian == Endian.BIG_ENDIAN) {
                result = (result << 8) | b;
            } else {
                result |= b << (8 * i1);
            }
        }
        return result;
    }

    private Endian myEndian;
    private InputStream myIn;
}
