/*
 * Holds a value as a byte array whose first length bytes are live. The array is sized once in the
 * constructor. writeValue and readValue put the base fields first, then the int length, then the
 * bytes, so each reads back what the other wrote.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A value held as raw bytes: data holds length bytes of the current value.
 */
public abstract class TdsBuffer extends BaseData
{
    public byte[] data;
    public int length;

    public TdsBuffer(BaseConnection connection, int type, int size)
    {
        super(connection, type);
        data = new byte[size];
        length = size;
    }

    public byte[] toBytes() throws SQLException
    {
        // Returns a copy, so a caller that changes the result cannot touch data.
        return Arrays.copyOf(data, length);
    }

    public Object getObject() throws SQLException
    {
        return isNull() ? null : toBytes();
    }

    public void writeValue(DataWriter output) throws SQLException
    {
        super.writeValue(output);
        output.writeInt(length);
        output.writeBytes(data, 0, length);
    }

    public void readValue(DataReader input) throws SQLException
    {
        super.readValue(input);
        // The length that is read must not be more than data.length. The array is never grown.
        length = input.readInt();
        input.readBytes(data, 0, length);
    }
}
