/*
 * Decodes a length-prefixed binary date-time value from the TDS stream into raw bytes, then on
 * request unpacks them into a time count, a day count and a signed minute offset. handleRow,
 * skipValue and readVariantData only move bytes; computeFields decodes them and getCalendarValue
 * turns days and seconds into calendar fields through one reused GMT calendar. With type code 167
 * values come back as DateTimeFields; otherwise they come back as text from formatString, which
 * shifts the time by the offset and appends it as a signed hh:mm when the offset is not zero.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ColumnValue;
import com.obvivio.jdbc.sqlserverbase.DateTimeFields;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.TemporalValue;
import com.obvivio.sqlserverutil.CharFormatter;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimeValue2 extends TemporalValue implements ResultHandler {
	/**
	 * Reused by every getCalendarValue call, which overwrites its fields each time before reading
	 * them.
	 */
	private GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	/**
	 * Passed to setGregorianChange so the calendar treats every date as Gregorian, back to year 1,
	 * with no Julian cutover.
	 */
	private static Date minDate = new Date(Long.MIN_VALUE);
	private final boolean isDateTimeType;

	/**
	 * These four are set only by computeFields and are stale until it runs on the current bytes.
	 */
	int days;
	int seconds;
	int fraction;
	int offsetMinutes;

	public DateTimeValue2(BaseConnection connection, int typeCode, int scale, int length) {
		super(connection, typeCode, scale, length);
		isDateTimeType = typeCode == 167;
	}

	/**
	 * Reads one length byte, then that many bytes into data; length 0 marks NULL and leaves data
	 * and length as they were.
	 */
	public void handleRow(TdsTokenReader tokenReader) throws SQLException {
		try {
			TdsDataReader input = tokenReader.input;

			// Read the data length
			short len = input.readUnsignedByte();

			// Read the data value
			if (len != 0) {
				input.readBytes(data, 0, len);
				length = len;
				isNull = false;
			} else {
				isNull = true;
			}
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
	}

	/**
	 * Consumes the same length-prefixed value as handleRow without changing this object's state.
	 */
	public void skipValue(TdsTokenReader tokenReader) throws SQLException {
		try {
			TdsDataReader input = tokenReader.input;

			// Read the data length
			short len = input.readUnsignedByte();

			// Read the data value
			if (len != 0) {
				input.skip(len);
			}
		} catch (DataException ex) {
			throw connection.getErrorFactory().create(ex);
		}
	}

	/**
	 * The caller supplies the length, so no length byte is read here.
	 */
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
	public ColumnValue copy() throws SQLException {
		// The copy gets a buffer as large as this one's, so the first length bytes always fit.
		DateTimeValue2 copy = new DateTimeValue2(connection, type, scale, data.length);
		if (isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.length = length;
			System.arraycopy(data, 0, copy.data, 0, length);
		}

		return copy;
	}

	@Override
	public String getStringValue() throws SQLException {
		return isNull ? null : isDateTimeType ? getCalendarValue(null).toString() : formatString();
	}

	@Override
	public String getString(int maxLength, ErrorFactory errors) throws SQLException {
		if (isNull) {
			return null;
		}

		try {
			String value = isDateTimeType ? getCalendarValue(null).toString() : formatString();
			// A maxLength of -1 disables truncation.
			if (maxLength != -1 && value.length() > maxLength) {
				value = value.substring(0, maxLength);
			}
			return value;
		} catch (Exception ex) {
			// Non-SQL failures while formatting are reported as error 6024.
			if (ex instanceof SQLException)
				throw (SQLException) ex;
			else
				throw errors.createException(6024);
		}
	}

	@Override
	public Object getObject() throws SQLException {
		// The logic is the same as the getString() method

		if (isNull) {
			return null;
		}

		return isDateTimeType ? getCalendarValue(null) : formatString();
	}

	@Override
	protected DateTimeFields getCalendarValue(Calendar targetCalendar) throws SQLException {
		// Decode first so days, seconds and fraction match the current bytes.
		computeFields();

		calendar.setGregorianChange(minDate);
		// Day 0 in the data becomes day 1, i.e. 0001-01-01. The lenient calendar rolls extra days
		// and seconds into month, year, hour and minute, in GMT, which skips no hour.
		calendar.set(1, 0, days, 0, 0, seconds);

		// The fraction bypasses the calendar, which carries only whole seconds, and goes straight
		// into the fields.
		return new DateTimeFields(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
				fraction, targetCalendar);
	}

	/**
	 * Layout, low byte first throughout: the time count fills bytes 0 to length-6, the day count
	 * the next three bytes, the offset the last two. With length 10, time is bytes 0–4, days bytes
	 * 5–7, offset bytes 8–9.
	 */
	final void computeFields() {
		long value = 0;
		for (int i = length - 6; i >= 0; i--) {
			value = (value << 8) + (data[i] & 0xFF);
		}

		// Splits the time count into whole seconds and a remainder, which timeMultipliers[scale]
		// rescales into the fraction.
		int divisor = ColumnValue.timeDivisors[scale];
		seconds = (int) (value / divisor);
		fraction = (int) (value % divisor) * timeMultipliers[scale];

		int offset = length - 5;
		days = 0;
		for (int i = 2; i >= 0; i--) {
			days = (days << 8) + (data[i + offset] & 0xFF);
		}
		days += 1;

		// The top byte stays signed, so the offset can be negative: bytes 0x88 then 0xFF give (-1
		// << 8) + 136 = -120 minutes.
		offsetMinutes = (data[length - 1] << 8) + (data[length - 2] & 0xFF);
	}

	final String formatString() throws SQLException {
		DateTimeFields fields = getCalendarValue(null);
		// A zero offset needs no suffix, so the plain field text is returned.
		if (offsetMinutes == 0) {
			return fields.toString();

		} else {
			// A separate calendar leaves the shared one untouched; adding offsetMinutes moves the
			// decoded time forward by the offset, or back when it is negative.
			Calendar postGregorianCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			postGregorianCalendar.set(fields.getYear(), fields.getMonth(), fields.getDay(), fields.getHour(),
					fields.getMinute(), fields.getSecond());
			postGregorianCalendar.add(Calendar.MINUTE, offsetMinutes);

			// divisors[scale] is 10 to the power 9 minus scale, so with scale 3 a fraction of
			// 123000000 becomes 123.
			int divisor = divisors[scale];
			int fractionDigits = fields.getFraction();
			if (fractionDigits != 0)
				fractionDigits /= divisor;

			// Translate date
			int charsNeeded = 27 + scale;
			int sign;
			if (offsetMinutes < 0)
				sign = '-';
			else if (offsetMinutes >= 0)
				sign = '+';
			else
				sign = ' ';

			char[] timestamp = new char[charsNeeded];
			int offset = 0;
			offset = CharFormatter.writeInt(timestamp, offset, postGregorianCalendar.get(Calendar.YEAR), 4);
			timestamp[offset++] = '-';
			offset = CharFormatter.writeInt(timestamp, offset, postGregorianCalendar.get(Calendar.MONTH) + 1, 2);
			timestamp[offset++] = '-';
			offset = CharFormatter.writeInt(timestamp, offset, postGregorianCalendar.get(Calendar.DATE), 2);
			timestamp[offset++] = ' ';

			// Translate time
			offset = CharFormatter.writeInt(timestamp, offset, postGregorianCalendar.get(Calendar.HOUR_OF_DAY), 2);
			timestamp[offset++] = ':';

			offset = CharFormatter.writeInt(timestamp, offset, postGregorianCalendar.get(Calendar.MINUTE), 2);
			timestamp[offset++] = ':';
			offset = CharFormatter.writeInt(timestamp, offset, postGregorianCalendar.get(Calendar.SECOND), 2);
			timestamp[offset++] = '.';
			offset = CharFormatter.writeInt(timestamp, offset, fractionDigits, scale);
			timestamp[offset++] = ' ';
			timestamp[offset++] = (char) sign;
			// The offset is written from its absolute value as hours and minutes, so -330 becomes
			// -05:30.
			offset = CharFormatter.writeInt(timestamp, offset, Math.abs(offsetMinutes) / 60, 2);
			timestamp[offset++] = ':';
			CharFormatter.writeInt(timestamp, offset, Math.abs(offsetMinutes) % 60, 2);

			return new String(timestamp);
		}
	}

	/**
	 * Indexed by scale; entry i is 10 to the power 9 - i.
	 */
	private final static int divisors[] = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1 };
}
