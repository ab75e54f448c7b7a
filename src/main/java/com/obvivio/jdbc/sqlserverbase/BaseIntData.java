/*
 * Turns a bit column's int into a Boolean for getObject: null when the value is null, otherwise
 * true for any non-zero intValue.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A bit column held in intValue.
 */
public abstract class BaseIntData extends BaseData
{
    protected int intValue;

    public BaseIntData(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getObject() throws SQLException
    {
        return isNull() ? null : Boolean.valueOf(intValue != 0);
    }
}
