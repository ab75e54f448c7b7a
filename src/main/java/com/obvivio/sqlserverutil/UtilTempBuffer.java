package com.obvivio.sqlserverutil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes staged until their length is known.
 */
public interface UtilTempBuffer
{
    OutputStream getOutputStream();

    /**
     * Reads back what was written.
     */
    InputStream getInputStream();

    long length();

    /**
     * Empties the buffer for reuse.
     */
    void reset();

    /**
     * Empties the buffer; with freeStorage its memory and temporary file are given up too.
     */
    void release(boolean freeStorage) throws DataException;
}
