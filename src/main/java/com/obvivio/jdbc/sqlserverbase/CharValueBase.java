/*
 * Keeps character data in a buffer whose capacity is fixed at construction, of which only the
 * first charCount chars form the value; getObject builds a String from that prefix, or gives null
 * when the value is null.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A character value: charCount chars of chars.
 */
public abstract class CharValueBase extends BaseData
{
    protected char[] chars;
    protected int charCount;

    public CharValueBase(BaseConnection connection, int type, int length)
    {
        super(connection, type);
        // charCount starts at 0, so a value that is never filled reads as the empty string.
        chars = new char[length];
    }

    public Object getObject() throws SQLException
    {
        return isNull() ? null : new String(chars, 0, charCount);
    }
}
