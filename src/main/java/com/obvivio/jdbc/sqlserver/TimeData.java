package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserverbase.DateTimeFields;
import com.obvivio.jdbc.sqlserverbase.TemporalValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * Data type for TIME values.<p>
 *
 * The data format is as follows:<br>
 * <ol>
 *	<li>1-byte size prefix; 0 means NULL</li>
 *	<li>little-endian tick count since midnight</li>
 * </ol>
 */
public class TimeData extends TemporalValue implements ResultHandler {
	int seconds;
	int nanos;

	public
	TimeData(BaseConnection conn, int tdsTypeId, int scale, int maxLength) {
		super(conn, tdsTypeId, scale, maxLength, tdsTypeId == 0xa1);
	}

	@Override
	public BaseData
	copy() throws SQLException {
		TimeData result = new TimeData(connection, type, scale, data.length);
		if (isNull)
			result.isNull = true;
		else {
			result.isNull = false;
			result.length = this.length;
			System.arraycopy(data, 0, result.data, 0, this.length);
		}
		return result;
	}

	@Override
	protected DateTimeFields
	getCalendarValue(Calendar cal) {
		// The time is placed on 1970-01-01 as seconds since midnight; hours and minutes are passed
		// as zero.
		computeFromBytes();
		return new DateTimeFields(1970, 0, 1, 0, 0, seconds, nanos, cal);
	}

	@Override
	protected Time
	getTime(Calendar cal) {
		computeFromBytes();
		DateTimeFields f = new DateTimeFields(1970, 0, 1, 0, 0, seconds, nanos, cal);
		return f.toTime();
	}

	public void
	handleRow(TdsTokenReader tr) throws SQLException {
		try {
			TdsDataReader src = tr.input;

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
			if (size != 0) src.skip(size);
		} catch (DataException e) {
			throw connection.getErrorFactory().create(e);
		}
	}

	/**
	 * The caller supplies the byte count. No length prefix is read, and the value is always
	 * non-NULL.
	 */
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

	/**
	 * Rebuilds the tick count from length little-endian bytes, the last byte most significant.
	 * Bytes 10 27 00 give 0x2710 = 10000 ticks.
	 */
	final void computeFromBytes() {
		long ticks = 0;
		for (int i = length - 1; i >= 0; i--) {
			ticks = ticks * 256 + (data[i] & 0xff);
		}

		int incr = timeDivisors[scale];
		// With a scale whose timeDivisors entry is 100, 12345 ticks give 123 seconds and 45 leftover
		// ticks, scaled to nanos by timeMultipliers.
		seconds = (int)(ticks/incr);
		nanos = ((int)(ticks % incr)) * timeMultipliers[scale];
	}
}
