package com.obvivio.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.Reader;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.sqlserverutil.CharDecoder;
import com.obvivio.sqlserverutil.DataException;

/**
 * Collects the characters of a long text value, decoded from the wire or read from a Reader.
 */
public class SpoolBuffer
{
    private final StringBuilder text;

    public SpoolBuffer(int initialSize, ErrorFactory errors)
    {
        text = new StringBuilder(initialSize);
    }

    /** A copy of source, which a value that spools the next row may clear. */
    public SpoolBuffer(SpoolBuffer source)
    {
        text = new StringBuilder(source.text);
    }

    public void clear()
    {
        text.setLength(0);
    }

    /**
     * Reads len bytes from the reader and appends them decoded; scratch is reused when large
     * enough.
     */
    public void write(TdsDataReader input, CharDecoder decoder, int len, byte[] scratch) throws DataException
    {
        byte[] bytes = scratch != null && scratch.length >= len ? scratch : new byte[len];
        input.readBytes(bytes, 0, len);
        text.append(decoder.decode(bytes, 0, len));
    }

    public void write(Reader reader) throws DataException
    {
        try
        {
            text.append(BaseData.readAll(reader));
        }
        catch (IOException e)
        {
            throw new DataException(1018, e.toString());
        }
    }

    public String toString()
    {
        return text.toString();
    }
}
