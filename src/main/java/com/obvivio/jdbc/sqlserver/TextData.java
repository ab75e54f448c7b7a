package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserverbase.SpoolBuffer;
import com.obvivio.jdbc.sqlserverbase.LargeTextValue;
import com.obvivio.sqlserverutil.CharConverter;
import com.obvivio.sqlserverutil.DataException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Data type for text values read through a character converter.<p>
 *
 * The data format is as follows:<br>
 * <ol>
 *	<li>1-byte size prefix -- 0x00 means NULL</li>
 *	<li>text pointer of that size, if Non-NULL</li>
 *	<li>8-byte timestamp, if Non-NULL</li>
 *	<li>4-byte data length, if Non-NULL</li>
 *	<li>character data, if Non-NULL.</li>
 * </ol>
 */
public class TextData extends LargeTextValue implements ResultHandler, ColumnSource {
	/**
	 * Converter for this column's character data; it decides below whether bytes are decoded
	 * directly or read through a Reader.
	 */
	final CharConverter streamConverter;

	public
	TextData(BaseConnection conn, CharConverter streamConverter) {
		super(conn, 0x49);
		this.streamConverter = streamConverter;
	}

	public void
	handleRow(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;
			prepareRead();

			short size = src.readUnsignedByte();
			if (size == 0)
				isNull = true;
			else {
				isNull = false;
				src.skip(size + 8);	// skip text pointer and timestamp
				int len = src.readIntLE();
				// The buffer is created once and then cleared for reuse on later rows; a
				// textBufferSize of -1 means the 2048 default.
				if (textBuffer == null) {
					int v = textBufferSize == -1 ? 2048 : textBufferSize;
					textBuffer = new SpoolBuffer(v, connection.getErrorFactory());
				} else
					textBuffer.clear();

				textBufferFilled = true;

				// Decode the raw bytes, or read through the converter's reader.
				boolean multiByte = streamConverter.isMultiByte();
				boolean requiresConverter =
					streamConverter.getCharsetKind() == 1 || multiByte;

				// The converter path decodes raw bytes through a 16384-byte scratch buffer from
				// the connection. The other path drains a Reader over exactly len bytes.
				if (requiresConverter) {
					byte[] scratchBuffer = tr.conn.ensureScratchBuffer(16384);
					textBuffer.write(src, streamConverter,
						len, scratchBuffer);
				} else {
					InputStream is = src.openStream(len, false);
					Reader reader = streamConverter.createReader(is);
					textBuffer.write(reader);
				}
			}
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}
	
	/**
	 * Any other mode returns a new text object streaming from the input instead of filling this
	 * one.
	 */
	public BaseData
	readValue(TdsTokenReader tr, int readMode) throws SQLException {

		// This mode reads the value into this object itself.
		if (readMode == 20) {
			handleRow(tr);
			return this;
		}

		try {
			TdsDataReader src = tr.input;
			BaseData dest = connection.valueFactory.createValue();
			short size = src.readUnsignedByte();
			if (size == 0)
				dest.setNull();
			else {
				src.skip(size + 8);	// skip text pointer and timestamp
				int len = src.readIntLE();
				// The column converter is set on src only while the reader is opened, and the
				// connection default is put back afterwards for later columns.
				src.charDecoder = streamConverter;
				dest.setValue(src.openReader(len, false));
				src.charDecoder = tr.conn.ucs2Codec;
			}
			return dest;
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	/**
	 * Skips the whole value, including the 4-byte length and that many character bytes, so the
	 * next column starts at the right offset.
	 */
	public void
	skipValue(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;
			short size = src.readUnsignedByte();
			if (size != 0) {
				src.skip(size + 8);	// skip text pointer and timestamp
				int len = src.readIntLE();
				src.skip(len);		// skip character bytes
			}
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
