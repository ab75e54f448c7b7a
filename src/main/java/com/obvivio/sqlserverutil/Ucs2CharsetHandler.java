package com.obvivio.sqlserverutil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * UCS-2 as the server sends it: UTF-16LE, two bytes a char, with every char passed through as
 * it is.
 */
public class Ucs2CharsetHandler extends CharsetHandler
{
    public Ucs2CharsetHandler()
    {
        super(StandardCharsets.UTF_16LE);
    }

    /**
     * Sizes the scratch buffers once for the connection.
     */
    public void initialize()
    {
        ensureCapacity(8192);
        getByteBuffer(8192);
    }

    public String decode(byte[] src, int off, int len)
    {
        char[] chars = new char[len >> 1];
        return new String(chars, 0, decodeChars(src, off, len, chars, 0));
    }

    public int decodeChars(byte[] src, int off, int len, char[] dst, int dstOff)
    {
        int n = len >> 1;
        for (int i = 0; i < n; i++, off += 2)
        {
            dst[dstOff + i] = (char) ((src[off] & 0xFF) | (src[off + 1] << 8));
        }
        return n;
    }

    public int encodeChars(char[] src, int srcOff, int nChars, byte[] dst, int dstOff)
    {
        for (int i = 0; i < nChars; i++)
        {
            char c = src[srcOff + i];
            dst[dstOff++] = (byte) c;
            dst[dstOff++] = (byte) (c >> 8);
        }
        return nChars << 1;
    }

    public boolean isFixedWidth()
    {
        return true;
    }

    /**
     * The bytes are UTF-16LE already.
     */
    public InputStream convert(InputStream in, int length)
    {
        return in;
    }
}
