package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ColumnValue;
import com.obvivio.jdbc.sqlserverbase.LargeValue;
import com.obvivio.sqlserverutil.ChunkedBuffer;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public class LobValue extends LargeValue implements ResultHandler, ColumnSource {

	public LobValue(BaseConnection connection) {
		super(connection, 75);
	}

	public void handleRow(TdsTokenReader tokenReader) throws SQLException {
		try {
			TdsDataReader input = tokenReader.input;

			// Drop an incomplete buffer left over from a previous read
			if (this.bufferExposed) {
				// A buffer left incomplete by an earlier read is discarded and rebuilt.
				if (this.buffer != null && !this.buffer.complete) {
					this.buffer = null;
				}

				this.bufferExposed = false;
			}

			// Read the data length
			short len = input.readUnsignedByte();

			if (len == 0)
				isNull = true;
			else {
				isNull = false;
				// The length byte counts pointer bytes. Those and the next 8 bytes are skipped;
				// then a 4-byte little-endian count gives the data size.
				input.skip(len + 8); // skip the pointer bytes and the 8 bytes after them

				int chunkLength = input.readIntLE();

				// Create or use existing buffer
				if (buffer == null) {
					// A bufferSize of -1 sets no limit, so the buffer starts at 2048.
					int size = (bufferSize == -1) ? 2048 : bufferSize;
					buffer = new ChunkedBuffer(size);
				} else {
					buffer.reset(2);
				}

				buffer.write(0, input, chunkLength);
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
				// This must consume exactly what handleRow reads, or later columns are misread.
				input.skip(len + 8);					// skip the pointer bytes and the 8 bytes after them
				int chunkLength = input.readIntLE();
				input.skip(chunkLength);
			}
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
	}

	public void readVariantData(TdsTokenReader tokenReader, int length) throws SQLException {
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
	}

	public ColumnValue readValue(TdsTokenReader tokenReader, int metadataType) throws SQLException {
		// Type 19 reads into this instance; any other type returns a new value wrapping a stream
		// over the chunkLength data bytes.
		if (metadataType == 19) {
			// Read into this value and return it
			handleRow(tokenReader);
			return this;

		} else {
			try {
				TdsDataReader input = tokenReader.input;
				
				ColumnValue result = connection.valueFactory.createValue();

				// Read the data length
				short len = input.readUnsignedByte();

				// Read the data value
				if (len == 0) {
					result.setNull();
				} else {
					input.skip(len + 8); // skip the pointer bytes and the 8 bytes after them
					int chunkLength = input.readIntLE();

					result.setValue(input.openStream(chunkLength, false));
				}

				return result;
				
			} catch (DataException ex) {
				throw connection.getErrorFactory().create(ex);
			}
		}
	}
}
