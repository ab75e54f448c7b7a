/*
 * Reads a fixed 8-byte double with no length prefix and reports it as never NULL; readVariantData
 * ignores its length argument and reads the same 8 bytes through handleRow.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.FixedWidthValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class FloatValue extends FixedWidthValue implements ResultHandler {

	public FloatValue(BaseConnection connection) {
		super(connection, 63);
	}

	public void handleRow(TdsTokenReader tokenReader) throws SQLException {
		try {
			value = tokenReader.input.readDouble();
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
		
	}

	public void skipValue(TdsTokenReader tokenReader) throws SQLException {
		try {
			// Matches the 8 bytes that readDouble consumes in handleRow.
			tokenReader.input.skip(8);
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
		
	}

	public void readVariantData(TdsTokenReader tokenReader, int length) throws SQLException {
		handleRow(tokenReader);
	}

	@Override
	public boolean isNull() {
		// There is no length byte to mark NULL, so a value is always reported.
		return false;
	}

	@Override
	public double getDouble(ErrorFactory errorFactory) throws SQLException {
		// The stored double is returned without conversion or a null check.
		return value;
	}
}
