/*
 * Reads a four-byte float column value from the TDS input into the inherited value field, and
 * getFloat returns it unconverted. handleRow does the read, skipValue moves past the same four
 * bytes without storing them, and readVariantData reuses handleRow and ignores its length
 * argument.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.FloatValueBase;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class FloatData extends FloatValueBase implements ResultHandler {

    public FloatData(BaseConnection connection) {
        super(connection, 61);
    }

    public void handleRow(TdsTokenReader reader) throws SQLException {

        try {
            // No length prefix or null marker comes before the float, and isNull is not touched
            // here.
            value = reader.input.readFloat();
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }

    }

    public void skipValue(TdsTokenReader reader) throws SQLException {
        try {
            reader.input.skip(4);
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public void readVariantData(TdsTokenReader reader, int length) throws SQLException {
        handleRow(reader);
    }

    @Override
    public float getFloat(ErrorFactory factory) throws SQLException {
        return value;
    }

    @Override
    public boolean isVariableLength() {
        return false;
    }

}
