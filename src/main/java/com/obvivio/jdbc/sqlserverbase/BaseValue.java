/*
 * Holds the null flag for DataValue implementations and offers shortcut getters that call the full
 * ones with no length limit, no charset and a fresh ErrorFactory on each call.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The null state every value shares. Fixed-length types that carry no NULL override isNull().
 */
public abstract class BaseValue implements DataValue
{
    /**
     * Only setNull here writes it, and only to true; clearing it is left to subclasses or callers.
     */
    public boolean isNull;

    public boolean isNull() throws SQLException
    {
        return isNull;
    }

    public void setNull() throws SQLException
    {
        isNull = true;
    }

    public String getStringValue() throws SQLException
    {
        // A maxLength of -1 means no limit.
        return getString(-1, new ErrorFactory());
    }

    public int getIntValue() throws SQLException
    {
        return getInt(new ErrorFactory());
    }

    public byte[] getBytes() throws SQLException
    {
        // Passes no charset, leaving any character conversion to the value itself.
        return getBytes(-1, null, new ErrorFactory());
    }

    public int getScale()
    {
        // Values without a scale report 0; scaled types override this.
        return 0;
    }
}
