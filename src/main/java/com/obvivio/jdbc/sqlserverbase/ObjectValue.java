package com.obvivio.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A value set from Java: a number, string or boolean, or a stream read when first asked for.
 * A connection's valueFactory makes them through createValue().
 */
public class ObjectValue extends BaseData
{
    private Object value;

    public ObjectValue createValue()
    {
        return new ObjectValue();
    }

    /**
     * A value holding value, as a one-row cursor returns it; the type code and column are not kept.
     */
    public ObjectValue create(int type, Object column, Object value)
    {
        ObjectValue result = new ObjectValue();
        result.set(value);
        return result;
    }

    private void set(Object value)
    {
        this.value = value;
        isNull = value == null;
    }

    public void setNull() throws SQLException
    {
        set(null);
    }

    public void setInt(int value)
    {
        set(value);
    }

    public void setShort(short value)
    {
        set(value);
    }

    public void setBoolean(boolean value)
    {
        set(value);
    }

    public void setString(String value)
    {
        set(value);
    }

    public void setValue(InputStream value)
    {
        set(value);
    }

    public void setValue(Reader value)
    {
        set(value);
    }

    public InputStream getBinaryStream(int column, BaseConnection connection, ErrorFactory errors) throws SQLException
    {
        return value instanceof InputStream ? (InputStream) value : super.getBinaryStream(column, connection, errors);
    }

    public Reader getCharacterStream(int column, BaseConnection connection, ErrorFactory errors) throws SQLException
    {
        return value instanceof Reader ? (Reader) value : super.getCharacterStream(column, connection, errors);
    }

    /**
     * A stream is read to its end here and kept as bytes or text.
     */
    public Object getObject() throws SQLException
    {
        try
        {
            if (value instanceof InputStream)
                value = ((InputStream) value).readAllBytes();
            else if (value instanceof Reader)
                value = readAll((Reader) value);
            return value;
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }
}
