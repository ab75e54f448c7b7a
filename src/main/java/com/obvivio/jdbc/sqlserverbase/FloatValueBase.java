/*
 * getObject boxes the float field as a Float, and returns null when the value is marked null,
 * whatever value holds.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A real column held in value.
 */
public abstract class FloatValueBase extends BaseData
{
    protected float value;

    public FloatValueBase(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getObject() throws SQLException
    {
        return isNull() ? null : Float.valueOf(value);
    }
}
