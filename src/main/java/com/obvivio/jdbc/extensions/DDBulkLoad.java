package com.obvivio.jdbc.extensions;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads rows into a table of the connection it was made for.
 */
public interface DDBulkLoad
{
    void setTableName(String tableName);

    void setBatchSize(long batchSize);

    /** Loads every row of the ResultSet into the table and returns the number of rows. */
    long load(ResultSet rs) throws SQLException;
}
