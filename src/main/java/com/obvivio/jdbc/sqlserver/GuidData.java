/*
 * Reads a 16-byte value from the token stream into the inherited data buffer, recording its length
 * and a null flag, and renders it as a 36-character uppercase hex string with hyphens. handleRow
 * and readVariantData fill the buffer, and skipValue consumes the same bytes without storing them.
 * The string getters and getObject all go through formatGuid, which reverses the byte order of the
 * first three groups and reuses one char array.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.TdsBuffer;
import com.obvivio.sqlserverutil.CharsetHandler;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * Data type for UNIQUEIDENTIFIER values.<p>
 *
 * The data format is as follows:<br>
 * <ol>
 *	<li>1-byte size prefix -- 0x00(NULL)</li>
 *	<li>16-byte GUID value, if Non-NULL.</li>
 * </ol>
 */
public class GuidData extends TdsBuffer implements ResultHandler {
	/**
	 * Indexed by a 4-bit nibble (0..15), so each byte yields two uppercase digits.
	 */
	static final char[] HEX_DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'A', 'B', 'C', 'D', 'E', 'F'
	};

	public GuidData(BaseConnection conn) {
		// The 16 matches the sixteen bytes that formatGuid reads from data.
		super(conn, 0x97, 16);
	}

	public void
	handleRow(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;
			// A zero size byte marks NULL; otherwise that many bytes land at data[0]. isNull is
			// set on both branches so the previous row's flag never carries over.
			short size = src.readUnsignedByte();

			if (size != 0) {
				src.readBytes(data, 0, size);
				length = size;
				isNull = false;
			} else
				isNull = true;

		} catch (DataException e) {
			// Stream errors are rethrown as SQLException through the connection's error factory.
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	skipValue(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;
			short size = src.readUnsignedByte();
			// Consumes exactly the bytes handleRow would, so the next column starts at the right
			// offset.
			if (size != 0) src.skip(size);
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	public void
	readVariantData(TdsTokenReader tr, int size) throws SQLException {
		try {
			// No prefix byte here: the caller supplies the size.
			tr.input.readBytes(data, 0, size);
			length = size;
			isNull = false;
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	/**
	 * Returns a fresh array of length bytes, so callers can change it without touching data.
	 */
	@Override
	public byte[]
	toBytes() throws SQLException {
		byte[] bytes = new byte[length];
		System.arraycopy(data, 0, bytes, 0, length);
		return bytes;
	}

	@Override
	public byte[]
	getBytes(int maxLen, CharsetHandler converter, ErrorFactory err)
	throws SQLException {
		if (isNull)
			return null;

		try {
			int numBytes = length;
			// A maxLen of -1 means no limit; maxLen 4 on a 16-byte value returns the first 4
			// bytes.
			if (maxLen != -1 && numBytes > maxLen)
				numBytes = maxLen;

			byte[] bytes = new byte[numBytes];
			System.arraycopy(data, 0, bytes, 0, numBytes);
			return bytes;
		} catch (Exception e) {
			// SQLExceptions pass through unchanged; anything else becomes error 6024.
			if (e instanceof SQLException)
				throw ((SQLException)e);
			throw err.createException(6024);
		}
	}

	@Override
	public String
	getString(int maxLen, ErrorFactory err) throws SQLException {
		if (isNull)
			return null;

		try {
			String text = formatGuid();
			// maxLen 8 keeps only the first group, e.g. "04030201".
			if (maxLen != -1 && text.length() > maxLen)
				text = text.substring(0, maxLen);
			return text;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw ((SQLException)e);
			throw err.createException(6024);
		}
	}

	@Override
	public String getStringValue() throws SQLException {
		return isNull ? null : formatGuid();
	}

	@Override
	public Object
	getObject() throws SQLException {
		// Returns the formatted String, not a UUID object.
		return isNull ? null : formatGuid();
	}

	private final String formatGuid() {
		final byte[] bytes = data;
		// Allocated once and reused; new String copies it, so returned strings stay independent.
		if (chars == null)
			chars = new char[36];
		// The first group takes bytes 3,2,1,0, so 01 02 03 04 prints as "04030201". The & 0xf
		// undoes sign extension: byte 0xAB is -85, >> 4 gives -6, & 0xf gives 10, 'A'.
		chars[0] = HEX_DIGITS[(bytes[3] >> 4) & 0xf];
		chars[1] = HEX_DIGITS[bytes[3] & 0xf];
		chars[2] = HEX_DIGITS[(bytes[2] >> 4) & 0xf];
		chars[3] = HEX_DIGITS[bytes[2] & 0xf];
		chars[4] = HEX_DIGITS[(bytes[1] >> 4) & 0xf];
		chars[5] = HEX_DIGITS[bytes[1] & 0xf];
		chars[6] = HEX_DIGITS[(bytes[0] >> 4) & 0xf];
		chars[7] = HEX_DIGITS[bytes[0] & 0xf];
		chars[8] = '-';
		// Groups two and three are also byte-swapped: bytes 5,4 then 7,6.
		chars[9] = HEX_DIGITS[(bytes[5] >> 4) & 0xf];
		chars[10] = HEX_DIGITS[bytes[5] & 0xf];
		chars[11] = HEX_DIGITS[(bytes[4] >> 4) & 0xf];
		chars[12] = HEX_DIGITS[bytes[4] & 0xf];
		chars[13] = '-';
		chars[14] = HEX_DIGITS[(bytes[7] >> 4) & 0xf];
		chars[15] = HEX_DIGITS[bytes[7] & 0xf];
		chars[16] = HEX_DIGITS[(bytes[6] >> 4) & 0xf];
		chars[17] = HEX_DIGITS[bytes[6] & 0xf];
		chars[18] = '-';
		// Bytes 8..15 print in stream order, with a hyphen after byte 9.
		chars[19] = HEX_DIGITS[(bytes[8] >> 4) & 0xf];
		chars[20] = HEX_DIGITS[bytes[8] & 0xf];
		chars[21] = HEX_DIGITS[(bytes[9] >> 4) & 0xf];
		chars[22] = HEX_DIGITS[bytes[9] & 0xf];
		chars[23] = '-';
		chars[24] = HEX_DIGITS[(bytes[10] >> 4) & 0xf];
		chars[25] = HEX_DIGITS[bytes[10] & 0xf];
		chars[26] = HEX_DIGITS[(bytes[11] >> 4) & 0xf];
		chars[27] = HEX_DIGITS[bytes[11] & 0xf];
		chars[28] = HEX_DIGITS[(bytes[12] >> 4) & 0xf];
		chars[29] = HEX_DIGITS[bytes[12] & 0xf];
		chars[30] = HEX_DIGITS[(bytes[13] >> 4) & 0xf];
		chars[31] = HEX_DIGITS[bytes[13] & 0xf];
		chars[32] = HEX_DIGITS[(bytes[14] >> 4) & 0xf];
		chars[33] = HEX_DIGITS[bytes[14] & 0xf];
		chars[34] = HEX_DIGITS[(bytes[15] >> 4) & 0xf];
		chars[35] = HEX_DIGITS[bytes[15] & 0xf];
		return new String(chars);
	}

	char[] chars;
}
