package com.obvivio.sqlserverutil;

import java.io.InputStream;
import java.io.Reader;

/**
 * Turns the bytes of one character set into chars.
 */
public interface CharDecoder extends StreamConverter
{
    String decode(byte[] src, int off, int len);

    /**
     * Returns the number of chars written to dst.
     */
    int decodeChars(byte[] src, int off, int len, char[] dst, int dstOff);

    /**
     * Grows the scratch buffer that getBuffer returns to at least size bytes.
     */
    void ensureCapacity(int size);

    byte[] getBuffer();

    /**
     * Returns the scratch buffer grown to at least size bytes.
     */
    byte[] allocate(int size);

    Reader createReader(InputStream in);
}
