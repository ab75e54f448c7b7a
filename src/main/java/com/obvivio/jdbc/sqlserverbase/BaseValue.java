package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The null state every value shares. Fixed-length types that carry no NULL override isNull().
 */
public abstract class BaseValue implements DataValue
{
    public boolean isNull;

    public boolean isNull() throws SQLException
    {
        return isNull;
    }

    public void setNull() throws SQLException
    {
        isNull = true;
    }

    public int getScale()
    {
        return 0;
    }
}
