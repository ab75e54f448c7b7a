package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.SqlValue;
import com.obvivio.jdbc.sqlserverbase.TdsBuffer;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * FixedFourByteData is a Value that reads 4 bytes from a TDS stream, and uses it for internal
 * storage.
 * 
 */
public class FixedFourByteData extends SmallDateTimeValue implements ResultHandler {

    // Constructors.

    public FixedFourByteData(BaseConnection connection) {
        super(connection, 0x99);
    }

    // Public instance methods.

    /**
     * Read 4 bytes from a TDS stream into internal storage.
     */
    public void handleRow(TdsTokenReader reader) throws SQLException {
        try {
            reader.input.readBytes(data, 0, 4);
            length = 4;
            isNull = false;
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    public void skipValue(TdsTokenReader reader) throws SQLException {
        // Must match the 4 bytes consumed by handleRow to keep the stream aligned.
        try {
            reader.input.skip(4);
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    /**
     * The size is fixed, so the length argument is ignored.
     */
    public void readVariantData(TdsTokenReader reader, int length) throws SQLException {
        handleRow(reader);
    }

    @Override
    public SqlValue copy() throws SQLException {
        TdsBuffer copy = new FixedFourByteData(connection);
        copy.length = length;
        System.arraycopy(this.data, 0, copy.data, 0, length);
        return copy;
    }

}
