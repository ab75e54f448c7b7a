/*
 * Reads a long text column value that starts with an eight-byte length, where -1 marks NULL.
 * handleRow decodes the bytes as UCS-2 into a SpoolBuffer that this object reuses. readValue
 * either does the same for target type 0x14 or wraps the bytes in a new SqlValue's reader.
 * skipValue discards the value. The typeCode given to the constructor is passed to LongDataBase
 * unchanged.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.LongDataBase;
import com.obvivio.jdbc.sqlserverbase.SpoolBuffer;
import com.obvivio.jdbc.sqlserverbase.SqlValue;
import com.obvivio.sqlserverutil.DataException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class LongTextData extends LongDataBase implements ResultHandler, ColumnSource {
    public LongTextData(BaseConnection connection, int typeCode) {
        super(connection, typeCode);

    }

    public void handleRow(TdsTokenReader reader) throws SQLException {
        try {
            TdsDataReader input = reader.input;

            resetState();

            long length = input.readLong();

            if (length == -1L) {
                isNull = true;

            } else {
                isNull = false;

                // The spool is built once, with maxSize as its size or 2048 when maxSize is -1,
                // and is only cleared on later rows.
                if (spool == null) {
                    int size = (maxSize == -1) ? 2048 : maxSize;
                    spool = new SpoolBuffer(size, connection.getErrorFactory());
                } else {
                    spool.clear();
                }

                spooled = true;

                // The eight-byte length is narrowed to int before it is given to openStream, and
                // readValue does the same.
                InputStream stream = input.openStream((int) length, true);
                // The raw bytes are decoded as UCS-2 (ucs2Codec) before spooling, so the
                // spool holds characters.
                Reader charReader = reader.conn.ucs2Codec.createReader(stream);
                spool.write(charReader);
            }

        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public SqlValue readValue(TdsTokenReader reader, int targetType) throws SQLException {
        if (targetType == 0x14) {
            handleRow(reader);
            return this;
        }

        try {
            TdsDataReader input = reader.input;

            SqlValue value = connection.valueFactory.createValue();

            long length = input.readLong();

            if (length == -1L) {
                value.setNull();

            } else {
                input.charDecoder = reader.conn.ucs2Codec;
                value.setValue(input.openReader((int) length, true));
            }

            return value;

        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public void skipValue(TdsTokenReader reader) throws SQLException {
        try {
            TdsDataReader input = reader.input;

            long length = input.readLong();

            if (length != -1L) {
                // skipValue does not use the eight-byte length. It reads a series of chunks, each
                // with a four-byte little-endian length, until a zero length ends it. For example,
                // chunks of 5 and 3 bytes use 4+5+4+3+4 = 20 bytes.
                for (int len = input.readIntLE(); len != 0; len = input.readIntLE()) {
                    input.skip(len);
                }
            }

        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public void readVariantData(TdsTokenReader reader, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' "
                + "on this BaseData object.", "HY000");
    }
}
