package com.obvivio.jdbc.sqlserverbase;

/**
 * Holds one value decoded by TdsTokenReader.readColumnValue, with the value kind it came as
 * (the kinds of TdsTokenReader.getValueKind); -1 until a kind is given.
 */
public class ValueSink
{
    /** The last and the first digit of each number 0 to 99: ColumnValue's tables. */
    public static final char[] DIGIT_ONES = ColumnValue.onesDigits;
    public static final char[] DIGIT_TENS = ColumnValue.tensDigits;

    private Object value;
    private int kind = -1;
    private int scale;

    public static ValueSink create(BaseConnection connection)
    {
        return new ValueSink();
    }

    public int getValueKind()
    {
        return kind;
    }

    public Object getObject()
    {
        return value;
    }

    /** The scale a binary date or time value came with. */
    public int getScale()
    {
        return scale;
    }

    public void set(Object value)
    {
        this.value = value;
    }

    public void set(Object value, int kind)
    {
        this.value = value;
        this.kind = kind;
    }

    /** A date or time as text; asTimestamp is the connection's choice of Java type for it. */
    public void set(Object value, boolean asTimestamp, int kind)
    {
        set(value, kind);
    }

    /** A date or time in binary: len bytes of the given scale. */
    public void set(Object value, int len, int scale, boolean asTimestamp, int kind)
    {
        this.scale = scale;
        set(value, kind);
    }

    public void setInt(int value)
    {
        this.value = value;
    }

    public void setBinary(Object value)
    {
        this.value = value;
    }

    public void setCharacters(Object value)
    {
        this.value = value;
    }

    public void setNull(int kind)
    {
        set(null, kind);
    }

    public void setNullValue()
    {
        value = null;
    }
}
