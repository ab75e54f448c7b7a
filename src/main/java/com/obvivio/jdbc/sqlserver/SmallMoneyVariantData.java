/*
 * Holds a length-prefixed value whose raw bytes are kept in the inherited data buffer for
 * SmallMoneyValue to interpret. handleRow and skipValue read the same one-byte prefix, where zero
 * means NULL. copy builds a separate instance on the same connection.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * Length-prefixed value.<p>
 *
 * The data format is as follows:<br>
 * <ol>
 *	<li>1-byte length; 0 means NULL</li>
 *	<li>data bytes</li>
 * </ol>
 */
public class SmallMoneyVariantData extends SmallMoneyValue implements ResultHandler {
	/**
	 * Construct a new SmallMoneyVariantData.
	 */
	public
	SmallMoneyVariantData(BaseConnection conn) {
		super(conn, 0x42);
	}

	public void
	handleRow(TdsTokenReader tr) throws SQLException {
		TdsDataReader src = tr.input;

		try {
			// A nonzero size copies that many bytes to data[0]; isNull is updated on both
			// branches.
			short size = src.readUnsignedByte();
			if (size != 0) {
				src.readBytes(data, 0, size);
				length = size;
				isNull = false;
			} else
				isNull = true;
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	skipValue(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;
			short size = src.readUnsignedByte();
			// Consumes exactly what handleRow reads, keeping the stream aligned for the next
			// column.
			if (size != 0) src.skip(size);
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	readVariantData(TdsTokenReader tr, int length) throws SQLException {
		// Always throws: this type has no variant form.
		throw new SQLException(
			"It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
	}

	@Override
	public BaseData
	copy() throws SQLException {
		SmallMoneyVariantData result = new SmallMoneyVariantData(connection);
		// A NULL copy only sets the flag; no bytes are moved.
		if (isNull)
			result.isNull = true;
		else {
			result.isNull = false;
			result.length = this.length;
			// Copies just the first length bytes into the new instance's own buffer, so later
			// reads into this object don't alter the copy.
			System.arraycopy(data, 0, result.data, 0, this.length);
		}
		return result;
	}
}
