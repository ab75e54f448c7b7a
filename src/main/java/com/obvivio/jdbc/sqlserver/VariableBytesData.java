/*
 * Reads a value of up to 255 bytes into the inherited buffer, preceded by a one-byte length where
 * zero means null. handleRow stores the bytes and their count, skipValue consumes the same prefix
 * and bytes, and copy makes an independent instance. Reading this type as a variant is not
 * supported and fails with an SQLException.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class VariableBytesData extends DateTimeValue
        implements ResultHandler
{
    public void handleRow(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            short dataSize = rdr.readUnsignedByte();
            if (dataSize != 0)
            {
                // A prefix of 8 reads eight bytes and sets length to 8; any bytes past length from
                // an earlier row stay in place.
                rdr.readBytes(data, 0, dataSize);
                length = dataSize;
                isNull = false;
            }
            else
                isNull = true;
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
            TdsDataReader rdr = reader.input;
            short dataSize = rdr.readUnsignedByte();
            if (dataSize != 0)
                rdr.skip(dataSize);
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public void readVariantData(TdsTokenReader reader, int length)
            throws SQLException
    {
        // Fails with SQLState HY000 instead of reading, so no stream bytes are consumed.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    @Override
    public BaseData copy()
            throws SQLException
    {
        // Copies null state and the used bytes only; bytes past length are not carried over.
        VariableBytesData newData = new VariableBytesData(connection);
        if (isNull)
            newData.isNull = true;
        else
        {
            newData.isNull = false;
            newData.length = length;
            System.arraycopy(data, 0, newData.data, 0, length);
        }
        return newData;
    }

    public VariableBytesData(BaseConnection connection)
    {
        super(connection, 158);
        // The value starts non-null, and handleRow sets the flag for each row it reads.
        isNull = false;
    }
}
