/*
 * Reads a variable-length binary column into the inherited data buffer. A two-byte little-endian
 * length comes first, and 0xffff in it means NULL. handleRow and skipValue follow that prefix.
 * readVariantData gets the byte count from its caller and reads exactly that many bytes, with no
 * prefix.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.TdsBuffer;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * Variable-length binary value.<p>
 *
 * The data format is as follows:<br>
 * <ol>
 *	<li>2-byte length; 0xffff means NULL</li>
 *	<li>data bytes</li>
 * </ol>
 */
public class VarBinaryData extends TdsBuffer implements ResultHandler {
	public VarBinaryData(BaseConnection conn, int size) {
		super(conn, 0xa4, size);
	}

	public void
	handleRow(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;

			int size = src.readUnsignedShortLE();
			if (size == 0xffff)
				isNull = true;
			else {
				// A size of zero gives an empty value that is not NULL, with length set to 0.
				src.readBytes(data, 0, size);
				length = size;
				isNull = false;
			}
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	skipValue(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;
			int size = src.readUnsignedShortLE();
			if (size != 0xffff) src.skip(size);
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	readVariantData(TdsTokenReader tr, int size) throws SQLException {
		try {
			tr.input.readBytes(data, 0, size);
			length = size;
			isNull = false;
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}
}
