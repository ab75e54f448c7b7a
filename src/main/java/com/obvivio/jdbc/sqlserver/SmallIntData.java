/*
 * Reads a fixed two-byte little-endian integer column into the inherited value field, and getInt
 * returns it. skipValue consumes the same two bytes, and readVariantData reuses handleRow whatever
 * length it is given.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.FixedLengthValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class SmallIntData extends FixedLengthValue implements ResultHandler {
    public SmallIntData(BaseConnection connection) {
        super(connection, 57);

    }

    public void handleRow(TdsTokenReader reader) throws SQLException {
        try {
            // There is no length prefix or null marker, so isNull is not set here.
            value = reader.input.readShortLE();
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public void skipValue(TdsTokenReader reader) throws SQLException {
        try {
            reader.input.skip(2);
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public void readVariantData(TdsTokenReader reader, int length) throws SQLException {
        handleRow(reader);
    }

    @Override
    public int getInt(ErrorFactory factory) throws SQLException {
        // The stored value is returned as is, with no null check and no conversion.
        return value;
    }

    @Override
    public boolean isVariableLength() {
        return false;
    }
}
