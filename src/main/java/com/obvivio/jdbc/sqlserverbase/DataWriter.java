/*
 * Takes a value's fields one primitive or byte range at a time, for DataReader to read back in the
 * same order.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Where a value writes itself (BaseData.writeValue).
 */
public interface DataWriter
{
    void writeBoolean(boolean value) throws SQLException;

    void writeByte(byte value) throws SQLException;

    void writeBytes(byte[] b, int off, int len) throws SQLException;

    void writeInt(int value) throws SQLException;
}
