package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A text value collected in textBuffer (first size textBufferSize, -1: 2048).
 */
public abstract class LargeTextValue extends BaseData
{
    protected SpoolBuffer textBuffer;
    protected int textBufferSize = -1;
    protected boolean textBufferFilled;

    public LargeTextValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    /**
     * Forgets the previous row's text before the next one is read.
     */
    protected void prepareRead()
    {
        textBufferFilled = false;
    }

    public Object getObject() throws SQLException
    {
        return isNull() || !textBufferFilled ? null : textBuffer.toString();
    }

    public void release() throws SQLException
    {
        textBuffer = null;
        textBufferFilled = false;
    }
}
