/*
 * Decodes an 8-byte value in data, a signed little-endian day count followed by a tick count since
 * midnight, into a Date, Time, Timestamp, DateTimeFields or text. Each public getter returns null
 * for a null value. Otherwise it runs decodeFields to refill the days, seconds and nanos fields
 * and builds its result from them. Calendar arguments are cloned before use, while getTimestamp
 * reuses the calendar field. Exceptions other than SQLException become error 6024 from the given
 * ErrorFactory.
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

public class DateTimeValue extends TemporalValue
{

    public DateTimeValue(BaseConnection connection, int typeCode)
    {
        super(connection, typeCode, 3, 8);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal, ErrorFactory errors) throws SQLException
    {
        if (isNull)
            return null;

        try {
            // A null cal means the default calendar.
            return getSqlDate(cal == null ? new GregorianCalendar() : cal);
        }
        catch (Exception e) {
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
        // The 1-based day count goes in as the day of month of January 1900, and the seconds since
        // midnight go in as the seconds, with hour and minute left at 0.
        return new DateTimeFields(1900, 0, days, 0, 0, seconds, nanos, calendar);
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
            // A maxLength of -1 means no limit; otherwise the text is cut to its first maxLength
            // characters.
            if (maxLength == -1 || result.length() <= maxLength)
                return result;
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
            // Month 0 is January and the calendar is lenient by default, so day and second counts
            // roll over; for example, days 2 and seconds 3661 give 2 January 1900 01:01:01.
            calendar.set(1900, 0, days, 0, 0, seconds);
            long timestamp = calendar.getTimeInMillis();
            Timestamp result = new Timestamp(timestamp);
            result.setNanos(nanos);
            return result;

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
        // days since 1/1/1900, then 1/300-second ticks since midnight
        byte b[] = data;
        nanos = 0;
        // The top byte is not masked, so its sign carries into days and negative counts give dates
        // before 1900.
        days = b[0] & 0xff |
               (b[1] & 0xff) << 8 |
               (b[2] & 0xff) << 16 |
                b[3] << 24;

        int t = b[4] & 0xff |
                (b[5] & 0xff) << 8 |
                (b[6] & 0xff) << 16 |
                 b[7] << 24;
        seconds = t / 300;
        // The leftover r = t - seconds * 300 ticks, from 0 to 299, become milliseconds rounded as
        // (r * 10 + 1) / 3 and are then scaled to nanoseconds; for example, r = 2 gives 21 / 3 = 7
        // ms and r = 299 gives 997 ms.
        nanos = ((t - seconds * 300) * 10 + 1) / 3 * 1000000;
        // Days of the month start at 1, so a stored 0 must land on 1 January 1900.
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
        return new DateTimeFields(scratch, nanos);
    }

    final Time toSqlTime(Calendar scratch)
    {
        decodeFields();
        scratch = (Calendar) scratch.clone();
        scratch.clear();
        // The date is pinned to 1 January 1970 and only the whole seconds of the day are kept;
        // nanos is not carried into the Time.
        scratch.set(1970, 0, 1, 0, 0, seconds);
        return new Time(scratch.getTimeInMillis());
    }

    private int nanos;

    private int seconds;

    private int days;

    GregorianCalendar calendar;

}
