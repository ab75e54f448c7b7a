package com.obvivio.jdbc.sqlserverbase;

import java.io.InputStream;
import java.sql.SQLException;

import com.obvivio.sqlserverutil.ChunkedBuffer;
import com.obvivio.sqlserverutil.DataException;

/**
 * A binary value buffered in chunks. bufferSize is the kilobytes kept in memory before the rest spills to a
 * file (longDataCacheSize; -1: 2048);
 * bufferExposed says the buffer was handed to a stream, so the next row must not overwrite it.
 */
public abstract class LargeValue extends BaseData
{
    protected ChunkedBuffer buffer;
    protected int bufferSize = -1;
    protected boolean bufferExposed;

    public LargeValue(BaseConnection connection, int type)
    {
        super(connection, type);
        bufferSize = Integer.parseInt(connection.getProperties().getProperty("longDataCacheSize"));
    }

    public Object getObject() throws SQLException
    {
        try
        {
            return isNull() ? null : buffer.getValue();
        }
        catch (DataException e)
        {
            throw connection.getErrorFactory().create(e);
        }
    }

    public InputStream getBinaryStream(int column, BaseConnection connection, ErrorFactory errors) throws SQLException
    {
        if (isNull())
            return null;
        bufferExposed = true;
        return buffer.getInputStream();
    }

    public void release() throws SQLException
    {
        buffer = null;
    }
}
