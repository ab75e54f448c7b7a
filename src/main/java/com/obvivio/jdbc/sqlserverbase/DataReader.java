package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Where a value reads itself back from (BaseData.readValue), in DataWriter's order.
 */
public interface DataReader
{
    boolean readBoolean() throws SQLException;

    byte readByte() throws SQLException;

    void readBytes(byte[] b, int off, int len) throws SQLException;

    int readInt() throws SQLException;
}
