/*
 * Holds a fixed-width money column value. Each row's 8 bytes are read from the token reader's
 * input into the inherited data buffer, or skipped without being stored. Read failures become
 * SQLExceptions through the connection's error factory.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ConnectionValue;
import com.obvivio.jdbc.sqlserverbase.TdsBuffer;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class MoneyColumnData extends MoneyValue implements ResultHandler
{
    public MoneyColumnData(BaseConnection connection)
    {
        super(connection, 0x43);
    }

    public void handleRow(TdsTokenReader tr)
        throws SQLException
    {
        try
        {
            // the value always occupies 8 bytes
            tr.input.readBytes(data, 0, 8);
        }
        catch (DataException e)
        {
            // Wraps the input failure so callers see only SQLException.
            throw connection.getErrorFactory().create(e);
        }
    }

    public void readVariantData(TdsTokenReader tr, int length)
        throws SQLException
    {
        // The length is ignored, so every value reads the same 8 bytes.
        handleRow(tr);
    }

    public void skipValue(TdsTokenReader tr)
        throws SQLException
    {
        try
        {
            // The value is skipped: always 8 bytes, the same fixed width as each row.
            tr.input.skip(8);
        }
        catch (DataException e)
        {
            throw connection.getErrorFactory().create(e);
        }
    }

    @Override
    public boolean isResponseExpected()
    {
        return false;
    }

    @Override
    public ConnectionValue copy()
        throws SQLException
    {
        // The new value is bound to the same connection, and only the first length bytes of data
        // are copied, so bytes past length are not carried over.
        TdsBuffer copy = new MoneyColumnData(connection);

        copy.length = this.length;

        System.arraycopy(data, 0, copy.data, 0, this.length);

        return copy;
    }
}
