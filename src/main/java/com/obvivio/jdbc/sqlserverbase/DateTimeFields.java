/*
 * Stores a date and time as fields normalized once by a GMT Gregorian calendar. It turns them into
 * epoch millis, JDBC Date, Time or Timestamp, or text. Each conversion reads the fields in the
 * given calendar's zone through a fresh calendar, so no calendar state carries between calls.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and time as fields (month zero-based, nanoseconds), read in a calendar's zone (the
 * default zone when none is given). Fields past their range roll over as in a lenient calendar.
 */
public class DateTimeFields
{
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private final int nanos;
    private final Calendar cal;

    public DateTimeFields(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar cal)
    {
        // Moving the Gregorian change to the earliest instant applies Gregorian rules to every
        // year, and GMT has no daylight gaps, so only rollover alters the fields; e.g. month 12,
        // day 1 of 2020 becomes January 1 of 2021.
        GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        g.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
        g.clear();
        g.set(year, month, day, hour, minute, second);
        // BC years use astronomical numbering: 1 BC is stored as 0, 2 BC as -1.
        this.year = g.get(Calendar.ERA) == GregorianCalendar.BC ? 1 - g.get(Calendar.YEAR) : g.get(Calendar.YEAR);
        this.month = g.get(Calendar.MONTH);
        this.day = g.get(Calendar.DATE);
        this.hour = g.get(Calendar.HOUR_OF_DAY);
        this.minute = g.get(Calendar.MINUTE);
        this.second = g.get(Calendar.SECOND);
        this.nanos = nanos;
        this.cal = cal;
    }

    public DateTimeFields(Calendar cal, int nanos)
    {
        this(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), nanos, cal);
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public int getDay()
    {
        return day;
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public int getSecond()
    {
        return second;
    }

    public int getFraction()
    {
        return nanos;
    }

    private long millis(int y, int mo, int d, int h, int mi, int s)
    {
        // Cloning keeps clear and set off the caller's calendar; with no calendar the default zone
        // applies.
        Calendar c = cal == null ? new GregorianCalendar() : (Calendar) cal.clone();
        c.clear();
        c.set(y, mo, d, h, mi, s);
        return c.getTimeInMillis();
    }

    public long getTimeInMillis()
    {
        // Integer division drops sub-millisecond nanos: 1,500,000 nanos adds 1 ms.
        return millis(year, month, day, hour, minute, second) + nanos / 1000000;
    }

    public Date toDate()
    {
        return new Date(millis(year, month, day, 0, 0, 0));
    }

    public Time toTime()
    {
        // The date is pinned to 1970-01-01 in the conversion zone, so only the time of day carries
        // over.
        return new Time(millis(1970, 0, 1, hour, minute, second));
    }

    public Timestamp toTimestamp()
    {
        Timestamp t = new Timestamp(millis(year, month, day, hour, minute, second));
        t.setNanos(nanos);
        return t;
    }

    /**
     * yyyy-mm-dd hh:mm:ss with scale fraction digits (none at scale 0).
     */
    public String format(int scale)
    {
        String s = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month + 1, day, hour, minute, second);
        // The leading scale digits of the nine-digit nanos are kept without rounding: nanos
        // 123456789 at scale 3 gives .123; scale must stay within 0 to 9.
        return scale == 0 ? s : s + "." + String.format("%09d", nanos).substring(0, scale);
    }

    /**
     * As Timestamp.toString: the fraction without trailing zeros, at least one digit.
     */
    public String toString()
    {
        // 500000000 becomes 5, while 0 strips to empty and prints as 0.
        String f = String.format("%09d", nanos).replaceFirst("0+$", "");
        return format(0) + "." + (f.isEmpty() ? "0" : f);
    }
}
