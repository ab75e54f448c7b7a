package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A long character value collected in buffer (first size bufferSizeHint, -1: 2048).
 */
public abstract class BaseBufferedData extends BaseData
{
    protected SpoolBuffer buffer;
    protected int bufferSizeHint = -1;
    protected boolean buffered;

    public BaseBufferedData(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    /**
     * Forgets the previous row's text before the next one is read.
     */
    protected void resetValue()
    {
        buffered = false;
    }

    public Object getObject() throws SQLException
    {
        return isNull() || !buffered ? null : buffer.toString();
    }

    public void release() throws SQLException
    {
        buffer = null;
        buffered = false;
    }

    public abstract BaseData readValueOfType(com.obvivio.jdbc.sqlserver.tds.TdsTokenReader reader, int type) throws SQLException;

    public DataValue readValue(com.obvivio.jdbc.sqlserver.tds.TdsTokenReader reader, int type) throws SQLException
    {
        return readValueOfType(reader, type);
    }
}
