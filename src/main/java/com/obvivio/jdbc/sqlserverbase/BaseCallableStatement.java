/*
 * Implements the JDBC callable-statement interface on top of the prepared-statement base, and
 * handles output parameters only by position. registerOutParameter stores a new ColumnMeta for an
 * index in params. Each positional getter then looks up that meta, takes its value as a DataValue,
 * remembers it for wasNull and converts it with errors() as the error source. A missing value
 * gives null from the object getters, false from getBoolean and 0 from the numeric getters. Every
 * method that addresses a parameter by name throws whatever unsupported() builds, and so do the
 * Calendar, type-map, typed and LOB-style getters.
 */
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
    /**
     * The value reached by the most recent positional getter, read by wasNull. It stays null until
     * a getter runs, and a getter whose index has no registered meta throws before changing it.
     */
    private DataValue last;

    public BaseCallableStatement(BaseConnection connection, ImplStatement impl, ParsedStatement sql) throws SQLException
    {
        super(connection, impl, sql);
    }

    /**
     * Delegates with scale 0, so a parameter registered this way carries no scale.
     */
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
        // Index 1 is named for the return value only when the parsed SQL has return parameters.
        // Every other index, and index 1 without return parameters, is named @P followed by the
        // index, so index 3 becomes @P3.
        m.name = i == 1 && impl.parsedSql.hasReturnParams() ? "@RETURN_VALUE" : "@P" + i;
        // out() later reads this same meta back through params.meta(i).
        params.set(i, 2, m);
    }

    /**
     * Resolves a parameter index to the value held in its registered meta and records it in last.
     * Throws with SQLState 07009 when params has no meta for i. The result is null when the meta
     * holds no value, which each getter turns into its own default.
     */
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
        // True when the last getter found no value at all and also when the value itself reports
        // SQL NULL. Before any getter runs, last is null, so this returns true.
        return last == null || last.isNull();
    }

    @Override
    public String getString(int i) throws SQLException
    {
        DataValue v = out(i);
        // A missing value returns null without calling the value. Otherwise -1 goes to the value's
        // conversion as its first argument, as it does in getBytes.
        return v == null ? null : v.getString(-1, errors());
    }

    @Override
    public boolean getBoolean(int i) throws SQLException
    {
        DataValue v = out(i);
        // The && short-circuits, so a missing value yields false and getBoolean is never called on
        // it.
        return v != null && v.getBoolean(errors());
    }

    @Override
    public byte getByte(int i) throws SQLException
    {
        DataValue v = out(i);
        // This getter and the numeric getters below return 0 for a missing value, and wasNull then
        // reports true.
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
        // Passes -1 and a null second argument to the value's own conversion.
        return v == null ? null : v.getBytes(-1, null, errors());
    }

    @Override
    public Date getDate(int i) throws SQLException
    {
        DataValue v = out(i);
        // The parameter index goes to the value as its first argument, with a null Calendar.
        // getTime and getTimestamp do the same, while the Calendar overloads throw.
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
        // Unlike the other getters, this one also checks isNull, so a SQL NULL value gives null
        // without calling the value's getObject.
        return v == null || v.isNull() ? null : v.getObject();
    }
    /**
     * The scale overload of getBigDecimal and the type-map overload of getObject throw;
     * getBigDecimal(int) and getObject(int) above are the working forms.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { throw unsupported(); }
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    /**
     * Ref, Blob, Clob and Array retrieval by index throws; only the scalar getters above and
     * getObject(int) read output values.
     */
    public Ref getRef(int parameterIndex) throws SQLException { throw unsupported(); }
    public Blob getBlob(int parameterIndex) throws SQLException { throw unsupported(); }
    public Clob getClob(int parameterIndex) throws SQLException { throw unsupported(); }
    public Array getArray(int parameterIndex) throws SQLException { throw unsupported(); }
    /**
     * The Calendar forms of the date and time getters throw. The plain forms above pass a null
     * Calendar instead.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException { throw unsupported(); }
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { throw unsupported(); }
    /**
     * Only registerOutParameter(int, int) and registerOutParameter(int, int, int) record a
     * parameter. The type-name form and every name-based form throw, because params is keyed by
     * index.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { throw unsupported(); }
    public URL getURL(int parameterIndex) throws SQLException { throw unsupported(); }
    /**
     * Every setter that names its parameter throws, from here through setNull(String, int,
     * String), as do the later name-based setters.
     */
    public void setURL(String parameterName, URL x) throws SQLException { throw unsupported(); }
    public void setNull(String parameterName, int sqlType) throws SQLException { throw unsupported(); }
    public void setBoolean(String parameterName, boolean x) throws SQLException { throw unsupported(); }
    public void setByte(String parameterName, byte x) throws SQLException { throw unsupported(); }
    public void setShort(String parameterName, short x) throws SQLException { throw unsupported(); }
    public void setInt(String parameterName, int x) throws SQLException { throw unsupported(); }
    public void setLong(String parameterName, long x) throws SQLException { throw unsupported(); }
    public void setFloat(String parameterName, float x) throws SQLException { throw unsupported(); }
    public void setDouble(String parameterName, double x) throws SQLException { throw unsupported(); }
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw unsupported(); }
    public void setString(String parameterName, String x) throws SQLException { throw unsupported(); }
    public void setBytes(String parameterName, byte[] x) throws SQLException { throw unsupported(); }
    public void setDate(String parameterName, Date x) throws SQLException { throw unsupported(); }
    public void setTime(String parameterName, Time x) throws SQLException { throw unsupported(); }
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw unsupported(); }
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw unsupported(); }
    public void setObject(String parameterName, Object x) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { throw unsupported(); }
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw unsupported(); }
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw unsupported(); }
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw unsupported(); }
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw unsupported(); }
    /**
     * Every getter that names its parameter throws, so output values can be read only by index
     * through out().
     */
    public String getString(String parameterName) throws SQLException { throw unsupported(); }
    public boolean getBoolean(String parameterName) throws SQLException { throw unsupported(); }
    public byte getByte(String parameterName) throws SQLException { throw unsupported(); }
    public short getShort(String parameterName) throws SQLException { throw unsupported(); }
    public int getInt(String parameterName) throws SQLException { throw unsupported(); }
    public long getLong(String parameterName) throws SQLException { throw unsupported(); }
    public float getFloat(String parameterName) throws SQLException { throw unsupported(); }
    public double getDouble(String parameterName) throws SQLException { throw unsupported(); }
    public byte[] getBytes(String parameterName) throws SQLException { throw unsupported(); }
    public Date getDate(String parameterName) throws SQLException { throw unsupported(); }
    public Time getTime(String parameterName) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String parameterName) throws SQLException { throw unsupported(); }
    public Object getObject(String parameterName) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(String parameterName) throws SQLException { throw unsupported(); }
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public Ref getRef(String parameterName) throws SQLException { throw unsupported(); }
    public Blob getBlob(String parameterName) throws SQLException { throw unsupported(); }
    public Clob getClob(String parameterName) throws SQLException { throw unsupported(); }
    public Array getArray(String parameterName) throws SQLException { throw unsupported(); }
    public Date getDate(String parameterName, Calendar cal) throws SQLException { throw unsupported(); }
    public Time getTime(String parameterName, Calendar cal) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { throw unsupported(); }
    public URL getURL(String parameterName) throws SQLException { throw unsupported(); }
    /**
     * RowId access throws both by index and by name, and so does setRowId by name.
     */
    public RowId getRowId(int parameterIndex) throws SQLException { throw unsupported(); }
    public RowId getRowId(String parameterName) throws SQLException { throw unsupported(); }
    public void setRowId(String parameterName, RowId x) throws SQLException { throw unsupported(); }
    public void setNString(String parameterName, String x) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setNClob(String parameterName, NClob x) throws SQLException { throw unsupported(); }
    public void setClob(String parameterName, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException { throw unsupported(); }
    /**
     * The NClob, SQLXML, NString and character-stream getters throw for both index and name,
     * including getNString(int) even though getString(int) works.
     */
    public NClob getNClob(int parameterIndex) throws SQLException { throw unsupported(); }
    public NClob getNClob(String parameterName) throws SQLException { throw unsupported(); }
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(String parameterName) throws SQLException { throw unsupported(); }
    public String getNString(int parameterIndex) throws SQLException { throw unsupported(); }
    public String getNString(String parameterName) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(String parameterName) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(int parameterIndex) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(String parameterName) throws SQLException { throw unsupported(); }
    /**
     * The Blob and Clob setters by name, and the stream setters with or without a length, throw
     * like the other name-based setters.
     */
    public void setBlob(String parameterName, Blob x) throws SQLException { throw unsupported(); }
    public void setClob(String parameterName, Clob x) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(String parameterName, Reader reader) throws SQLException { throw unsupported(); }
    public void setClob(String parameterName, Reader reader) throws SQLException { throw unsupported(); }
    public void setBlob(String parameterName, InputStream x) throws SQLException { throw unsupported(); }
    public void setNClob(String parameterName, Reader reader) throws SQLException { throw unsupported(); }
    /**
     * Both typed getObject forms throw; getObject(int) is the only object getter that returns a
     * value.
     */
    public <T>T getObject(int parameterIndex, Class<T> type) throws SQLException { throw unsupported(); }
    public <T>T getObject(String parameterName, Class<T> type) throws SQLException { throw unsupported(); }
}
