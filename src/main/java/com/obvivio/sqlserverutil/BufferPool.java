package com.obvivio.sqlserverutil;

import java.util.ArrayList;

/**
 * Byte arrays given back for reuse; they are taken from the end.
 */
public class BufferPool extends ArrayList<byte[]>
{
    public void addBuffer(byte[] buffer)
    {
        add(buffer);
    }
}
