/*
 * Subclasses decode the wire bytes into DateTimeFields. This class turns that result into the JDBC
 * type asked for and returns null for an SQL NULL. The four-argument constructor sets asTimestamp
 * to true, so only a caller that passes false gets a Time from getObject.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date or time value held as its wire bytes; subclasses decode them in getCalendarValue.
 * getObject gives a Timestamp; a TIME value (the five-argument constructor) gives a Time unless
 * asTimestamp.
 */
public abstract class TemporalValue extends TdsBuffer
{
    public int scale;
    private final boolean asTimestamp;

    public TemporalValue(BaseConnection connection, int type, int scale, int length)
    {
        this(connection, type, scale, length, true);
    }

    public TemporalValue(BaseConnection connection, int type, int scale, int length, boolean asTimestamp)
    {
        super(connection, type, length);
        this.scale = scale;
        this.asTimestamp = asTimestamp;
    }

    protected abstract DateTimeFields getCalendarValue(Calendar cal) throws SQLException;

    protected Date getDate(Calendar cal) throws SQLException
    {
        return getCalendarValue(cal).toDate();
    }

    protected Time getTime(Calendar cal) throws SQLException
    {
        return getCalendarValue(cal).toTime();
    }

    public int getScale()
    {
        return scale;
    }

    public Object getObject() throws SQLException
    {
        if (isNull())
            return null;
        // getObject passes a null calendar, unlike the getters below, so
        // getCalendarValue(Calendar) must accept null.
        return !asTimestamp ? getTime((Calendar) null) : getCalendarValue((Calendar) null).toTimestamp();
    }

    public DateTimeFields getCalendarValue(int column, Calendar cal, ErrorFactory errors) throws SQLException
    {
        // The calendar goes through unchanged, possibly null. The getters below put a new
        // GregorianCalendar, in the default time zone, in place of null.
        return isNull() ? null : getCalendarValue(cal);
    }

    public Date getDate(int column, Calendar cal, ErrorFactory errors) throws SQLException
    {
        return isNull() ? null : getDate(cal == null ? new GregorianCalendar() : cal);
    }

    public Time getTime(int column, Calendar cal, ErrorFactory errors) throws SQLException
    {
        return isNull() ? null : getTime(cal == null ? new GregorianCalendar() : cal);
    }
}
