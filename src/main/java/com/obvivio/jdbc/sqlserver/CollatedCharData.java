/*
 * Reads fixed-width character values into the shared chars buffer, decoding their bytes with a
 * per-column collation decoder and padding with spaces up to the column width. Each row value is
 * preceded by a two-byte little-endian length, and 65535 in that prefix marks null.
 * readVariantData takes its byte count from the caller instead. Both read paths switch the
 * reader's charDecoder to the collation and then back to the connection's ucs2Codec, so later
 * columns decode with the default.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.CharValueBase;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ColumnDescriptor;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.CharDecoder;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class CollatedCharData extends CharValueBase
        implements ResultHandler
{
    CharDecoder collation;
    final int length;

    public void handleRow(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            int readCount = rdr.readUnsignedShortLE();
            // 65535 is the null marker and no value bytes follow it, so nothing more is read.
            if (readCount == 65535)
                isNull = true;
            else
            {
                // Decode with the column's collation, then restore the connection default
                rdr.charDecoder = collation;
                readCount = rdr.readChars(readCount, chars);
                rdr.charDecoder = reader.conn.ucs2Codec;
                // readChars returns the number of chars produced; for example, width 10 with 6
                // chars decoded fills chars 6 to 9 with spaces and gives charCount 10.
                for (; readCount < length; chars[readCount++] = ' ');
                charCount = readCount;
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
            // The value bytes are skipped only when the prefix is not the null marker; a prefix of
            // 12 skips twelve bytes.
            if (byteCount != 65535)
                rdr.skip(byteCount);
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    /**
     * Here length is the byte count from the caller, while this.length is the column width used
     * for padding.
     */
    public void readVariantData(TdsTokenReader reader, int length)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            rdr.charDecoder = collation;
            int readCount = rdr.readChars(length, chars);
            rdr.charDecoder = reader.conn.ucs2Codec;
            for (; readCount < this.length; chars[readCount++] = ' ');
            charCount = readCount;
            isNull = false;
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    CollatedCharData(BaseConnection connection, ColumnDescriptor column)
    {
        super(connection, 54, column.getColumnLength());
        // The column descriptor supplies the collation decoder and is given the connection's
        // default converter.
        collation = column.getCharDecoder(connection.getDefaultConverter());
        length = column.getColumnLength();
    }

    public CollatedCharData(BaseConnection connection, int length, CharDecoder collation)
    {
        super(connection, 53, length);
        this.collation = collation;
        this.length = length;
    }
}
