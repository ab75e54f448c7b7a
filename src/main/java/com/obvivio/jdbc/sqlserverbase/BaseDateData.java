package com.obvivio.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * A DATE value held as its wire bytes; getObject gives a java.sql.Date.
 */
public abstract class BaseDateData extends TemporalValue
{
    public BaseDateData(BaseConnection connection, int type, int length)
    {
        super(connection, type, 0, length);
    }

    public Object getObject() throws SQLException
    {
        return isNull() ? null : getDate((Calendar) null);
    }

    /**
     * Moves a date read in the default zone to the same calendar day in cal's zone; with
     * keepTime the time of day moves along, else it is midnight.
     */
    protected Date applyCalendar(Date date, Calendar cal, boolean keepTime)
    {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar c = (Calendar) cal.clone();
        c.clear();
        c.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE));
        if (keepTime)
            c.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE), local.get(Calendar.HOUR_OF_DAY),
                    local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        return new Date(c.getTimeInMillis());
    }
}
