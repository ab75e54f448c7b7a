/*
 * getObject boxes the double field as a Double, and returns null when the value is marked null,
 * whatever value holds.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A float column held in value.
 */
public abstract class FixedWidthValue extends BaseData
{
    protected double value;

    public FixedWidthValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getObject() throws SQLException
    {
        return isNull() ? null : Double.valueOf(value);
    }
}
