/*
 * Gives column and parameter values a common base: a subclass supplies getObject, and each typed
 * getter here converts the object it returns, failing with error 6024 when it cannot. Every getter
 * checks isNull first and gives null for objects and zero or false for primitives. copy clones a
 * value, then populateFrom deep-copies its arrays and buffers so the copy is independent of them.
 * writeValue and readValue carry only the null flag, and every setter in this class refuses.
 */
package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.sqlserverutil.CharsetHandler;
import com.obvivio.sqlserverutil.ChunkedBuffer;
import com.obvivio.sqlserverutil.DataException;
import com.obvivio.sqlserverutil.HexFormatter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Root of the column values: the connection and type code, and JDBC getters that convert what
 * getObject() gives, as the java.sql.ResultSet getters do. A failed conversion is error 6024.
 */
public abstract class BaseData extends BaseValue implements ColumnValue, SqlValue, ConnectionValue, Cloneable
{
    /**
     * Set only by the two-argument constructor; populateFrom's loop never reaches this class's
     * fields, so copy relies on clone for them.
     */
    protected BaseConnection connection;
    protected int type;

    public BaseData()
    {
    }

    public BaseData(BaseConnection connection, int type)
    {
        this.connection = connection;
        this.type = type;
    }

    public abstract Object getObject() throws SQLException;

