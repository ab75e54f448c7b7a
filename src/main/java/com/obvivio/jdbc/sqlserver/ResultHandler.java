package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

/**
 * Callbacks fed from a TdsTokenReader: one per row, one per row with an index, and one at the end.
 */
public interface ResultHandler
{
    public void handleRow(TdsTokenReader tdsReader) throws SQLException;

    public void handleRowAt(TdsTokenReader tdsReader, int index) throws SQLException;

    public void handleEnd(TdsTokenReader tdsReader) throws SQLException;
}
