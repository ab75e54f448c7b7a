/*
 * Reads a nullable integer of varying width: a one-byte length comes first, zero means null, and
 * the length chooses how many value bytes go into longValue. On null, longValue is reset to 0.
 * skipValue steps over the same prefix and bytes, and reading this type as a variant is not
 * supported and throws.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseLongData;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class VariantLongData extends BaseLongData
        implements ResultHandler
{
    public void handleRow(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            short dataSize = rdr.readUnsignedByte();
            if (dataSize == 0)
            {
                isNull = true;
                longValue = 0L;
            }
            else
            {
                isNull = false;
                // Sizes 1, 2 and 4 each use the matching reader, and a one-byte value is read
                // unsigned, so 0xFF gives 255. Every other size, including 8, takes the readLong
                // branch.
                if (dataSize == 1)
                    longValue = rdr.readUnsignedByte();
                else if (dataSize == 2)
                    longValue = rdr.readShortLE();
                else if (dataSize == 4)
                    longValue = rdr.readIntLE();
                else
                    longValue = rdr.readLong();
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
            short dataSize = rdr.readUnsignedByte();
            if (dataSize != 0)
                rdr.skip(dataSize);
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public VariantLongData(BaseConnection connection)
    {
        super(connection, 60);
    }
}
