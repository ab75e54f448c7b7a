/*
 * Reads fixed-width binary values into the shared data buffer and pads any short value with zero
 * bytes up to the column width. Row values carry a two-byte little-endian length, where 65535
 * marks null, while readVariantData takes its length from the caller. skipValue consumes the same
 * prefix and bytes without storing them.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.TdsBuffer;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class FixedBinaryData extends TdsBuffer
        implements ResultHandler
{
    /**
     * This is the column width. It shadows the inherited length, which holds the count of bytes in
     * use and is reached through super.length.
     */
    private final int length;

    public void handleRow(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            int readCount = rdr.readUnsignedShortLE();
            if (readCount == 65535)
                isNull = true;
            else
            {
                rdr.readBytes(data, 0, readCount);
                // Pad with zeros up to the fixed column length
                for (; readCount < length; data[readCount++] = 0);
                // Example: width 8 with 5 bytes received leaves bytes 5 to 7 zeroed and length
                // 8.
                super.length = length;
                isNull = false;
            }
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
            int byteCount = rdr.readUnsignedShortLE();
            // Null values have no bytes after the prefix, so a skip happens only for a non-null
            // prefix.
            if (byteCount != 65535)
                rdr.skip(byteCount);
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public void readVariantData(TdsTokenReader reader, int length)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            int readCount = length;
            rdr.readBytes(data, 0, readCount);
            for (; readCount < this.length; data[readCount++] = 0);
            // After padding, the stored length always equals the column width, whatever length the
            // caller passed.
            super.length = this.length;
            isNull = false;
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public FixedBinaryData(BaseConnection connection, int length)
    {
        super(connection, 163, length);
        this.length = length;
    }
}
