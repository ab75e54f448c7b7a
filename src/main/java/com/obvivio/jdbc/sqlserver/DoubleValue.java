/*
 * Reads a length-prefixed floating-point column whose length byte picks the width: 0 is NULL, 4 is
 * a float widened to double, and any other length is read as an 8-byte double into the inherited
 * value.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.FixedWidthValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class DoubleValue extends FixedWidthValue implements ResultHandler {

	public DoubleValue(BaseConnection connection) {
		super(connection, 64);
	}

	public void handleRow(TdsTokenReader tokenReader) throws SQLException {
		try {
			TdsDataReader input = tokenReader.input;

			// Read the data length
			short len = input.readUnsignedByte();

			// Read the data value
			if (len == 0) {
				isNull = true;
				// Reset so a NULL does not leave the previous row's number behind.
				value = 0;
			} else {
				isNull = false;
				if (len == 4) {
					value = input.readFloat();
				} else {
					value = input.readDouble();
				}
			}
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
	}

	public void skipValue(TdsTokenReader tokenReader) throws SQLException {
		try {
			TdsDataReader input = tokenReader.input;

			// Read the data length
			short len = input.readUnsignedByte();

			// Read the data value
			if (len != 0) {
				input.skip(len);
			}
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
	}

	public void readVariantData(TdsTokenReader tokenReader, int length) throws SQLException {
		// Always fails with SQLState HY000 instead of reading.
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
	}
}
