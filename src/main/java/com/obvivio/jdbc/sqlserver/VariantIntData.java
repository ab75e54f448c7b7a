/*
 * Reads a nullable integer that is preceded by a one-byte length, where zero means null; for any
 * other length, handleRow reads one value byte. On null, intValue is reset to 0 so that no value
 * from an earlier row remains. Reading this type as a variant is not supported and throws.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseIntData;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class VariantIntData extends BaseIntData
        implements ResultHandler
{
    public void handleRow(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            if (rdr.readUnsignedByte() == 0)
            {
                isNull = true;
                intValue = 0;
            }
            else
            {
                isNull = false;
                intValue = rdr.readByteFast();
            }
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public void readVariantData(TdsTokenReader reader, int length)
            throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    public void skipValue(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            // Skips as many bytes as the prefix gives, so a prefix of 1 skips one byte and a
            // prefix of zero skips none.
            short dataSize = rdr.readUnsignedByte();
            if (dataSize != 0)
                rdr.skip(dataSize);
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public VariantIntData(BaseConnection connection)
    {
        super(connection, 72);
    }
}
