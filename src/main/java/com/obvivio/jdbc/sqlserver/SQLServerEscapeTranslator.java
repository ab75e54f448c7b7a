/*
 * Turns JDBC escape clauses into SQL Server text. It maps escape types to native codes, builds
 * EXEC statements for procedure calls and adds SQL_ or SQL_TYPE_ prefixes to CONVERT target type
 * names. It also builds date, time and timestamp literals. The literal builder reads the server's
 * TDS major version and several connection settings to choose between a {ts '...'} or {d '...'}
 * escape and a plain quoted string, and it cuts long fractions with a warning or forces quoting.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsDateTimeLimits;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseEscapeTranslator;
import com.obvivio.jdbc.sqlserverbase.DateTimeEscape;
import com.obvivio.jdbc.sqlserverbase.DateTimeFields;
import com.obvivio.jdbc.sqlserverbase.FunctionEscape;
import com.obvivio.jdbc.sqlserverbase.ProcedureEscape;
import com.obvivio.sqlserverutil.Assertions;

import java.sql.Date;

public final class SQLServerEscapeTranslator
    extends BaseEscapeTranslator
{

    private static String footprint = "$Revision: #1 $";
    /**
     * Set once by the constructor; buildDateTimeLiteral casts its impl to SQLServerImplConnection
     * to read the TDS version and literal options.
     */
    BaseConnection connection = null;

    SQLServerEscapeTranslator(BaseConnection c)
    {
        connection = c;
    }

    @Override
    public int translateEscapeType(int jdbcType)
    {
        int nativeType = 0;

        // Six escape types map to 2, 8208 maps to 0 and 8212 maps to 1; any other value fails the
        // assertion and still yields 0.
        switch (jdbcType)
        {
            case 8193 :
            case 8194 :
            case 8196 :
            case 8200 :
            case 8209 :
            case 8210 :
            {
                nativeType = 2;
                break;
            }
            case 8208 :
            {
                nativeType = 0;
                break;
            }
            case 8212 :
            {
                nativeType = 1;
                break;
            }
            default :
            {
                Assertions.check("Unknown escape type.", false);
                nativeType = 0;
                break;
            }
        }
        return nativeType;
    }

    @Override
    public java.lang.String buildProcedureCall(ProcedureEscape c)
    {
        // For a return-value call to procedure p the text becomes "EXEC ? = p " followed by the
        // argument string exactly as the escape holds it; other calls omit the "? = " part.
        String result = new String("EXEC ");

        //procedure call with a return value
        if (c.getEscapeType() == 8210)
        {
            result += new String("? = ");
        }

        result += c.getProcedureName();
        result += new String(" ");
        result += c.getArguments();

        return result;
    }

    /**
     * Builds the SQL Server specific translation of the convert function.
     *
     * @param f the function escape
     * @return the translated function, or null for other functions
     */
    @Override
    public java.lang.String buildConvertFunction(FunctionEscape f)
    {
        String returnValue = null;

        // Only function id 12 is rewritten; every other function id leaves returnValue null.
        switch (f.getFunctionId())
        {
            case 12 :
            {
                // The {fn CONVERT( wrapper and the expression argument are kept as they are; only
                // the target type in argument 2 is rewritten.
                String prefix = "{fn CONVERT(" + f.getArgument(1); //expression
                String toType = f.getArgument(2).toString();

                // Matching is case-insensitive and by prefix only, so SQL_TIMESTAMP already passes
                // the TIME test. For example SQL_DATE becomes SQL_TYPE_DATE, and the suffix keeps
                // its original case.
                if (toType.regionMatches(true,0, "SQL_", 0, 4))
                {
                    if (toType.regionMatches(true, 4,"TIME", 0, 4)  ||
                        toType.regionMatches(true, 4,"DATE", 0, 4)  ||
                        toType.regionMatches(true, 4,"TIMESTAMP", 0, 9))
                    {
                        returnValue = prefix + ", " + "SQL_TYPE_" + toType.substring(4) + ")}" ;
                    }
                    
                    else
                    {
                        // Other SQL_ names pass through unchanged, so SQL_INTEGER stays
                        // SQL_INTEGER.
                        returnValue = prefix + ", " + toType + ")}" ;
                    }
                }
                //Types constant missing the SQL_ prefix
                else if (toType.regionMatches(true,0, "TIME", 0, 4)   ||
                		 toType.regionMatches(true,0, "DATE", 0, 4)   ||
                         toType.regionMatches(true,0, "TIMESTAMP", 0, 9))
                {
                    returnValue = prefix + ", " + "SQL_TYPE_" +  toType + ")}" ;
                }

                //missing the SQL_
                else
                {
                    // Any other bare name gets only SQL_, so INTEGER becomes SQL_INTEGER.
                    returnValue = prefix + ", " + "SQL_" + toType + ")}" ;
                }
                break;
            }
            default :
            {
                break;
            }
        }
        
        return returnValue;
    }

    @Override
    public java.lang.String buildDateTimeLiteral(DateTimeEscape c)
    {
        String returnValue = null;
        SQLServerImplConnection inConnection = (SQLServerImplConnection) this.connection.impl;
        // The major TDS version decides whether the checks for quoted literals apply; below 10
        // only fraction truncation can change the output.
        int tdsVersion = inConnection.tdsConnection.getMajorVersion();

        switch (c.getEscapeType())
        {
            case 8196 : //timestamp
            case 8193 : //time
            {
                //for SQL Server 2008 and above, cannot handle DateTime before
                //Jan 1, 1753.

                boolean needQuoteFirst = false;

                // needQuoteFirst switches the output from a {ts '...'} escape to a plain quoted
                // string.
                if (tdsVersion >= 10)
                {
                    //send the literal as a quoted string if the property is set,
                    //if the timestamp is before Jan 01, 1753 or if it is past the limit
                    if (inConnection.sendTimestampEscapeAsString)
                    {
                        needQuoteFirst = true;
                    }
                    else if (c.getEscapeType() == 8196)
                    {
                        if (Integer.parseInt(c.getYear()) < 1753)
                        {
                            needQuoteFirst = true;
                        }
                        else
                        {
                            // Each part is parsed from the escape's text, so a part that is not a
                            // valid number makes parseInt throw NumberFormatException.
                            int year = Integer.parseInt(c.getYear());
                            int month = Integer.parseInt(c.getMonth()) - 1; // month is 0 to 11
                            int day = Integer.parseInt(c.getDay());
                            int hour = Integer.parseInt(c.getHour());
                            int min = Integer.parseInt(c.getMinute());
                            int sec = Integer.parseInt(c.getSecond());
                            int fracSec = 0;
                            if (c.getFraction() != null)
                            {
                                //reduce the fraction to milliseconds
                                String frac = c.getFraction().substring(1);
                                if (frac.length() <= 3)
                                    fracSec = Integer.parseInt(frac);
                                else if (frac.length() == 4)
                                    fracSec = Integer.parseInt(frac)/10;
                                else if (frac.length() == 5)
                                    fracSec = Integer.parseInt(frac)/100;
                                else if (frac.length() == 6)
                                    fracSec = Integer.parseInt(frac)/1000;
                                else if (frac.length() == 7)
                                    fracSec = Integer.parseInt(frac)/10000;
                                else if (frac.length() == 8)
                                    fracSec = Integer.parseInt(frac)/100000;
                                else
                                    fracSec = Integer.parseInt(frac)/1000000;
                            }
                            // The milliseconds from the fraction are added after getTimeInMillis,
                            // and the total is compared with TdsDateTimeLimits.maxDateTimeMillis;
                            // anything later than that limit is sent quoted.
                            DateTimeFields dtf = new DateTimeFields(year, month, day, hour, min, sec, 0, null);
                            long timeInMillis = dtf.getTimeInMillis();
                            timeInMillis = timeInMillis + fracSec;
                            if (timeInMillis > TdsDateTimeLimits.maxDateTimeMillis)
                            {
                                needQuoteFirst = true;
                            }
                        }
                    }
                }

                //fractions longer than 3 digits are either truncated with a
                //warning or sent in a quoted string
                String fraction = c.getFraction();
                if (fraction != null)
                {
                    // The length includes the leading character, so a length over 4 means more
                    // than three fraction digits. The fraction is cut to three digits with warning
                    // 7008 when the server is older than 10, or when scrollable cursors are
                    // supported and truncateFractionalSeconds is set. Otherwise a long fraction
                    // forces quoting, so .1234567 is either sent as .123 or kept whole in quotes.
                    if (fraction.length() > 4 &&
                            (tdsVersion < 10 ||
                                (inConnection.supportsScrollableCursors() &&
                                    inConnection.truncateFractionalSeconds)))
                    {
                        fraction = fraction.substring(0, 4);
                        warnings.add(7008);
                    }
                    else if (fraction.length() > 4)
                    {
                        needQuoteFirst = true;
                    }
                }

                if (needQuoteFirst)
                {
                    returnValue = new String("'");
                }
                else
                {
                    returnValue = new String("{ts '");
                }

                // A time escape carries no date, so one is put in front of it. Modes 0 and 2 use
                // today's date, mode 1 uses 1970-01-01, and any other mode adds no date.
                if (c.getEscapeType() == 8193)
                {
                    switch (this.connection.getTimeEscapeMode())
                    {
                        case 0 :
                        case 2 :
                        {
                            // java.sql.Date's deprecated getters count years from 1900 and months
                            // from 0, which is why 1900 and 1 are added. Month and day are
                            // zero-padded, so month 3 is written as 03.
                            Date currentDate = new Date(System.currentTimeMillis());
                            returnValue = returnValue + String.valueOf(currentDate.getYear() + 1900) + "-";
                            int month = currentDate.getMonth()+1;
                            if (month < 10)
                                returnValue = returnValue + "0";
                            returnValue = returnValue + String.valueOf(month) + "-";
                            int day = currentDate.getDate();
                            if (day < 10)
                                returnValue = returnValue + "0";
                            returnValue = returnValue + String.valueOf(day);
                            break;
                        }
                        case 1 :
                        {
                            returnValue = returnValue + "1970-01-01";
                            break;
                        }
                        default :
                        {
                            break;
                        }
                    }
                }
                else
                {
                    // Timestamp parts are copied as text exactly as they appear in the escape,
                    // without padding or parsing.
                    returnValue = returnValue + c.getYear() + "-" + c.getMonth() + "-" + c.getDay();
                }

                returnValue = returnValue + " ";
                // The result is shaped like {ts 'Y-M-D h:m:s.fff'}, or the same text inside single
                // quotes alone when quoting was chosen.
                returnValue = returnValue + c.getHour() + ":" + c.getMinute() + ":" +
                    c.getSecond();

                if (fraction != null)
                {
                    returnValue = returnValue + fraction;
                }

                if (!needQuoteFirst)
                {
                    returnValue = returnValue + "'}";
                }
                else
                {
                    returnValue = returnValue + "'";
                }

                break;
            }
            case 8194 : //date
            {
                // Date escapes are sent as a plain quoted string only on version 10 or later when
                // the year is before 1753; all other dates keep the {d '...'} escape.
                if (tdsVersion >= 10 &&
                    Integer.parseInt(c.getYear()) < 1753)
                {
                    returnValue = new String("'");
                    returnValue = returnValue + c.getDateString();
                    returnValue = returnValue + "'";
                }
                else
                {
                    returnValue = new String("{d '");
                    returnValue = returnValue + c.getDateString();
                    returnValue = returnValue + "'}";
                }
                break;
            }
            default :
            {
                // Any other escape type leaves returnValue null.
                break;
            }
        }

        return returnValue;
    }

}
