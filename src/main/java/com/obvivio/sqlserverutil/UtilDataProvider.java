package com.obvivio.sqlserverutil;

/**
 * A source of bytes that the buffers of this package read from.
 */
public interface UtilDataProvider
{
    /**
     * Reads len bytes into b at off and returns the count read.
     */
    int readBytes(byte[] b, int off, int len) throws DataException;
}
