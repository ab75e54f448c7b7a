/*
 * Reads a column whose wire form is a one-byte length followed by that many bytes, storing them in
 * the inherited data buffer. It can also skip or copy such values.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.DataValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class VariantDataValue extends MoneyValue implements ResultHandler
{
    public VariantDataValue(final BaseConnection baseConnection) {
        super(baseConnection, 68);
    }
    
    public void handleRow(final TdsTokenReader tdsTokenReader) throws SQLException {
        final TdsDataReader input = tdsTokenReader.input;
        try {
            // A length of 0 marks null; otherwise up to 255 bytes follow.
            final short len = input.readUnsignedByte();
            if (len != 0) {
                input.readBytes(super.data, 0, len);
                super.length = len;
                super.isNull = false;
            }
            else {
                super.isNull = true;
            }
        }
        catch (DataException ex) {
            // Read failures surface as SQLExceptions from the connection's error factory.
            throw super.connection.getErrorFactory().create(ex);
        }
    }
    
    public void readVariantData(final TdsTokenReader tdsTokenReader, final int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
    
    public void skipValue(final TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            final TdsDataReader input = tdsTokenReader.input;
            // Consumes the same framing without storing anything, so the reader stays aligned on
            // the next column.
            final short len = input.readUnsignedByte();
            if (len != 0) {
                input.skip(len);
            }
        }
        catch (DataException ex) {
            throw super.connection.getErrorFactory().create(ex);
        }
    }
    
    @Override
    public DataValue copy() throws SQLException {
        final VariantDataValue variantDataValue = new VariantDataValue(super.connection);
        // A null copy carries no bytes. Otherwise the first length bytes go into the new value's
        // own buffer.
        if (super.isNull) {
            variantDataValue.isNull = true;
        }
        else {
            variantDataValue.isNull = false;
            variantDataValue.length = super.length;
            System.arraycopy(super.data, 0, variantDataValue.data, 0, super.length);
        }
        return variantDataValue;
    }
}
