/*
 * Reads long character values whose 64-bit total length is -1 for SQL NULL, buffering the whole
 * value in a SpoolBuffer that is reused across rows. For an ANSI-kind collation the data is read
 * as 32-bit little-endian chunk lengths ending with a zero length, and each chunk is decoded
 * through a shared scratch buffer. For any other collation a stream is opened and wrapped in the
 * collation's reader. readValueOfType reads into a new value object unless the inner type is 20,
 * and skipValue walks the same chunk layout.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseBufferedData;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserverbase.SpoolBuffer;
import com.obvivio.sqlserverutil.CharsetHandler;
import com.obvivio.sqlserverutil.DataException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * SQL Server character data that is read in chunks or through a stream,
 * depending on the collation.
 */
public class SQLServerLongCharData extends BaseBufferedData
    implements ResultHandler, ColumnSource
{
    /**
     * Chooses the decoding path in handleRow and serves as the decoder in readValueOfType.
     */
    final CharsetHandler collation;

    public SQLServerLongCharData(BaseConnection con, CharsetHandler collation)
    {
        super(con, 76);
        this.collation = collation;
    }

    @Override
    public void handleRow(TdsTokenReader tds) throws SQLException
    {
        try
        {
            TdsDataReader tdsin = tds.input;

            // resetValue runs before any bytes are read, for NULL and non-NULL values alike.
            resetValue();

            long cbData = tdsin.readLong();

            if (-1 == cbData)
                this.isNull = true;
            else
            {
                this.isNull = false;

                // The buffer is created on the first non-NULL value, sized by bufferSizeHint or
                // 2048 when the hint is -1, and later rows clear and reuse it.
                if (this.buffer == null)
                {
                    int cbHint = this.bufferSizeHint;

                    if (-1 == cbHint)
                        cbHint = 2048;

                    buffer = new SpoolBuffer(cbHint,
                        this.connection.getErrorFactory());
                }
                else
                {
                    //reset the buffer
                    buffer.clear();
                }

                buffered = true;

                // A charset kind of 1 selects the chunked ANSI decoding; every other kind reads
                // through a stream.
                boolean ansiMode = (collation.getCharsetKind() == 1);

                if (ansiMode)
                {
                    final byte[] tdsdecodebuf = tds.conn.ensureScratchBuffer(16384);
                    int cbChunk = tdsin.readIntLE();
                    // A zero chunk length ends the value.
                    while (0 != cbChunk)
                    {
                        buffer.write(tdsin, collation,
                            cbChunk, tdsdecodebuf);
                        cbChunk = tdsin.readIntLE();
                    }
                }
                else
                {
                    InputStream in = tdsin.openStream((int)cbData, true);
                    Reader wrapper = collation.createReader(in);
                    buffer.write(wrapper);
                }
            }
        }
        catch (DataException de)
        {
            throw this.connection.getErrorFactory().create(de);
        }
    }

    public BaseData readValueOfType(TdsTokenReader tds, int innerType) throws SQLException
    {
        // Inner type 20 reads into this object itself; any other type reads into a new value
        // object from the connection's value factory.
        if (20 == innerType)
        {
            this.handleRow(tds);
            return this;
        }

        try
        {
            TdsDataReader tdsin = tds.input;

            BaseData binValue =
                this.connection.valueFactory.createValue();

            long cbData = tdsin.readLong();

            if (-1 == cbData)
                binValue.setNull();
            else
            {
                // The collation is the decoder only while the reader is opened; afterwards the
                // connection's UCS-2 codec is put back.
                tdsin.charDecoder = collation;
                binValue.setValue(tdsin.openReader(
                    (int)cbData, true));

                tdsin.charDecoder = tds.conn.ucs2Codec;
            }

            return binValue;
        }
        catch (DataException de)
        {
            throw this.connection.getErrorFactory().create(de);
        }
    }

    public void skipValue(TdsTokenReader tds) throws SQLException
    {
        try
        {
            TdsDataReader tdsin = tds.input;

            long chunkLen = tdsin.readLong();

            // A NULL has no chunks. Otherwise the total length is ignored, and the chunks are
            // skipped one by one until a zero length is read.
            if (chunkLen != -1)
            {
                int cbChunk =  tdsin.readIntLE();
                while(0 != cbChunk)
                {
                    tdsin.skip(cbChunk);
                    cbChunk =  tdsin.readIntLE();
                }
            }
        }
        catch (DataException de)
        {
            throw this.connection.getErrorFactory().create(de);
        }
    }

    public void readVariantData(TdsTokenReader tds, int cbData) throws SQLException
    {
        throw new SQLException(
            "It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    /**
     * Reports true whether or not the value was buffered.
     */
    @Override
    public boolean isStreamed()
    {
        return true;
    }
}
