/*
 * getObject boxes the int field as an Integer, and returns null when the value is marked null,
 * whatever value holds.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * An integer column held in value.
 */
public abstract class FixedLengthValue extends BaseData
{
    protected int value;

    public FixedLengthValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getObject() throws SQLException
    {
        return isNull() ? null : Integer.valueOf(value);
    }
}
