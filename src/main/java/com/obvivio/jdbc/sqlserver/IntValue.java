/*
 * Reads a fixed 4-byte little-endian int with no length prefix, stores it in the inherited value
 * and returns it unchanged from getInt; isNull always answers false.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.FixedLengthValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public final class IntValue extends FixedLengthValue implements ResultHandler {

	public IntValue(BaseConnection connection) {
		super(connection, 51);
	}

	@Override
	public int getInt(ErrorFactory errorFactory) throws SQLException {
		return value;
	}

	@Override
	public boolean isNull() {
		// Without a length byte there is no NULL marker, so a value is always reported.
		return false;
	}

	public void handleRow(TdsTokenReader tokenReader) throws SQLException {
		try {
			value = tokenReader.input.readIntLE();
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
	}

	public void skipValue(TdsTokenReader tokenReader) throws SQLException {
		try {
			// Skips the same 4 bytes that readIntLE consumes.
			tokenReader.input.skip(4);
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
	}

	public void readVariantData(TdsTokenReader tokenReader, int columnLength) throws SQLException {
		// The column length is ignored, and exactly 4 bytes are read.
		handleRow(tokenReader);
	}
}
