/*
 * Reads one character column value from a TDS row into a character stream decoded with the
 * column's collation, or skips over it. A two-byte length prefix of 0xFFFF marks SQL NULL.
 * handleRow and readVariantData point the shared reader's decoder at the collation only while
 * opening the stream, then restore the connection's UCS-2 codec.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseCharStreamData;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ColumnMetadata;
import com.obvivio.sqlserverutil.CharsetHandler;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class SQLServerCharData extends BaseCharStreamData implements ResultHandler
{

    CharsetHandler collation;

    SQLServerCharData(BaseConnection con, ColumnMetadata colInfo)
    {
        super(con, 53, colInfo.getMaxLength());
        collation = colInfo.getCollation(con.getProperties());
    }

    public SQLServerCharData(BaseConnection con, int length, CharsetHandler collation)
    {
        super(con, 53, length);
        this.collation = collation;
    }

    public void handleRow(TdsTokenReader tds) throws SQLException
    {
        try
        {
            TdsDataReader tdsin = tds.input;

            int cbData = tdsin.readUnsignedShortLE();
            // A length of 0xFFFF marks SQL NULL and no data bytes are read after it; any other
            // value is the byte count of the value.
            if (0xFFFF != cbData)
            {
                // The decoder is switched only around openReader so the stream is opened with this
                // column's collation, then set back to the connection's UCS-2 codec for whatever
                // is read next.
                tdsin.charDecoder = this.collation;
                stream = tdsin.openReader(cbData, false);
                tdsin.charDecoder = tds.conn.ucs2Codec;
                isNull = false;
            }
            else
                isNull = true;
        }
        catch (DataException de)
        {
            throw this.connection.getErrorFactory().create(de);
        }
    }

    @Override
    public void skipValue(TdsTokenReader tds) throws SQLException
    {
        try
        {
            TdsDataReader tdsin = tds.input;

            //skip the value if there is one
            int cbChunk = tdsin.readUnsignedShortLE();

            if (0xFFFF != cbChunk)
                tdsin.skip(cbChunk);

        }
        catch (DataException de)
        {
            throw this.connection.getErrorFactory().create(de);
        }
    }

    /**
     * Called by SQLServerVariantData after it has read the variant header, with the remaining byte
     * count, so no length prefix or NULL marker is read here.
     */
    public void readVariantData(TdsTokenReader tds, int cbData) throws SQLException
    {
        try
        {
            TdsDataReader tdsin = tds.input;

            tdsin.charDecoder = this.collation;
            stream = tdsin.openReader(cbData, false);
            tdsin.charDecoder = tds.conn.ucs2Codec;
            isNull = false;
        }
        catch (DataException de)
        {
            throw this.connection.getErrorFactory().create(de);
        }
    }
}
