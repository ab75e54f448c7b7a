/*
 * getObject boxes longValue as a Long, or gives null when isNull reports that there is no value.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A bigint column held in longValue.
 */
public abstract class BaseLongData extends BaseData
{
    protected long longValue;

    public BaseLongData(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getObject() throws SQLException
    {
        return isNull() ? null : Long.valueOf(longValue);
    }
}