    public DataValue copy() throws SQLException
    {
        try
        {
            // clone gives a shallow copy; populateFrom then replaces the shared arrays and buffers
            // with copies.
            BaseData copy = (BaseData) clone();
            copy.populateFrom(this);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * Copies the state of a value of the same class into this one; arrays and buffers are copied, not
     * shared (the next row clears a buffer for reuse).
     */
    public void populateFrom(BaseData source) throws SQLException
    {
        try
        {
            // Walks from the runtime class up to, but not including, BaseData. Fields of BaseData
            // and its superclasses stay as clone set them, and only isNull is copied explicitly.
            for (Class<?> c = getClass(); c != BaseData.class; c = c.getSuperclass())
            {
                for (Field f : c.getDeclaredFields())
                {
                    // Static and final fields are skipped, and a class's fields are read only when
                    // source is an instance of that class, so a source of another class copies
                    // only the levels both share.
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0 && c.isInstance(source))
                    {
                        f.setAccessible(true);
                        Object v = f.get(source);
                        // byte and char arrays are cloned, and SpoolBuffer and ChunkedBuffer are
                        // copied through their copy constructors; any other object, such as a
                        // String or BigDecimal, stays shared.
                        f.set(this, v instanceof byte[] ? ((byte[]) v).clone() : v instanceof char[] ? ((char[]) v).clone()
                            : v instanceof SpoolBuffer ? new SpoolBuffer((SpoolBuffer) v)
                            : v instanceof ChunkedBuffer ? new ChunkedBuffer((ChunkedBuffer) v) : v);
                    }
                }
            }
            isNull = source.isNull;
        }
        catch (IllegalAccessException | DataException e)
        {
            // A reflection failure or a DataException during the copy is wrapped in an
            // SQLException that keeps the cause.
            throw new SQLException(e);
        }
    }

    public void writeValue(DataWriter output) throws SQLException
    {
        // Only the null flag is written; readValue must read the same single boolean to stay in
        // step.
        output.writeBoolean(isNull);
    }

    public void readValue(DataReader input) throws SQLException
    {
        isNull = input.readBoolean();
    }

    public boolean isVariableLength()
    {
        return true;
    }

    public boolean isResponseExpected()
    {
        return true;
    }

    public boolean isStreamed()
    {
        return false;
    }

    public void setInt(int value) throws SQLException
    {
        // Every setter in this class throws an SQLException with SQLState HY000.
        throw notSettable();
    }

    public void setShort(short value) throws SQLException
    {
        throw notSettable();
    }

    public void setBoolean(boolean value) throws SQLException
    {
        throw notSettable();
    }

    public void setString(String value) throws SQLException
    {
        throw notSettable();
    }

    public void setValue(InputStream value) throws SQLException
    {
        throw notSettable();
    }

    public void setValue(Reader value) throws SQLException
    {
        throw notSettable();
    }

    public void setBigDecimal(BigDecimal value) throws SQLException
    {
        throw notSettable();
    }

    public void setObject(int type, Object value) throws SQLException
    {
        throw notSettable();
    }

    /** The text of a Reader, read to its end. */
    static String readAll(Reader reader) throws IOException
    {
        // Reads 2048 chars at a time until read returns -1 (or 0), so a Reader with nothing in it
        // gives an empty string.
        StringBuilder b = new StringBuilder();
        char[] buf = new char[2048];
        for (int n; (n = reader.read(buf)) > 0; )
            b.append(buf, 0, n);
        return b.toString();
    }

    private SQLException notSettable()
    {
        return new SQLException("This value cannot be set.", "HY000");
    }

    public String getString(int maxLength, ErrorFactory errors) throws SQLException
    {
        if (isNull())
            return null;
        Object o = getObject();
        String s;
        if (o instanceof byte[])
        {
            StringBuilder b = new StringBuilder();
            for (byte x : (byte[]) o)
                b.append(HexFormatter.toHex(x));
            s = b.toString();
        }
        else
            s = o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o instanceof Boolean ? ((Boolean) o ? "1" : "0") : o.toString();
        // maxLength -1 means no limit; otherwise the text is cut, e.g. maxLength 3 on abcdef gives
        // abc. A BigDecimal uses toPlainString, so 1E+3 becomes 1000, and a Boolean becomes 1 or
        // 0.
        return maxLength != -1 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public BigDecimal getBigDecimal(ErrorFactory errors) throws SQLException
    {
        if (isNull())
            return null;
        Object o = getObject();
        try
        {
            // Checks run in this order. A BigDecimal passes through and a Boolean maps to 1 or 0.
            // Float and Double go through BigDecimal.valueOf, so 0.1f gives 0.10000000149011612.
            // Other Numbers and Strings are parsed from trimmed text, so " 42 " gives 42.
            if (o instanceof BigDecimal)
                return (BigDecimal) o;
            if (o instanceof Boolean)
                return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
            if (o instanceof Float || o instanceof Double)
                return BigDecimal.valueOf(((Number) o).doubleValue());
            if (o instanceof Number || o instanceof String)
                return new BigDecimal(o.toString().trim());
        }
        catch (NumberFormatException e)
        {
        }
        // A parse failure ends here with error 6024; this includes NaN and infinite doubles, which
        // BigDecimal.valueOf rejects. So does any type not listed above, such as a date or a byte
        // array.
        throw errors.createException(6024);
    }

    public boolean getBoolean(ErrorFactory errors) throws SQLException
    {
        if (isNull())
            return false;
        Object o = getObject();
        if (o instanceof Boolean)
            return (Boolean) o;
        // Only the words true or false, in any case and trimmed, are read as words. Other text
        // must parse as a number, and nonzero means true, so "yes" raises 6024 and "0.0" gives
        // false.
        if (o instanceof String && ("true".equalsIgnoreCase(((String) o).trim()) || "false".equalsIgnoreCase(((String) o).trim())))
            return "true".equalsIgnoreCase(((String) o).trim());
        return getBigDecimal(errors).signum() != 0;
    }

    public byte getByte(ErrorFactory errors) throws SQLException
    {
        // Narrowed by a cast with no range check, keeping the low eight bits: 300 becomes 44.
        return (byte) getLong(errors);
    }

    public short getShort(ErrorFactory errors) throws SQLException
    {
        int v = getInt(errors);
        // The cast round trip detects overflow: 70000 narrows to 4464, which differs, so 6024 is
        // raised with SQLState 22003.
        if (v != (short) v)
            throw errors.createException(6024, "22003");
        return (short) v;
    }

    public int getInt(ErrorFactory errors) throws SQLException
    {
        long v = getLong(errors);
        // The same round trip for int: 3000000000 fails it and raises 6024 with SQLState 22003.
        if (v != (int) v)
            throw errors.createException(6024, "22003");
        return (int) v;
    }

    public long getLong(ErrorFactory errors) throws SQLException
    {
        if (isNull())
            return 0;
        Object o = getObject();
        // Numbers other than BigDecimal use longValue, which truncates a Double 2.9 to 2.
        // BigDecimal and every other type go through getBigDecimal, whose longValue also drops the
        // fraction.
        return o instanceof Number && !(o instanceof BigDecimal) ? ((Number) o).longValue() : getBigDecimal(errors).longValue();
    }

    public float getFloat(ErrorFactory errors) throws SQLException
    {
        return (float) getDouble(errors);
    }

    public double getDouble(ErrorFactory errors) throws SQLException
    {
        if (isNull())
            return 0;
        Object o = getObject();
        // Any Number, BigDecimal included, converts directly; other values are parsed through
        // getBigDecimal.
        return o instanceof Number ? ((Number) o).doubleValue() : getBigDecimal(errors).doubleValue();
    }

    public byte[] getBytes(int maxLength, CharsetHandler charset, ErrorFactory errors) throws SQLException
    {
        if (isNull())
            return null;
        Object o = getObject();
        // Only a byte array converts. When no cut is needed, getObject's array is returned as is;
        // otherwise a truncated copy of maxLength bytes is returned.
        if (!(o instanceof byte[]))
            throw errors.createException(6024);
        byte[] b = (byte[]) o;
        return maxLength != -1 && b.length > maxLength ? Arrays.copyOf(b, maxLength) : b;
    }

    public InputStream getBinaryStream(int column, BaseConnection connection, ErrorFactory errors) throws SQLException
    {
        // The stream covers the whole value; a null value gives a null stream.
        byte[] b = getBytes(-1, null, errors);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getBinaryStreamEncoded(int column, BaseConnection connection, ErrorFactory errors, boolean deferConversion) throws SQLException
    {
        return getBinaryStream(column, connection, errors);
    }

    public Reader getCharacterStream(int column, BaseConnection connection, ErrorFactory errors) throws SQLException
    {
        String s = getString(-1, errors);
        return s == null ? null : new StringReader(s);
    }

    public Reader getCharacterStreamEncoded(int column, BaseConnection connection, ErrorFactory errors, boolean deferConversion) throws SQLException
    {
        return getCharacterStream(column, connection, errors);
    }

    /**
     * The date and time fields of the value, read in cal's zone (the default zone when null).
     */
    public DateTimeFields getCalendarValue(int column, Calendar cal, ErrorFactory errors) throws SQLException
    {
        if (isNull())
            return null;
        Object o = getObject();
        try
        {
            if (o instanceof DateTimeFields)
                return (DateTimeFields) o;
            // Any java.util.Date, the java.sql types included, keeps its instant. Other values are
            // read as text, completed by dateTimeText and parsed by Timestamp.valueOf, which needs
            // yyyy-mm-dd hh:mm:ss with an optional fraction.
            Timestamp t = o instanceof java.util.Date ? new Timestamp(((java.util.Date) o).getTime())
                    : Timestamp.valueOf(dateTimeText(o.toString().trim()));
            // The fields are split out by a GregorianCalendar in the default zone, and cal is
            // passed on to DateTimeFields. MONTH is Calendar's zero-based month. For a Timestamp
            // source its own nanoseconds are kept, since the millisecond copy t holds only whole
            // milliseconds.
            Calendar c = new GregorianCalendar();
            c.setTime(t);
            return new DateTimeFields(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE), c.get(Calendar.SECOND), o instanceof Timestamp ? ((Timestamp) o).getNanos() : t.getNanos(), cal);
        }
        catch (IllegalArgumentException e)
        {
            // Timestamp.valueOf signals bad text with an IllegalArgumentException, which becomes
            // error 6024.
            throw errors.createException(6024);
        }
    }

    /** A date or a time alone (the text of a character value) given the other part. */
    private static String dateTimeText(String s)
    {
        // Text without '-' is taken as a time and gets the epoch date in front; text with '-' but
        // no ':' is a date and gets midnight appended; anything else passes unchanged.
        return s.indexOf('-') < 0 ? "1970-01-01 " + s : s.indexOf(':') < 0 ? s + " 00:00:00" : s;
    }

    public Date getDate(int column, Calendar cal, ErrorFactory errors) throws SQLException
    {
        // A null cal becomes a new GregorianCalendar in the default zone before getCalendarValue
        // sees it; getTime and getTimestamp do the same.
        DateTimeFields f = getCalendarValue(column, cal == null ? new GregorianCalendar() : cal, errors);
        return f == null ? null : f.toDate();
    }

    public Time getTime(int column, Calendar cal, ErrorFactory errors) throws SQLException
    {
        DateTimeFields f = getCalendarValue(column, cal == null ? new GregorianCalendar() : cal, errors);
        return f == null ? null : f.toTime();
    }

    public Timestamp getTimestamp(int column, Calendar cal, ErrorFactory errors) throws SQLException
    {
        DateTimeFields f = getCalendarValue(column, cal == null ? new GregorianCalendar() : cal, errors);
        return f == null ? null : f.toTimestamp();
    }

    public Timestamp getTimestamp(ErrorFactory errors) throws SQLException
    {
        // Uses column 0 and the default calendar.
        return getTimestamp(0, null, errors);
    }

    public Date getDate(int column, ErrorFactory errors) throws SQLException
    {
        return getDate(column, null, errors);
    }

    public Time getTime(int column, ErrorFactory errors) throws SQLException
    {
        return getTime(column, null, errors);
    }

    public DateTimeFields getDateTime(int column, ErrorFactory errors) throws SQLException
    {
        return getCalendarValue(column, new GregorianCalendar(), errors);
    }
}
