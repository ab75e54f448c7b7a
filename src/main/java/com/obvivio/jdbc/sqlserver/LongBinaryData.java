/*
 * Reads a long binary column value laid out as a one-byte name length, the name, eight more bytes,
 * then a four-byte little-endian data length and the data. handleRow spools the data into this
 * object's SpoolBuffer. readValue either does the same or returns a new SqlValue that wraps the
 * remaining bytes in a reader. skipValue consumes the same layout without keeping anything. A name
 * length of zero marks NULL in all three paths.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.LongDataBase;
import com.obvivio.jdbc.sqlserverbase.SpoolBuffer;
import com.obvivio.jdbc.sqlserverbase.SqlValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class LongBinaryData extends LongDataBase implements ResultHandler, ColumnSource {
    public LongBinaryData(BaseConnection connection) {
        super(connection, 74);
    }

    public void handleRow(TdsTokenReader reader) throws SQLException {
        try {
            TdsDataReader input = reader.input;

            resetState();

            short nameLen = input.readUnsignedByte();

            if (nameLen == 0) {
                isNull = true;

            } else {
                isNull = false;

                input.skip(nameLen + 8); // skip the name and the 8 bytes that follow it

                int len = input.readIntLE();

                // The spool is created once and then reused: it starts at maxSize bytes, or 2048
                // when maxSize is -1, and later rows only clear it.
                if (spool == null) {
                    int size = (maxSize == -1) ? 2048 : maxSize;
                    spool = new SpoolBuffer(size, connection.getErrorFactory());
                } else {
                    spool.clear();
                }

                spooled = true;

                // A 16384-byte scratch buffer from the connection is lent to the spool for the
                // copy, together with ucs2Codec, to move exactly len bytes.
                byte[] buffer = reader.conn.ensureScratchBuffer(16384);
                spool.write(input, reader.conn.ucs2Codec, len, buffer);
            }

        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public SqlValue readValue(TdsTokenReader reader, int targetType) throws SQLException {
        // For 0x14 the value is spooled into this object, which is returned. For any other type
        // a new SqlValue is built that reads lazily through a stream reader.
        if (targetType == 0x14) {
            handleRow(reader);
            return this;
        }

        try {
            TdsDataReader input = reader.input;

            SqlValue value = connection.valueFactory.createValue();

            short nameLen = input.readUnsignedByte();

            if (nameLen == 0) {
                value.setNull();

            } else {
                input.skip(nameLen + 8);

                int len = input.readIntLE();

                input.charDecoder = reader.conn.ucs2Codec;
                // Unlike handleRow, this path does not read the data here: the len bytes are left
                // in the stream and wrapped by openReader for the new value.
                value.setValue(input.openReader(len, false));
            }

            return value;

        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public void skipValue(TdsTokenReader reader) throws SQLException {
        try {
            TdsDataReader input = reader.input;

            short nameLen = input.readUnsignedByte();

            if (nameLen != 0) {
                input.skip(nameLen + 8);
                // The four-byte data length is read and passed straight to skip, so the whole
                // value is consumed in two skips.
                input.skip(input.readIntLE());
            }

        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    /**
     * This type has no readVariantData support. Any call throws a SQLException with SQLSTATE HY000.
     */
    public void readVariantData(TdsTokenReader reader, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' "
                + "on this BaseData object.", "HY000");
    }
}
