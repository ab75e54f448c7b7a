/*
 * Holds an integer column value read from the token stream as a single byte with no length prefix,
 * and always reports it as non-null. handleRow stores the byte in intValue, readVariantData reuses
 * handleRow without using its length, and skipValue advances one byte to keep the stream aligned.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseIntData;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class IntegerData extends BaseIntData implements ResultHandler
{
    public IntegerData(BaseConnection connection)
    {
        super(connection, 71);
    }

    public void handleRow(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            intValue = reader.input.readByteFast();
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public void skipValue(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            // One byte is skipped, matching the single byte handleRow reads.
            reader.input.skip(1);
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public void readVariantData(TdsTokenReader reader, int length)
            throws SQLException
    {
        handleRow(reader);
    }

    @Override
    public boolean isNull()
    {
        return false;
    }
}
