/*
 * Binds parameter values to the markers of a parsed statement and runs it once or as a batch.
 * Every setter that works goes through bind, which checks the index against the marker count,
 * wraps the value and its JDBC type in a ColumnMeta and stores it in params. The execute methods
 * call run, which checks that every marker is bound and hands params to impl as a single parameter
 * set. addBatch queues a copy of params instead, and executeBatch hands the queued sets to impl
 * and empties the queue. Setters this driver does not handle throw the unsupported exception.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * The java.sql.PreparedStatement users hold. Each setter binds a ColumnMeta (value and JDBC
 * type) to its marker; addBatch keeps a copy of the bound set.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement
{
    /**
     * Holds one slot per marker, numbered from 1. clearParameters replaces it with an empty set of
     * the same size.
     */
    protected ColumnSet params;
    /**
     * Each addBatch appends one parameter set. executeBatch and clearBatch both start a new empty
     * set.
     */
    private ColumnSet batch = new ColumnSet();
    /**
     * Saved at construction because executeBatch clears the key settings on impl; run passes these
     * saved values, so an execute after a batch still asks for generated keys.
     */
    private final boolean keys;
    private final String[] keyColumns;

    /**
     * @param impl initialized, with appendIdentityQuery or outputColumns set for generated keys
     * @param sql the statement's SQL, escapes translated
     */
    public BasePreparedStatement(BaseConnection connection, ImplStatement impl, ParsedStatement sql) throws SQLException
    {
        super(connection, impl);
        // The key settings are read from impl before setSql is called on it.
        keys = this.impl.appendIdentityQuery;
        keyColumns = this.impl.outputColumns;
        this.impl.setSql(sql);
        // The slot count is the marker count of the parsed SQL, so bind rejects index 0 and any
        // index past the last marker.
        params = new ColumnSet(sql.getParameterMarkerCount());
    }

    /**
     * SQLState 07009 marks a bad index. A BigDecimal also records its scale, for example 3 for
     * 12.340. The ColumnMeta is returned so callers can set more fields, as bindStream does with
     * length.
     */
    protected ColumnMeta bind(int i, int jdbcType, Object value) throws SQLException
    {
        if (i < 1 || i > params.count())
            throw new SQLException("Parameter index out of range: " + i, "07009");
        ColumnMeta m = new ColumnMeta();
        m.jdbcType = jdbcType;
        m.value = value;
        if (value instanceof BigDecimal)
            m.scale = ((BigDecimal)value).scale();
        params.set(i, 1, m);
        return m;
    }

    /** Binds a stream the RPC sends as a MAX type; length is in bytes, or in characters for text. */
    private void bindStream(int i, int jdbcType, Object stream, long length) throws SQLException
    {
        // The stream itself becomes the value; the length is stored as an int on the ColumnMeta
        // that bind returns.
        bind(i, jdbcType, stream).length = (int)length;
    }

    private static byte[] readAll(InputStream in) throws SQLException
    {
        try
        {
            // Reads the stream to its end; an IOException is rethrown wrapped in an SQLException.
            return in.readAllBytes();
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }

    private boolean run() throws SQLException
    {
        // A slot counts as set when it holds a param or a meta, so setNull, which binds a
        // ColumnMeta with a null value, satisfies it. SQLState 07002 reports an unset marker.
        for (int i = 1; i <= params.count(); i++)
            if (params.param(i) == null && params.meta(i) == null)
                throw new SQLException("No value specified for parameter " + i, "07002");
        // A single execute sends exactly one parameter set, wrapped the same way as a batch of
        // one.
        ColumnSet sets = new ColumnSet();
        sets.addColumn(params);
        impl.paramSets = sets;
        // Passes the key settings saved at construction, not the current fields of impl, which
        // executeBatch may have cleared.
        return run(null, keys, keyColumns);
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        return query(run());
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        return updateCount(run());
    }

    @Override
    public boolean execute() throws SQLException
    {
        return run();
    }

    @Override
    public void addBatch() throws SQLException
    {
        // The batch gets params.copy(), not params itself. params stays bound, so the next row
        // needs only the markers that change.
        batch.addColumn(params.copy());
    }

    @Override
    public void clearBatch() throws SQLException
    {
        batch = new ColumnSet();
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        checkOpen();
        // An empty batch returns an empty count array without touching impl.
        if (batch.size() == 0)
            return new int[0];
        impl.paramSets = batch;
        batch = new ColumnSet();
        // Batches never ask for generated keys, so the key settings on impl are cleared first.
        impl.appendIdentityQuery = false;
        impl.outputColumns = null;
        return impl.executeBatch();
    }

    @Override
    public void clearParameters()
    {
        // Keeps the slot count but leaves every marker unset, so run fails until each one is bound
        // again.
        params = new ColumnSet(params.count());
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        // Metadata is available only when impl already holds a result row; otherwise null is
        // returned.
        ResultRow row = impl.getResultRow();
        return row == null ? null : new BaseResultSetMetaData(row);
    }

    @Override
    public void setNull(int i, int sqlType) throws SQLException
    {
        bind(i, sqlType, null);
    }

    @Override
    public void setBoolean(int i, boolean x) throws SQLException
    {
        bind(i, Types.BIT, x);
    }

    @Override
    public void setByte(int i, byte x) throws SQLException
    {
        bind(i, Types.TINYINT, x);
    }

    @Override
    public void setShort(int i, short x) throws SQLException
    {
        bind(i, Types.SMALLINT, x);
    }

    @Override
    public void setInt(int i, int x) throws SQLException
    {
        bind(i, Types.INTEGER, x);
    }

    @Override
    public void setLong(int i, long x) throws SQLException
    {
        bind(i, Types.BIGINT, x);
    }

    @Override
    public void setFloat(int i, float x) throws SQLException
    {
        bind(i, Types.REAL, x);
    }

    @Override
    public void setDouble(int i, double x) throws SQLException
    {
        bind(i, Types.DOUBLE, x);
    }

    @Override
    public void setBigDecimal(int i, BigDecimal x) throws SQLException
    {
        bind(i, Types.DECIMAL, x);
    }

    @Override
    public void setString(int i, String x) throws SQLException
    {
        bind(i, Types.VARCHAR, x);
    }

    @Override
    public void setNString(int i, String x) throws SQLException
    {
        bind(i, Types.NVARCHAR, x);
    }

    @Override
    public void setBytes(int i, byte[] x) throws SQLException
    {
        bind(i, Types.VARBINARY, x);
    }

    @Override
    public void setDate(int i, Date x) throws SQLException
    {
        bind(i, Types.DATE, x);
    }

    @Override
    public void setTime(int i, Time x) throws SQLException
    {
        bind(i, Types.TIME, x);
    }

    @Override
    public void setTimestamp(int i, Timestamp x) throws SQLException
    {
        bind(i, Types.TIMESTAMP, x);
    }

    @Override
    public void setObject(int i, Object x, int targetSqlType) throws SQLException
    {
        bind(i, targetSqlType, x);
    }

    @Override
    public void setObject(int i, Object x) throws SQLException
    {
        // Picks the JDBC type from the runtime class of x. null binds as Types.NULL, and a class
        // not listed here is refused.
        int t = x == null ? Types.NULL : x instanceof String ? Types.VARCHAR : x instanceof Integer ? Types.INTEGER
            : x instanceof Long ? Types.BIGINT : x instanceof Short ? Types.SMALLINT : x instanceof Byte ? Types.TINYINT
            : x instanceof Boolean ? Types.BIT : x instanceof BigDecimal ? Types.DECIMAL : x instanceof Double ? Types.DOUBLE
            : x instanceof Float ? Types.REAL : x instanceof byte[] ? Types.VARBINARY : x instanceof Timestamp ? Types.TIMESTAMP
            : x instanceof Date ? Types.DATE : x instanceof Time ? Types.TIME : Types.OTHER;
        if (t == Types.OTHER)
            throw unsupported();
        bind(i, t, x);
    }
    /**
     * The int-length stream setters bind the stream as it is, under the same types as the
     * long-length forms.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { bindStream(parameterIndex, Types.LONGVARCHAR, x, length); }
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { bindStream(parameterIndex, Types.LONGVARBINARY, x, length); }
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { bindStream(parameterIndex, Types.LONGVARCHAR, reader, length); }
    public void setRef(int parameterIndex, Ref x) throws SQLException { throw unsupported(); }

    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        // A null Blob binds a null value with length 0; otherwise its binary stream and its length
        // are bound.
        bindStream(parameterIndex, Types.BLOB, x == null ? null : x.getBinaryStream(), x == null ? 0 : x.length());
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        // A null Clob binds a null value with length 0; otherwise its character stream and its
        // length in characters are bound.
        bindStream(parameterIndex, Types.CLOB, x == null ? null : x.getCharacterStream(), x == null ? 0 : x.length());
    }

    public void setArray(int parameterIndex, Array x) throws SQLException { throw unsupported(); }
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw unsupported(); }
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw unsupported(); }
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw unsupported(); }
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw unsupported(); }
    public void setURL(int parameterIndex, URL x) throws SQLException { throw unsupported(); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setNClob(int parameterIndex, NClob x) throws SQLException { throw unsupported(); }
    /**
     * Binds the reader as a CLOB, with the length the caller gives.
     */
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { bindStream(parameterIndex, Types.CLOB, reader, length); }
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException { bindStream(parameterIndex, Types.BLOB, x, length); }
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { throw unsupported(); }
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { bindStream(parameterIndex, Types.LONGVARCHAR, x, length); }
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { bindStream(parameterIndex, Types.LONGVARBINARY, x, length); }
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { bindStream(parameterIndex, Types.LONGVARCHAR, reader, length); }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        // Without a length, the whole stream is read at once and bound as a US-ASCII string.
        bind(parameterIndex, Types.LONGVARCHAR, x == null ? null : new String(readAll(x), StandardCharsets.US_ASCII));
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        // Without a length, the whole stream is read at once and bound as a byte array.
        bind(parameterIndex, Types.LONGVARBINARY, x == null ? null : readAll(x));
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        try
        {
            // The reader is read to its end into text; an IOException is rethrown wrapped in an
            // SQLException.
            bind(parameterIndex, Types.LONGVARCHAR, reader == null ? null : BaseData.readAll(reader));
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }

    public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
    /**
     * Delegates, so a Clob reader without a length is bound as LONGVARCHAR text.
     */
    public void setClob(int parameterIndex, Reader reader) throws SQLException { setCharacterStream(parameterIndex, reader); }
    /**
     * Delegates, so a Blob stream without a length is bound as LONGVARBINARY bytes.
     */
    public void setBlob(int parameterIndex, InputStream x) throws SQLException { setBinaryStream(parameterIndex, x); }
    public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
}
