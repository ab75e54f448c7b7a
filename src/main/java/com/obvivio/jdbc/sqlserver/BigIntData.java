/*
 * Holds a value read from the token stream as a fixed eight-byte long and returns it through
 * getLong. handleRow reads the value, skipValue moves the stream past the same eight bytes, and
 * readVariantData reuses handleRow without using its length argument. Stream errors become
 * SQLExceptions through the connection's error factory.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseLongData;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class BigIntData extends BaseLongData
        implements ResultHandler
{
    public void handleRow(TdsTokenReader reader) throws SQLException
    {
        try
        {
            longValue = reader.input.readLong();
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    /**
     * Skips exactly the eight bytes handleRow would read, so the stream stays aligned for the next
     * column.
     */
    public void skipValue(TdsTokenReader reader) throws SQLException
    {
        try
        {
            reader.input.skip(8);
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public void readVariantData(TdsTokenReader reader, int length) throws SQLException
    {
        handleRow(reader);
    }

    public BigIntData(BaseConnection connection)
    {
        super(connection, 59);
    }

    @Override
    public boolean isNull()
    {
        return false;
    }

    @Override
    public long getLong(ErrorFactory factory) throws SQLException
    {
        return longValue;
    }
}
