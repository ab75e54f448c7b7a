/*
 * Holds a decimal as a sign byte followed by a little-endian magnitude in data, filled either from
 * the TDS stream or from a BigDecimal. getBigDecimalValue rebuilds the number through a long when
 * precision is below 19 and through BigInteger otherwise, while getString turns the bytes straight
 * into text with formatDecimal. getBuffer and the instance buffers are reused between calls, so
 * their contents last only until the next call.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ColumnValue;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.FixedScaleValue;
import com.obvivio.sqlserverutil.ArrayUtil;
import com.obvivio.sqlserverutil.DataException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class DecimalValue extends FixedScaleValue implements ResultHandler {
	final int precision;
	final int scale;

	public DecimalValue(BaseConnection connection, int length, int precision, int scale) {
		super(connection, 159, length, precision, scale);
		this.precision = precision;
		this.scale = scale;
	}

	@Override
	public ColumnValue copy() throws SQLException {
		DecimalValue copy = new DecimalValue(connection, data.length, precision, scale);
		if (isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.length = length;

			System.arraycopy(data, 0, copy.data, 0, length);
		}

		return copy;
	}

	/**
	 * Reads one length byte, then that many bytes, sign first and magnitude after; length 0 marks
	 * NULL.
	 */
	public void handleRow(TdsTokenReader tokenReader) throws SQLException {
		TdsDataReader input = tokenReader.input;

		try {
			// Read the data length
			short len = input.readUnsignedByte();

			// Read the data value
			if (len != 0) {
				input.readBytes(data, 0, len);
				this.length = len;
				isNull = false;
			} else {
				isNull = true;
			}

		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
	}

	public void skipValue(TdsTokenReader tokenReader) throws SQLException {
		// This reads the bytes into data and updates length and isNull, as handleRow does.
		handleRow(tokenReader);
	}

	public void readVariantData(TdsTokenReader tokenReader, int length) throws SQLException {
		try {
			tokenReader.input.readBytes(data, 0, length);
			this.length = length;
			isNull = false;
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
	}

	@Override
	public void setBigDecimal(BigDecimal value) throws SQLException {
		if (value == null) {
			isNull = true;
		} else {
			isNull = false;
			// A sign byte of 0 means negative and 1 means positive, so zero is stored as positive.
			data[0] = (byte) ((value.signum() == -1) ? 0 : 1);

			BigDecimal absValue = value.abs();
			int intScale = absValue.scale();

			// Moving the point by the value's own scale gives the unscaled integer, whose
			// big-endian bytes are reversed to little-endian. Example: 12.34 has scale 2 and
			// unscaled value 1234 = 0x04D2, so data becomes 1, 0xD2, 0x04 with length 3.
			byte[] bytes = absValue.movePointRight(intScale).toBigInteger().toByteArray();
			ArrayUtil.reverse(bytes);

			// More than 16 magnitude bytes cannot be stored, and error 7013 names the value.
			if (bytes.length > 16) {
				String strValue = value.toString();
				String[] args = { strValue };
				throw connection.getErrorFactory().createException(7013, args);
			}

			System.arraycopy(bytes, 0, data, 1, bytes.length);
			length = bytes.length + 1;
		}

		// Cached conversions of the old bytes must not be reused.
		super.cacheValid = false;
		super.cachedValue = null;
	}

	@Override
	public void setObject(int value, Object object) throws SQLException {
		if (object == null)
			isNull = true;
		else {
			// A non-null object that is not a BigDecimal fails this cast with ClassCastException.
			setBigDecimal((BigDecimal) object);
			isNull = false;
		}

		super.cacheValid = false;
		super.cachedValue = null;
	}

	@Override
	public String getString(int maxLength, ErrorFactory errors) throws SQLException {
		if (isNull) {
			return null;
		}

		byte sign = data[0];
		int valueLength = length - 1;
		// The array is shared per length, so its bytes stay valid only until the next call with
		// the same length.
		byte[] bytes = getBuffer(valueLength);
		System.arraycopy(data, 1, bytes, 0, valueLength);

		return formatDecimal(bytes, valueLength, sign, scale);
	}

	@Override
	protected BigDecimal getBigDecimalValue() throws SQLException {
		// Below 19 digits the unscaled value is under 10^18 and fits in a long; the loop reads the
		// magnitude from its highest byte down.
		if (precision < 19) {
			// Create a long representation of the number
			long unscaledValue = 0;
			for (int i = length - 1; i > 0; i--)
				unscaledValue = (unscaledValue << 8) | (data[i] & 0xFF);
			if (data[0] == 0)
				unscaledValue = -unscaledValue;

			return BigDecimal.valueOf(unscaledValue, scale);

		} else {
			int sign = (data[0] == 0) ? -1 : 1;
			int valueLength = length - 1;
			byte[] valueBytes = getBuffer(valueLength);
			// BigInteger expects a big-endian magnitude, so the bytes are copied in reverse order.
			for (int i = 0; i < valueLength; i++)
				valueBytes[i] = data[valueLength - i];
			BigInteger bigInteger = new BigInteger(sign, valueBytes);

			return new BigDecimal(bigInteger, scale);
		}
	}

	/**
	 * Keeps one array per exact length from 1 to 17, in slot length - 1; valueLength must be at
	 * least 1.
	 */
	private final byte[] getBuffer(int valueLength) {
		if (byteBuffers == null)
			byteBuffers = new byte[17][];

		byte[] bytes = byteBuffers[valueLength - 1];
		if (bytes == null) {
			bytes = new byte[valueLength];
			byteBuffers[valueLength - 1] = bytes;
		}

		return bytes;
	}

	/**
	 * Builds decimal text by packing the magnitude into 24-bit blocks and dividing the whole
	 * multi-block number by 100 again and again; each remainder gives two digits, written right to
	 * left so the text ends at index 41.
	 */
	final String formatDecimal(byte[] bytes, int bytesLength, int sign, int scale) {
		// Ignore high-order zero bytes
		int bufferOffset = 0;
		int strOffset = 41;
		int intOffset = 0;
		int scalePosition = 0;
		int bytesUsed = bytesLength - 1;

		// At least one byte is kept, so zero still prints a digit.
		while (bytesUsed != 0 && bytes[bytesUsed] == 0) {
			bytesUsed--;
			bytesLength--;
		}

		if (charBuffer == null)
			charBuffer = new char[42];

		if (intBuffer == null)
			intBuffer = new int[6];

		// Initialize 24-bit blocks
		while (bytesLength > 2) {
			intBuffer[intOffset] = (bytes[bufferOffset++] & 0xFF) | (bytes[bufferOffset++] & 0xFF) << 8
					| (bytes[bufferOffset++] & 0xFF) << 16;
			intOffset++;
			bytesLength -= 3;
		}

		if (bytesLength == 2)
			intBuffer[intOffset] = (bytes[bufferOffset++] & 0xFF) | (bytes[bufferOffset] & 0xFF) << 8;
		else if (bytesLength == 1)
			intBuffer[intOffset] = bytes[bufferOffset] & 0xFF;
		else
			intOffset--;

		int highestPopulatedBlock = intOffset;

		do {
			// Divide by 100 until we're out of non-zero 24-bit blocks
			int remainder = 0;
			for (int currentBlock = highestPopulatedBlock; currentBlock >= 0; currentBlock--) {
				// The remainder is under 100, so the dividend stays below 101 * 2^24 and fits in
				// an int; 24-bit blocks leave that headroom.
				int dividend = intBuffer[currentBlock] + (remainder << 24);

				int quotient = dividend / 100;
				remainder = dividend - quotient * 100;

				intBuffer[currentBlock] = quotient;
			}
			if (intBuffer[highestPopulatedBlock] == 0)
				highestPopulatedBlock--;

			// Each pass writes the ones digit, then the tens digit, and a point goes in once scale
			// digits are out. Example: 1234 with scale 2 gives 4, 3, point, 2, 1, read as 12.34.
			scalePosition++;
			charBuffer[strOffset--] = ColumnValue.onesDigits[remainder];
			if (scalePosition == scale)
				charBuffer[strOffset--] = '.';

			scalePosition++;
			charBuffer[strOffset--] = ColumnValue.tensDigits[remainder];
			if (scalePosition == scale)
				charBuffer[strOffset--] = '.';
		} while (highestPopulatedBlock >= 0);

		// Fewer digits than the scale: pad the fraction with zeros
		if (scale > scalePosition) {
			while (scale > scalePosition) {
				// Fill with zeros but keep scale position
				scalePosition++;
				charBuffer[strOffset--] = '0';
			}
			// Add the leading 0 before the decimal point
			charBuffer[strOffset--] = '.';
			// Example: 5 with scale 3 yields digits 05, one pad zero, then the point and the
			// leading 0, giving 0.005.
			charBuffer[strOffset--] = '0';

		} else if (scale == scalePosition) {
			// Add a leading 0 before the decimal point
			charBuffer[strOffset--] = '0';
		} else if ((charBuffer[strOffset + 1] == '0') && (charBuffer[strOffset + 2] != '.')) {
			// Drops the zero tens digit that the last pass adds when the digit count is odd: 5
			// with scale 0 is written as 05 and trimmed to 5.
			strOffset++;
		}

		if (sign == 0)
			charBuffer[strOffset--] = '-';

		// The text runs from just after strOffset up to index 41, so its length is 41 - strOffset.
		return new String(charBuffer, strOffset + 1, 41 - strOffset);
	}

	// Temporary storage reused by formatDecimal() and getBuffer().

	private int[] intBuffer;
	private char[] charBuffer;
	byte[][] byteBuffers;

}
