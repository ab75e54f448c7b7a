/*
 * Holds a date and time as raw little-endian bytes, with time units first and a three-byte day
 * count last, and decodes them into calendar fields or a string on demand. Row values carry a
 * one-byte length, where zero means null, and readVariantData takes the length from its caller.
 * decodeTime fills the seconds, nanos and days fields from the bytes. getCalendarValue, which
 * getString and getStringValue both call, runs decodeTime first and then feeds those fields into a
 * GMT calendar set to pure Gregorian rules.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseData;
import com.obvivio.jdbc.sqlserverbase.TemporalValue;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.DateTimeFields;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimeData extends TemporalValue
        implements ResultHandler
{
    /**
     * These fields are filled by decodeTime from data and are current only right after a call to
     * it.
     */
    int seconds;
    int nanos;
    int days;
    private GregorianCalendar calendar;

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

    // Time units precede the last three bytes, which hold the little-endian day count
    final void decodeTime()
    {
        long val = 0L;
        // Example: with length 8, bytes 4 down to 0 form the time value and bytes 5 to 7 hold
        // the days.
        for (int i = length - 4; i >= 0; i--)
            val = val * 256L + (data[i] & 0xff);

        // The divisor is the number of time units per second at this scale, and timeMultipliers
        // turns the remainder into nanoseconds. If the divisor were 1000, val 3723500 would give
        // 3723 seconds and 500 units.
        int divisor = timeDivisors[scale];
        seconds = (int)(val / divisor);
        nanos = (int)(val % divisor) * timeMultipliers[scale];
        // The day bytes start three from the end; for length 8 the offset is 5.
        int offset = length - 3;
        days = 0;
        for (int i = 2; i >= 0; i--)
            days = days * 256 + (data[i + offset] & 0xff);

        // The count is made one-based so it can serve as the day of the month in January of year
        // 1; a stored 0 becomes January 1.
        days++;
    }

    @Override
    protected DateTimeFields getCalendarValue(Calendar cal)
            throws SQLException
    {
        decodeTime();
        // Setting the cutover to the earliest possible instant makes the calendar apply Gregorian
        // rules to every date, including those before 1582.
        calendar.setGregorianChange(gregorianCutover);
        // Seconds past midnight go into the seconds field, and the lenient calendar, in GMT, which
        // skips no hour, carries them into hours and minutes; for example, 3723 becomes 01:02:03.
        calendar.set(1, 0, days, 0, 0, seconds);
        return new DateTimeFields(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), nanos, cal);
    }

    @Override
    public String getString(int maxLength, ErrorFactory errorFactory)
            throws SQLException
    {
        if (isNull)
            return null;
        
        try
        {
            // Formatting uses the value's scale, and a maxLength of -1 means no truncation; a
            // 27-character result with maxLength 10 is cut to its first 10 characters.
            String val = getCalendarValue(null).format(scale);
            if (maxLength != -1 && val.length() > maxLength)
                val = val.substring(0, maxLength);
            return val;
        }
        catch (Exception exception)
        {
            // SQLExceptions pass through unchanged, and any other failure becomes error 6024 from
            // the caller's factory.
            if (exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw errorFactory.createException(6024);
        }
    }

    @Override
    public String getStringValue()
            throws SQLException
    {
        return isNull ? null : getCalendarValue(null).toString();
    }

    @Override
    public BaseData copy()
            throws SQLException
    {
        // The copy is built with the same scale and buffer size and then receives the used bytes
        // and the null state.
        DateTimeData newData = new DateTimeData(connection, scale, data.length);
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

    public DateTimeData(BaseConnection connection, int scale, int length)
    {
        super(connection, 166, scale, length);
        // The cast is needed because setGregorianChange exists only on GregorianCalendar.
        calendar = (GregorianCalendar)Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }

    private static Date gregorianCutover;

    static 
    {
        gregorianCutover = new Date(Long.MIN_VALUE);
    }
}
