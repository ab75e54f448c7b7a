/*
 * Reads a nullable float column in which a one-byte length comes before the value. The float is
 * stored in the inherited value field and the null state in isNull. skipValue walks the same
 * layout, and readVariantData is not supported.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.FloatValueBase;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class RealData extends FloatValueBase implements ResultHandler {

    public RealData(BaseConnection connection) {
        super(connection, 62);
    }

    public void handleRow(TdsTokenReader reader) throws SQLException {

        try {
            // A zero length byte means NULL, and value is reset to 0F so that no earlier float is
            // left in it. Any nonzero length leads to a four-byte readFloat whatever the length
            // is, while skipValue skips exactly the given length.
            if (reader.input.readUnsignedByte() == 0) {
                isNull = true;
                value = 0F;
            } else {
                isNull = false;
                value = reader.input.readFloat();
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
}
