/*
 * Holds one smalldatetime column value read from a TDS row: handleRow reads a one-byte length
 * prefix and that many raw bytes into the inherited data buffer, skipValue consumes the same
 * layout without keeping it, and copy duplicates what was read. Reader failures become
 * SQLExceptions from the connection's error factory.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.SqlValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class SmallDateTimeData extends SmallDateTimeValue implements ResultHandler {

    public SmallDateTimeData(BaseConnection connection) {
        super(connection, 0xA5);
    }

    /**
     * A one-byte length prefix of 0 means NULL. Otherwise up to 255 bytes are read, so data must
     * hold at least 255.
     */
    public void handleRow(TdsTokenReader reader) throws SQLException {
        try {
            TdsDataReader input = reader.input;
            short length = input.readUnsignedByte();
            if (length != 0) {
                reader.input.readBytes(data, 0, length);
                // The recorded length bounds what copy later duplicates.
                this.length = length;
                isNull = false;
            } else {
                // data and length keep their previous contents; copy ignores them while isNull is
                // set.
                isNull = true;
            }
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public void skipValue(TdsTokenReader reader) throws SQLException {
        try {
            TdsDataReader input = reader.input;
            short length = input.readUnsignedByte();
            if (length != 0) {
                // Skipping exactly the prefixed length leaves the reader on the next column.
                input.skip(length);
            }
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    @Override
    public SqlValue copy() throws SQLException {
        SmallDateTimeData copy = new SmallDateTimeData(connection);
        if (isNull) {
            copy.isNull = true;

        } else {
            copy.isNull = false;

            copy.length = length;
            // Only the bytes read are copied; for a length of 4, data[0..3].
            System.arraycopy(data, 0, copy.data, 0, length);
        }

        return copy;
    }

    /**
     * This type has no readVariantData support. Any call throws a SQLException with SQLSTATE HY000.
     */
    public void readVariantData(TdsTokenReader reader, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' "
                + "on this BaseData object.", "HY000");
    }
}
