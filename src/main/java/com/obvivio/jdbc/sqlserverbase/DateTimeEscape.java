/*
 * Parses the literal of a JDBC date, time or timestamp escape, with escapeType choosing the form:
 * 8193 takes a time, 8194 a date, and any other value a timestamp. Once the whole trimmed literal
 * matches its pattern, the date is cut at the first space, then the fraction at the first dot, and
 * the pieces are split on '-' and ':'. Fields keep their digits as written, so no range is
 * checked; fields the form lacks stay null, and the date string stays empty for a time.
 */
package com.obvivio.jdbc.sqlserverbase;

/**
 * A {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'} or {ts 'yyyy-mm-dd hh:mm:ss[.f...]'} escape, split into its
 * fields as written; a literal of another form is refused (IllegalArgumentException).
 */
public class DateTimeEscape
{
    private final int escapeType;
    private String date = "";
    private String[] dateParts = { null, null, null };
    private String[] timeParts = { null, null, null };
    private String fraction;

    public DateTimeEscape(int escapeType, String literal)
    {
        this.escapeType = escapeType;
        String s = literal.trim();
        // Each field is one or more digits, so '12-3-4' passes, and so does the time '25:99:99'.
        if (!s.matches(escapeType == 8193 ? "\\d+:\\d+:\\d+(\\.\\d*)?" : escapeType == 8194 ? "\\d+-\\d+-\\d+"
            : "\\d+-\\d+-\\d+ +\\d+:\\d+:\\d+(\\.\\d*)?"))
            throw new IllegalArgumentException("'" + literal + "' does not have the form of its escape");
        if (escapeType != 8193)
        {
            int space = s.indexOf(' ');
            date = space < 0 ? s : s.substring(0, space);
            dateParts = date.split("-", 3);
            // In a timestamp the remainder is trimmed again, because the pattern allows several
            // spaces between date and time.
            s = space < 0 ? "" : s.substring(space + 1).trim();
        }
        int dot = s.indexOf('.');
        if (dot >= 0)
        {
            // The dot is kept: '10:20:30.5' gives '.5', and '10:20:30.' gives '.', since the
            // pattern allows an empty fraction.
            fraction = s.substring(dot);
            s = s.substring(0, dot);
        }
        // A date escape leaves s empty here, so its time fields stay null.
        if (!s.isEmpty())
            timeParts = s.split(":", 3);
    }

    public int getEscapeType()
    {
        return escapeType;
    }

    public String getDateString()
    {
        return date;
    }

    public String getYear()
    {
        return dateParts[0];
    }

    public String getMonth()
    {
        return dateParts[1];
    }

    public String getDay()
    {
        return dateParts[2];
    }

    public String getHour()
    {
        return timeParts[0];
    }

    public String getMinute()
    {
        return timeParts[1];
    }

    public String getSecond()
    {
        return timeParts[2];
    }

    /** The fraction of a second with its leading dot, or null. */
    public String getFraction()
    {
        return fraction;
    }
}
