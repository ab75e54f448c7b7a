/*
 * Reads one column value from a TDS token reader for a target type, and frees what it holds.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.DataValue;

import java.sql.SQLException;

public interface ColumnSource
{
    DataValue readValue(TdsTokenReader reader, int targetType) throws SQLException;
    
    void release() throws SQLException;
}
