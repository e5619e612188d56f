package com.g1.doc1.archive;

import java.io.IOException;

/**
 * The stream ended before all the bytes that were asked for came.
 */
public class EndOfStreamException extends IOException {
    public EndOfStreamException() {
        super("unexpected end of stream");
    }
}
