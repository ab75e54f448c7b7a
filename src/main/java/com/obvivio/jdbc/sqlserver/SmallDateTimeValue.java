/*
 * Decodes a 4-byte value in data, an unsigned little-endian day count followed by a count of
 * minutes since midnight, into a Date, Time, Timestamp, DateTimeFields or text with no sub-second
 * part. Each public getter returns null for a null value. Otherwise it runs decodeFields to refill
 * days and seconds and builds its result from them. Calendar arguments are cloned before use,
 * while getTimestamp reuses the calendar field. Exceptions other than SQLException become error
 * 6024 from the given ErrorFactory.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.TemporalValue;
import com.obvivio.jdbc.sqlserverbase.DateTimeFields;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class SmallDateTimeValue extends TemporalValue
{

    public SmallDateTimeValue(BaseConnection connection, int typeCode)
    {
        super(connection, typeCode, 0, 4);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal, ErrorFactory errors) throws SQLException
    {
        if (isNull)
            return null;

        try {
            return getSqlDate(cal == null ? new GregorianCalendar() : cal);
        }
        catch (Exception e) {
            // SQLExceptions pass through unchanged; any other exception from decoding or the
            // calendar becomes error 6024.
            if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw errors.createException(6024);
        }
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal, ErrorFactory errors) throws SQLException
    {
        if (isNull)
            return null;

        try {
            return toSqlTime(cal == null ? new GregorianCalendar() : cal);
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw errors.createException(6024);
        }
    }

    @Override
    public DateTimeFields getCalendarValue(int columnIndex, Calendar cal, ErrorFactory errors) throws SQLException
    {
        if (isNull)
            return null;
        try {
            return toDateTime(cal);
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw errors.createException(6024);
        }
    }

    @Override
    protected DateTimeFields getCalendarValue(Calendar calendar) throws SQLException
    {
        decodeFields();
        // The minutes, stored as seconds, go in with a zero fraction, and the 1-based day count
        // goes in as the day of month of January 1900.
        return new DateTimeFields(1900, 0, days, 0, 0, seconds, 0, calendar);
    }

    @Override
    public String getStringValue() throws SQLException
    {
        return isNull ? null : getCalendarValue(null).toString();
    }

    @Override
    public String getString(int maxLength, ErrorFactory errors) throws SQLException
    {
        if (isNull)
            return null;
        try {
            String result = getCalendarValue(null).toString();
            // A maxLength of -1 means no limit; otherwise only the first maxLength characters are
            // kept.
            if (maxLength == -1 || result.length() <= maxLength)
                return result;
            else
                return result.substring(0, maxLength);

        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw errors.createException(6024);
        }
    }

    @Override
    public Timestamp getTimestamp(ErrorFactory errors) throws SQLException
    {
        if (isNull)
            return null;

        try {
            // The calendar is made once and reused, so clear() must drop the fields set by the
            // previous call.
            if (calendar == null)
                calendar = new GregorianCalendar();

            calendar.clear();
            decodeFields();
            // The lenient calendar rolls day and second counts over; for example, days 32 and
            // seconds 45000 give 1 February 1900 12:30:00.
            calendar.set(1900, 0, days, 0, 0, seconds);
            long timestamp = calendar.getTimeInMillis();
            // There is no setNanos call, because the value holds no fraction below a minute.
            return new Timestamp(timestamp);
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw errors.createException(6024);
        }
    }

    final void decodeFields()
    {
        // days since 1/1/1900, then minutes since midnight
        days = data[0] & 0xff | (data[1] & 0xff) << 8;
        // Minutes become seconds; for example, 750 minutes give 45000 seconds, which is 12:30:00.
        seconds = (data[2] & 0xff | (data[3] & 0xff) << 8) * 60;
        // Days of the month start at 1, so a stored 0 maps to 1 January 1900.
        days++;
    }

    final Date getSqlDate(Calendar scratch)
    {
        decodeFields();
        // The clone keeps the caller's calendar unchanged. Day counts past January need it to be
        // lenient; the date is taken at midnight.
        scratch = (Calendar) scratch.clone();
        scratch.clear();
        scratch.setLenient(true);
        scratch.set(1900, 0, days, 0, 0, 0);
        return new Date(scratch.getTimeInMillis());
    }

    final DateTimeFields toDateTime(Calendar scratch)
    {
        decodeFields();
        scratch = (Calendar) scratch.clone();
        scratch.clear();
        scratch.setLenient(true);
        scratch.set(1900, 0, days, 0, 0, seconds);
        return new DateTimeFields(scratch, 0);
    }

    final Time toSqlTime(Calendar scratch)
    {
        decodeFields();
        scratch = (Calendar) scratch.clone();
        scratch.clear();
        // Only the time of day survives: the date is pinned to 1 January 1970 and the seconds roll
        // into hours and minutes.
        scratch.set(1970, 0, 1, 0, 0, seconds);
        return new Time(scratch.getTimeInMillis());
    }

    int days;

    int seconds;

    GregorianCalendar calendar;
}
