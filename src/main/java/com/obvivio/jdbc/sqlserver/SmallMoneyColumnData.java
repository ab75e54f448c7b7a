/*
 * Copies a fixed four-byte column value as raw bytes into the inherited data buffer and leaves
 * their meaning to SmallMoneyValue. handleRow fills the bytes, skipValue consumes them unread,
 * readVariantData reuses handleRow, and copy builds a new instance that holds the same bytes.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.SqlValue;
import com.obvivio.jdbc.sqlserverbase.TdsBuffer;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class SmallMoneyColumnData extends SmallMoneyValue implements ResultHandler {

    public SmallMoneyColumnData(BaseConnection connection) {
        super(connection, 65);
    }

    public void handleRow(TdsTokenReader reader) throws SQLException {
        try {
            // Only data is filled here. Unlike FixedFourByteData, neither length nor isNull is
            // set, so both keep whatever the superclass already holds.
            reader.input.readBytes(data, 0, 4);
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
    public boolean isVariableLength() {
        return false;
    }

    @Override
    public SqlValue copy() throws SQLException {
        TdsBuffer copy = new SmallMoneyColumnData(connection);
        copy.length = length;
        System.arraycopy(this.data, 0, copy.data, 0, length);
        return copy;
    }

}
