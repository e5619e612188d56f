package com.g1.doc1.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers in a given byte order. They reach the stream at the next flush.
 */
public class EndianWriter {
    public EndianWriter(Endian endian, OutputStream out) {
        myEndian = endian;
        myOut = out;
    }

    public void putShort(short value) throws IOException {
        putNumber(value, 2);
    }

    public void putInt(int value) throws IOException {
        putNumber(value, 4);
    }

    public void putLong(long value) throws IOException {
        putNumber(value, 8);
    }

    /** writes the numbers put since the last flush in one piece, then flushes the stream */
    public void flush() throws IOException {
        myBuffer.writeTo(myOut);
        myBuffer.reset();
        myOut.flush();
    }

    protected void putNumber(long value, int size) throws IOException {
        for (int i1 = 0; i1 < size; i1++) {
            int shift = (myEndian == Endian.BIG_ENDIAN) ? 8 * (size - 1 - i1) : 8 * i1;
            myBuffer.write((int) (value >>> shift));
        }
    }

    private Endian myEndian;
    private OutputStream myOut;
    private ByteArrayOutputStream myBuffer = new ByteArrayOutputStream();
}
