/*
 * Reads a nullable integer column whose one-byte length prefix decides how the value after it is
 * read. handleRow stores the result in the inherited value field and sets isNull, skipValue skips
 * the given number of bytes, and readVariantData always throws.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.FixedLengthValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class VarLenIntData extends FixedLengthValue implements ResultHandler {
    public VarLenIntData(BaseConnection connection) {
        super(connection, 58);

    }

    public void handleRow(TdsTokenReader reader) throws SQLException {

        try {
            TdsDataReader input = reader.input;
            short length = input.readUnsignedByte();
            if (length == 0) {
                isNull = true;
                // value is set to zero for NULL so that no number from an earlier row is left in
                // it.
                value = 0;
            } else {
                isNull = false;
                // A length of 1 reads one unsigned byte, so 0xFF becomes 255. Any other nonzero
                // length, not only 2, is read as a two-byte little-endian short, while skipValue
                // skips exactly the given length.
                if (length == 1) {
                    value = input.readUnsignedByte();
                } else {
                    value = input.readShortLE();
                }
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
                input.skip(length);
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
