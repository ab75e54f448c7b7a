/*
 * Holds a date as its raw little-endian day-count bytes and turns them into calendar fields or a
 * java.sql.Date on demand. Row values carry a one-byte length prefix, where zero means null, and
 * readVariantData takes the length from its caller. getDays folds the stored bytes into a day
 * number. getCalendarValue and getDate both feed that number into an instance calendar set to pure
 * Gregorian rules, which counts days forward from January 1 of year 1.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserverbase.BaseDateData;
import com.obvivio.jdbc.sqlserverbase.DateTimeFields;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateData extends BaseDateData
        implements ResultHandler
{
    private GregorianCalendar calendar;

    @Override
    public BaseData copy()
            throws SQLException
    {
        // The copy gets the same bytes and null state but builds its own calendar.
        DateData newData = new DateData(connection);
        if (isNull)
            newData.isNull = true;
        else
        {
            newData.isNull = false;
            newData.length = length;
            System.arraycopy(data, 0, newData.data, 0, length);
        }
        return newData;
    }

    public void handleRow(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            short readCount = rdr.readUnsignedByte();
            if (readCount != 0)
            {
                rdr.readBytes(data, 0, readCount);
                length = readCount;
                isNull = false;
            }
            else
                isNull = true;
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public void skipValue(TdsTokenReader reader)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            short dataSize = rdr.readUnsignedByte();
            if (dataSize != 0)
                rdr.skip(dataSize);
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    public void readVariantData(TdsTokenReader reader, int length)
            throws SQLException
    {
        try
        {
            TdsDataReader rdr = reader.input;
            int readCount = length;
            rdr.readBytes(data, 0, readCount);
            this.length = readCount;
            isNull = false;
        }
        catch (DataException cause)
        {
            throw connection.getErrorFactory().create(cause);
        }
    }

    // Little-endian day count stored in the bytes, made one-based
    final int getDays()
    {
        int days = 0;
        // The highest byte is folded in first; for bytes 0x0A 0x00 0x00, days becomes 10, then 11
        // after the increment.
        for (int i = length - 1; i >= 0; i--)
            days = days * 256 + (data[i] & 0xff);

        // The count is made one-based so it can serve directly as the day of the month in January
        // of year 1; a stored 0 gives January 1.
        days++;
        return days;
    }

    @Override
    protected DateTimeFields getCalendarValue(Calendar cal)
    {
        calendar.setGregorianChange(gregorianCutover);
        int days = getDays();
        // Month 0 is January, and the lenient calendar carries days past 31 into later months and
        // years, so day 32 becomes February 1 of year 1.
        calendar.set(1, 0, days);
        return new DateTimeFields(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0, 0, cal);
    }

    @Override
    protected java.sql.Date getDate(java.util.Calendar cal)
    {
        calendar.setGregorianChange(gregorianCutover);
        int days = getDays();
        calendar.set(1, 0, days);
        // The deprecated java.sql.Date constructor takes the year minus 1900 and a zero-based
        // month.
        java.sql.Date val = new java.sql.Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        if (cal != null)
            val = applyCalendar(val, cal, false);
        return val;
    }

    public DateData(BaseConnection connection)
    {
        super(connection, 162, 4);
        // The cast is needed because setGregorianChange exists only on GregorianCalendar.
        calendar = (GregorianCalendar)Calendar.getInstance();
    }

    private static Date gregorianCutover;

    static 
    {
        gregorianCutover = new Date(Long.MIN_VALUE);
    }
}
