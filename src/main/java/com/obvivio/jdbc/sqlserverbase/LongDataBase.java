package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A long text value spooled into spool (first size maxSize, -1: 2048).
 */
public abstract class LongDataBase extends BaseData
{
    protected SpoolBuffer spool;
    protected int maxSize = -1;
    protected boolean spooled;

    public LongDataBase(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    /**
     * Forgets the previous row's text before the next one is read.
     */
    protected void resetState()
    {
        spooled = false;
    }

    public Object getObject() throws SQLException
    {
        return isNull() || !spooled ? null : spool.toString();
    }

    public void release() throws SQLException
    {
        spool = null;
        spooled = false;
    }
}
