package com.obvivio.sqlserverutil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Turns chars into the bytes of one character set.
 */
public interface CharsetCodec
{
    /**
     * Returns the encoded bytes, possibly in a shared buffer, and puts their count in outLen[0].
     */
    byte[] encodeString(String s, int[] outLen);

    /**
     * Returns a reusable buffer of at least size bytes.
     */
    byte[] getByteBuffer(int size);

    int getMaxBytesPerChar();

    /**
     * Returns the number of bytes written to dst.
     */
    int encodeChars(char[] src, int srcOff, int nChars, byte[] dst, int dstOff);

    /**
     * Whether every char takes getMaxBytesPerChar bytes.
     */
    boolean isFixedWidth();

    /**
     * Encodes nChars chars of an ASCII stream (one byte a char) to out.
     */
    void encodeStream(InputStream in, int nChars, OutputStream out) throws DataException;

    void encodeReader(Reader in, int nChars, OutputStream out) throws DataException;
}
