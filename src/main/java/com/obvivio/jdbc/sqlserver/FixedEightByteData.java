/*
 * Reads a value that always takes exactly eight bytes with no length prefix and stores them raw in
 * the inherited buffer for later conversion. handleRow and readVariantData both read the eight
 * bytes and mark the value non-null, and skipValue steps over the same eight bytes.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class FixedEightByteData extends DateTimeValue
        implements ResultHandler
{
    public void handleRow(TdsTokenReader reader) throws SQLException
    {
        try
        {
            reader.input.readBytes(data, 0, 8);
            length = 8;
            isNull = false;
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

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
        // The caller's length is ignored, and exactly eight bytes are read.
        handleRow(reader);
    }

    @Override
    public BaseData copy()
            throws SQLException
    {
        FixedEightByteData newData = new FixedEightByteData(connection);
        newData.isNull = false;
        newData.length = length;
        System.arraycopy(data, 0, newData.data, 0, length);
        return newData;
    }

    public FixedEightByteData(BaseConnection connection)
    {
        super(connection, 152);
        // The value starts non-null because no read path here ever sets isNull to true.
        isNull = false;
    }
}
