package com.obvivio.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The java.sql.CallableStatement users hold. registerOutParameter binds an output ColumnMeta to
 * the marker; after execution its value is the DataValue the server returned.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement
{
    private DataValue last;

    public BaseCallableStatement(BaseConnection connection, ImplStatement impl, ParsedStatement sql) throws SQLException
    {
        super(connection, impl, sql);
    }

    @Override
    public void registerOutParameter(int i, int sqlType)
    {
        registerOutParameter(i, sqlType, 0);
    }

    @Override
    public void registerOutParameter(int i, int sqlType, int scale)
    {
        ColumnMeta m = new ColumnMeta();
        m.jdbcType = sqlType;
        m.scale = scale;
        m.name = i == 1 && impl.parsedSql.hasReturnParams() ? "@RETURN_VALUE" : "@P" + i;
        params.set(i, 2, m);
    }

    private DataValue out(int i) throws SQLException
    {
        ColumnMeta m = params.meta(i);
        if (m == null)
            throw new SQLException("Parameter " + i + " was not registered as an output parameter", "07009");
        last = (DataValue)m.value;
        return last;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        return last == null || last.isNull();
    }

    @Override
    public String getString(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? null : v.getString(-1, errors());
    }

    @Override
    public boolean getBoolean(int i) throws SQLException
    {
        DataValue v = out(i);
        return v != null && v.getBoolean(errors());
    }

    @Override
    public byte getByte(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? 0 : v.getByte(errors());
    }

    @Override
    public short getShort(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? 0 : v.getShort(errors());
    }

    @Override
    public int getInt(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? 0 : v.getInt(errors());
    }

    @Override
    public long getLong(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? 0 : v.getLong(errors());
    }

    @Override
    public float getFloat(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? 0 : v.getFloat(errors());
    }

    @Override
    public double getDouble(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? 0 : v.getDouble(errors());
    }

    @Override
    public BigDecimal getBigDecimal(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? null : v.getBigDecimal(errors());
    }

    @Override
    public byte[] getBytes(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? null : v.getBytes(-1, null, errors());
    }

    @Override
    public Date getDate(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? null : v.getDate(i, null, errors());
    }

    @Override
    public Time getTime(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? null : v.getTime(i, null, errors());
    }

    @Override
    public Timestamp getTimestamp(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null ? null : v.getTimestamp(i, null, errors());
    }

    @Override
    public Object getObject(int i) throws SQLException
    {
        DataValue v = out(i);
        return v == null || v.isNull() ? null : v.getObject();
    }
    public BigDecimal getBigDecimal(int a, int b) throws SQLException { throw unsupported(); }
    public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Ref getRef(int a) throws SQLException { throw unsupported(); }
    public Blob getBlob(int a) throws SQLException { throw unsupported(); }
    public Clob getClob(int a) throws SQLException { throw unsupported(); }
    public Array getArray(int a) throws SQLException { throw unsupported(); }
    public Date getDate(int a, Calendar b) throws SQLException { throw unsupported(); }
    public Time getTime(int a, Calendar b) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw unsupported(); }
    public void registerOutParameter(int a, int b, String c) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String a, int b) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String a, int b, int c) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String a, int b, String c) throws SQLException { throw unsupported(); }
    public URL getURL(int a) throws SQLException { throw unsupported(); }
    public void setURL(String a, URL b) throws SQLException { throw unsupported(); }
    public void setNull(String a, int b) throws SQLException { throw unsupported(); }
    public void setBoolean(String a, boolean b) throws SQLException { throw unsupported(); }
    public void setByte(String a, byte b) throws SQLException { throw unsupported(); }
    public void setShort(String a, short b) throws SQLException { throw unsupported(); }
    public void setInt(String a, int b) throws SQLException { throw unsupported(); }
    public void setLong(String a, long b) throws SQLException { throw unsupported(); }
    public void setFloat(String a, float b) throws SQLException { throw unsupported(); }
    public void setDouble(String a, double b) throws SQLException { throw unsupported(); }
    public void setBigDecimal(String a, BigDecimal b) throws SQLException { throw unsupported(); }
    public void setString(String a, String b) throws SQLException { throw unsupported(); }
    public void setBytes(String a, byte[] b) throws SQLException { throw unsupported(); }
    public void setDate(String a, Date b) throws SQLException { throw unsupported(); }
    public void setTime(String a, Time b) throws SQLException { throw unsupported(); }
    public void setTimestamp(String a, Timestamp b) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void setObject(String a, Object b, int c, int d) throws SQLException { throw unsupported(); }
    public void setObject(String a, Object b, int c) throws SQLException { throw unsupported(); }
    public void setObject(String a, Object b) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void setDate(String a, Date b, Calendar c) throws SQLException { throw unsupported(); }
    public void setTime(String a, Time b, Calendar c) throws SQLException { throw unsupported(); }
    public void setTimestamp(String a, Timestamp b, Calendar c) throws SQLException { throw unsupported(); }
    public void setNull(String a, int b, String c) throws SQLException { throw unsupported(); }
    public String getString(String a) throws SQLException { throw unsupported(); }
    public boolean getBoolean(String a) throws SQLException { throw unsupported(); }
    public byte getByte(String a) throws SQLException { throw unsupported(); }
    public short getShort(String a) throws SQLException { throw unsupported(); }
    public int getInt(String a) throws SQLException { throw unsupported(); }
    public long getLong(String a) throws SQLException { throw unsupported(); }
    public float getFloat(String a) throws SQLException { throw unsupported(); }
    public double getDouble(String a) throws SQLException { throw unsupported(); }
    public byte[] getBytes(String a) throws SQLException { throw unsupported(); }
    public Date getDate(String a) throws SQLException { throw unsupported(); }
    public Time getTime(String a) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String a) throws SQLException { throw unsupported(); }
    public Object getObject(String a) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(String a) throws SQLException { throw unsupported(); }
    public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Ref getRef(String a) throws SQLException { throw unsupported(); }
    public Blob getBlob(String a) throws SQLException { throw unsupported(); }
    public Clob getClob(String a) throws SQLException { throw unsupported(); }
    public Array getArray(String a) throws SQLException { throw unsupported(); }
    public Date getDate(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Time getTime(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw unsupported(); }
    public URL getURL(String a) throws SQLException { throw unsupported(); }
    public RowId getRowId(int a) throws SQLException { throw unsupported(); }
    public RowId getRowId(String a) throws SQLException { throw unsupported(); }
    public void setRowId(String a, RowId b) throws SQLException { throw unsupported(); }
    public void setNString(String a, String b) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setNClob(String a, NClob b) throws SQLException { throw unsupported(); }
    public void setClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setBlob(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setNClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public NClob getNClob(int a) throws SQLException { throw unsupported(); }
    public NClob getNClob(String a) throws SQLException { throw unsupported(); }
    public void setSQLXML(String a, SQLXML b) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int a) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(String a) throws SQLException { throw unsupported(); }
    public String getNString(int a) throws SQLException { throw unsupported(); }
    public String getNString(String a) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(int a) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(String a) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(int a) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(String a) throws SQLException { throw unsupported(); }
    public void setBlob(String a, Blob b) throws SQLException { throw unsupported(); }
    public void setClob(String a, Clob b) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void setClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public void setBlob(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void setNClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public <T>T getObject(int a, Class<T> b) throws SQLException { throw unsupported(); }
    public <T>T getObject(String a, Class<T> b) throws SQLException { throw unsupported(); }
}
