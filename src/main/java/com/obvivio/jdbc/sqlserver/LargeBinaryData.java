package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserverbase.LargeValue;
import com.obvivio.sqlserverutil.ChunkedBuffer;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * Data type for large binary values read in chunks.<p>
 *
 * The data format is as follows:<br>
 * <ol>
 *	<li>8-byte int specifying the size of the data; -1 if NULL</li>
 *	<li>0..N instances of [4-byte chunk length + chunk], ended by a zero chunk length</li>
 * </ol>
 */
public class LargeBinaryData extends LargeValue implements ResultHandler, ColumnSource {
	public
	LargeBinaryData(BaseConnection conn, int precision) {
		super(conn, precision);
	}

	public void
	handleRow(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;
			int chunkLen;

			// A buffer already handed out that is not reusable is dropped rather than overwritten,
			// so the holder's data stays intact; a new one is made below.
			if (bufferExposed && buffer != null && !buffer.reusable)
				buffer = null;
			bufferExposed = false;

			// Only the -1 NULL marker in the 8-byte size is acted on here; the amount read comes
			// from the chunk lengths.
			if (src.readLong() == -1L)
				isNull = true;
			else {
				isNull = false;
				if (buffer == null) {
					int v = bufferSize == -1 ? 2048 : bufferSize;
					buffer = new ChunkedBuffer(v);
				} else
					buffer.reset(2);

				// readSoFar is the write offset and grows by what each write returns, so chunks of
				// 100 and 50 bytes land at offsets 0 and 100.
				long readSoFar = 0;
				chunkLen = src.readIntLE();
				while (chunkLen != 0) {
					readSoFar += buffer.write(readSoFar, src, chunkLen);
					chunkLen = src.readIntLE();
				}
			}
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	skipValue(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;
			if (src.readLong() != -1) {
				int chunkLen = src.readIntLE();
				while (chunkLen != 0) {
					src.skip(chunkLen);
					chunkLen = src.readIntLE();
				}
			}
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	/**
	 * Any other mode returns a new binary object streaming from the input instead of buffering
	 * here.
	 */
	public BaseData
	readValue(TdsTokenReader tr, int readMode) throws SQLException {
		// This mode reads the value into this object itself.
		if (readMode == 19) {
			handleRow(tr);
			return this;
		}

		try {
			TdsDataReader src = tr.input;
			BaseData dest = connection.valueFactory.createValue();

			long len = src.readLong();
			if (len == -1)
				dest.setNull();

			else
				dest.setValue(src.openStream((int)len, true));

			return dest;
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	readVariantData(TdsTokenReader tr, int length) throws SQLException {
		throw new SQLException(
			"It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
	}
}
