package com.obvivio.sqlserverutil;

/**
 * A decoder for a text column; it tells whether the raw bytes can be decoded chunk by chunk.
 */
public interface CharConverter extends CharDecoder
{
    /**
     * 1 for a single-byte character set, 2 for any other.
     */
    int getCharsetKind();

    boolean isMultiByte();
}
