/*
 * Reads a non-nullable value stored as exactly one unsigned byte, with no length prefix, into the
 * inherited value field and reports it as an int.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.FixedLengthValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * Non-nullable value stored as a single unsigned byte.
 */
public class TinyIntData extends FixedLengthValue implements ResultHandler {
	public TinyIntData(BaseConnection conn) {
		super(conn, 0x37);
	}

	public void
	handleRow(TdsTokenReader tr) throws SQLException {
		try {
			// The byte is read unsigned, so 0xFF gives 255, not -1.
			value = tr.input.readUnsignedByte();
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	skipValue(TdsTokenReader tr) throws SQLException {
		try {
			// Always one byte, matching handleRow.
			tr.input.skip(1);
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	readVariantData(TdsTokenReader tr, int length) throws SQLException {
		// The length is ignored; exactly one byte is read.
		handleRow(tr);
	}

	@Override
	public int
	getInt(ErrorFactory e) throws SQLException {
		return value;
	}

	@Override
	public boolean
	isNull() {
		// Always false, since handleRow never records NULL.
		return false;
	}
}
