package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

/**
 * Reads a column value from a TdsTokenReader: after its own length prefix, at a length the caller
 * already read (the value inside a sql_variant), or skips it.
 */
public interface ResultHandler
{
    public void handleRow(TdsTokenReader tdsReader) throws SQLException;

    public void readVariantData(TdsTokenReader tdsReader, int length) throws SQLException;

    public void skipValue(TdsTokenReader tdsReader) throws SQLException;
}
