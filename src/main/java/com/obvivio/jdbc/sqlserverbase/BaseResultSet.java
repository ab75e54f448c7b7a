package com.obvivio.jdbc.sqlserverbase;

import static com.obvivio.jdbc.sqlserverbase.BaseStatement.unsupported;

import java.io.ByteArrayInputStream;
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * The java.sql.ResultSet users hold: it reads its rows from a ResultCursor. Scrolling and
 * updates go to the cursor's hooks when the cursor has them.
 */
public class BaseResultSet implements ResultSet
{
    private final BaseStatement statement;
    private final ResultCursor cursor;
    private final ResultRow row;
    private final ErrorFactory errors;
    private int rowNumber;
    private boolean after;
    private boolean wasNull;
    private boolean closed;
    private int fetchSize;
    /** The last column read of the row, where the cursor reads each column once, in order (kind 1). */
    private int lastColumn;

    public BaseResultSet(BaseStatement statement, ResultCursor cursor, ResultRow row)
    {
        this.statement = statement;
        this.cursor = cursor;
        this.row = row;
        this.errors = statement.errors();
    }

    private DataValue value(int i, int type) throws SQLException
    {
        if (isClosed())
            throw new SQLException("The result set is closed", "HY010");
        if (scrolls() ? getRow() == 0 : rowNumber == 0 || after)
            throw errors.createException(6042, "24000");
        row.checkedColumn(i);
        if (cursor instanceof CursorBase && ((CursorBase)cursor).getCursorKind() == 1)
        {
            if (i <= lastColumn)
                throw errors.createException(6102, new String[] {Integer.toString(i)}, "HY010");
            lastColumn = i;
        }
        DataValue v = cursor.getValue(i, type);
        wasNull = v == null || v.isNull();
        return v;
    }

    private CursorBase updatable() throws SQLException
    {
        if (getConcurrency() != CONCUR_UPDATABLE)
            throw new SQLException("The result set is read only", "HY000");
        if (!(cursor instanceof CursorBase))
            throw unsupported();
        return (CursorBase)cursor;
    }

    /** Caches the new value of column i for updateRow or insertRow. */
    private void cache(int i, DataValue v) throws SQLException
    {
        row.checkedColumn(i);
        updatable().cacheValue(i, v);
    }

    private boolean scrolls()
    {
        return cursor instanceof CursorBase && ((CursorBase)cursor).getResultSetType() != TYPE_FORWARD_ONLY;
    }

    private CursorBase scroll() throws SQLException
    {
        if (!scrolls())
            throw unsupported();
        return (CursorBase)cursor;
    }

    /** The scrolling cursor, its pending updates dropped because it moves or fetches its row again. */
    private CursorBase move() throws SQLException
    {
        CursorBase c = scroll();
        c.clearCache();
        return c;
    }

    @Override
    public boolean next() throws SQLException
    {
        if (isClosed())
            throw new SQLException("The result set is closed", "HY010");
        if (!closed && scrolls())
            return move().moveRelative(1);
        if (closed || after)
            return false;
        if (cursor instanceof CursorBase)
            ((CursorBase)cursor).clearCache();
        if (cursor.advance(1))
        {
            lastColumn = 0;
            rowNumber++;
            return true;
        }
        after = true;
        return false;
    }

    @Override
    public void close() throws SQLException
    {
        if (closed)
            return;
        closed = true;
        statement.impl.closeCursor(cursor);
    }

    @Override
    public boolean isClosed()
    {
        return closed || statement.isClosed();
    }

    @Override
    public boolean wasNull()
    {
        return wasNull;
    }

    @Override
    public int findColumn(String label) throws SQLException
    {
        for (int i = 1; i <= row.count(1); i++)
        {
            if (label.equalsIgnoreCase(row.column(i).name))
                return i;
        }
        throw new SQLException("Column not found: " + label, "S0022");
    }

    @Override
    public ResultSetMetaData getMetaData()
    {
        return new BaseResultSetMetaData(row);
    }

    @Override
    public Statement getStatement()
    {
        return statement;
    }

    @Override
    public int getType()
    {
        return cursor instanceof CursorBase ? ((CursorBase)cursor).getResultSetType() : TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency()
    {
        return statement.getResultSetConcurrency();
    }

    @Override
    public int getFetchDirection()
    {
        return FETCH_FORWARD;
    }

    @Override
    public int getFetchSize()
    {
        return fetchSize;
    }

    @Override
    public void setFetchSize(int rows)
    {
        fetchSize = rows;
    }

    @Override
    public SQLWarning getWarnings()
    {
        return null;
    }

    @Override
    public void clearWarnings()
    {
    }

    public String getString(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.VARCHAR);
        return wasNull ? null : v.getString(-1, errors);
    }

    public String getNString(int i) throws SQLException { return getString(i); }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.BIT);
        return !wasNull && v.getBoolean(errors);
    }

    public byte getByte(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.TINYINT);
        return wasNull ? 0 : v.getByte(errors);
    }

    public short getShort(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.SMALLINT);
        return wasNull ? 0 : v.getShort(errors);
    }

    public int getInt(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.INTEGER);
        return wasNull ? 0 : v.getInt(errors);
    }

    public long getLong(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.BIGINT);
        return wasNull ? 0 : v.getLong(errors);
    }

    public float getFloat(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.REAL);
        return wasNull ? 0 : v.getFloat(errors);
    }

    public double getDouble(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.DOUBLE);
        return wasNull ? 0 : v.getDouble(errors);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.DECIMAL);
        return wasNull ? null : v.getBigDecimal(errors);
    }

    public byte[] getBytes(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.VARBINARY);
        return wasNull ? null : v.getBytes(-1, null, errors);
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        DataValue v = value(columnIndex, Types.DATE);
        return wasNull ? null : v.getDate(columnIndex, cal, errors);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        DataValue v = value(columnIndex, Types.TIME);
        return wasNull ? null : v.getTime(columnIndex, cal, errors);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        DataValue v = value(columnIndex, Types.TIMESTAMP);
        return wasNull ? null : v.getTimestamp(columnIndex, cal, errors);
    }

    public Date getDate(int i) throws SQLException { return getDate(i, null); }
    public Time getTime(int i) throws SQLException { return getTime(i, null); }
    public Timestamp getTimestamp(int i) throws SQLException { return getTimestamp(i, null); }

    public Object getObject(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.JAVA_OBJECT);
        return wasNull ? null : v.getObject();
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.LONGVARBINARY);
        return wasNull ? null : v.getBinaryStream(columnIndex, statement.connection, errors);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.LONGVARCHAR);
        return wasNull ? null : v.getCharacterStream(columnIndex, statement.connection, errors);
    }

    public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }

    public String getString(String c) throws SQLException { return getString(findColumn(c)); }
    public String getNString(String c) throws SQLException { return getString(findColumn(c)); }
    public boolean getBoolean(String c) throws SQLException { return getBoolean(findColumn(c)); }
    public byte getByte(String c) throws SQLException { return getByte(findColumn(c)); }
    public short getShort(String c) throws SQLException { return getShort(findColumn(c)); }
    public int getInt(String c) throws SQLException { return getInt(findColumn(c)); }
    public long getLong(String c) throws SQLException { return getLong(findColumn(c)); }
    public float getFloat(String c) throws SQLException { return getFloat(findColumn(c)); }
    public double getDouble(String c) throws SQLException { return getDouble(findColumn(c)); }
    public BigDecimal getBigDecimal(String c) throws SQLException { return getBigDecimal(findColumn(c)); }
    public byte[] getBytes(String c) throws SQLException { return getBytes(findColumn(c)); }
    public Date getDate(String c) throws SQLException { return getDate(findColumn(c), null); }
    public Time getTime(String c) throws SQLException { return getTime(findColumn(c), null); }
    public Timestamp getTimestamp(String c) throws SQLException { return getTimestamp(findColumn(c), null); }
    public Date getDate(String c, Calendar cal) throws SQLException { return getDate(findColumn(c), cal); }
    public Time getTime(String c, Calendar cal) throws SQLException { return getTime(findColumn(c), cal); }
    public Timestamp getTimestamp(String c, Calendar cal) throws SQLException { return getTimestamp(findColumn(c), cal); }
    public Object getObject(String c) throws SQLException { return getObject(findColumn(c)); }
    public InputStream getBinaryStream(String c) throws SQLException { return getBinaryStream(findColumn(c)); }
    public Reader getCharacterStream(String c) throws SQLException { return getCharacterStream(findColumn(c)); }
    public Reader getNCharacterStream(String c) throws SQLException { return getCharacterStream(findColumn(c)); }

    public boolean isBeforeFirst() throws SQLException
    {
        if (scrolls())
            return scroll().isBeforeFirst();
        return rowNumber == 0 && !after;
    }

    public boolean isAfterLast() throws SQLException
    {
        if (scrolls())
            return scroll().isAfterLast();
        return after && rowNumber > 0;
    }

    public boolean isFirst() throws SQLException { return getRow() == 1; }
    public boolean isLast() throws SQLException { return scroll().isOnLastRow(); }

    public int getRow() throws SQLException
    {
        if (scrolls())
            return scroll().getRowIndex();
        return after ? 0 : rowNumber;
    }

    public boolean previous() throws SQLException { return move().movePrevious(); }
    public boolean first() throws SQLException { return move().moveFirst(); }
    public boolean last() throws SQLException { return move().moveLast(); }
    public void beforeFirst() throws SQLException { move().beforeFirst(); }
    public void afterLast() throws SQLException { move().afterLast(); }

    public boolean absolute(int row) throws SQLException
    {
        if (row == 0)
        {
            move().beforeFirst();
            return false;
        }
        return move().moveAbsolute(row);
    }

    public boolean relative(int n) throws SQLException { return move().moveRelative(n); }
    public void refreshRow() throws SQLException { move().refetchCurrent(); }

    public void updateRow() throws SQLException { updatable().updateRow(); }
    public void insertRow() throws SQLException { updatable().insertRow(); }
    public void deleteRow() throws SQLException { updatable().deleteRow(); }
    public void cancelRowUpdates() throws SQLException { updatable().clearCache(); }
    public void moveToInsertRow() throws SQLException { updatable().clearCache(); }
    public void moveToCurrentRow() throws SQLException { updatable().clearCache(); }

    public void updateNull(int columnIndex) throws SQLException
    {
        DataValue v = updatable().context.connection.createStringValue();
        v.setNull();
        cache(columnIndex, v);
    }

    public void updateString(int columnIndex, String x) throws SQLException
    {
        DataValue v = updatable().context.connection.createStringValue();
        v.setString(x);
        cache(columnIndex, v);
    }

    public void updateInt(int columnIndex, int x) throws SQLException
    {
        DataValue v = updatable().context.connection.createIntValue();
        v.setInt(x);
        cache(columnIndex, v);
    }

    public void updateShort(int columnIndex, short x) throws SQLException
    {
        DataValue v = updatable().context.connection.createShortValue();
        v.setShort(x);
        cache(columnIndex, v);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        DataValue v = updatable().context.connection.createBooleanValue();
        v.setBoolean(x);
        cache(columnIndex, v);
    }

    public void updateNull(String c) throws SQLException { updateNull(findColumn(c)); }
    public void updateString(String c, String x) throws SQLException { updateString(findColumn(c), x); }
    public void updateInt(String c, int x) throws SQLException { updateInt(findColumn(c), x); }
    public void updateShort(String c, short x) throws SQLException { updateShort(findColumn(c), x); }
    public void updateBoolean(String c, boolean x) throws SQLException { updateBoolean(findColumn(c), x); }

    @Override
    public <T> T unwrap(Class<T> c) throws SQLException
    {
        if (!c.isInstance(this))
            throw unsupported();
        return c.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> c)
    {
        return c.isInstance(this);
    }

    public BigDecimal getBigDecimal(int a, int b) throws SQLException { throw unsupported(); }

    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream getUnicodeStream(int a) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(String a, int b) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(String a) throws SQLException { return getAsciiStream(findColumn(a)); }
    public InputStream getUnicodeStream(String a) throws SQLException { throw unsupported(); }
    public String getCursorName() throws SQLException { throw unsupported(); }
    public void setFetchDirection(int a) throws SQLException { throw unsupported(); }
    public boolean rowUpdated() throws SQLException { throw unsupported(); }
    public boolean rowInserted() throws SQLException { throw unsupported(); }
    public boolean rowDeleted() throws SQLException { throw unsupported(); }
    public void updateByte(int a, byte b) throws SQLException { updateObject(a, b); }
    public void updateLong(int a, long b) throws SQLException { updateObject(a, b); }
    public void updateFloat(int a, float b) throws SQLException { updateObject(a, b); }
    public void updateDouble(int a, double b) throws SQLException { updateObject(a, b); }
    public void updateBigDecimal(int a, BigDecimal b) throws SQLException { updateObject(a, b); }
    public void updateBytes(int a, byte[] b) throws SQLException { updateObject(a, b); }
    public void updateDate(int a, Date b) throws SQLException { updateObject(a, b); }
    public void updateTime(int a, Time b) throws SQLException { updateObject(a, b); }
    public void updateTimestamp(int a, Timestamp b) throws SQLException { updateObject(a, b); }
    public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(int a, Object b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(int a, Object b) throws SQLException { cache(a, new ObjectValue().create(0, null, b)); }
    public void updateByte(String a, byte b) throws SQLException { updateObject(findColumn(a), b); }
    public void updateLong(String a, long b) throws SQLException { updateObject(findColumn(a), b); }
    public void updateFloat(String a, float b) throws SQLException { updateObject(findColumn(a), b); }
    public void updateDouble(String a, double b) throws SQLException { updateObject(findColumn(a), b); }
    public void updateBigDecimal(String a, BigDecimal b) throws SQLException { updateObject(findColumn(a), b); }
    public void updateBytes(String a, byte[] b) throws SQLException { updateObject(findColumn(a), b); }
    public void updateDate(String a, Date b) throws SQLException { updateObject(findColumn(a), b); }
    public void updateTime(String a, Time b) throws SQLException { updateObject(findColumn(a), b); }
    public void updateTimestamp(String a, Timestamp b) throws SQLException { updateObject(findColumn(a), b); }
    public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(String a, Object b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(String a, Object b) throws SQLException { updateObject(findColumn(a), b); }
    public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Ref getRef(int a) throws SQLException { throw unsupported(); }

    public Blob getBlob(int columnIndex) throws SQLException
    {
        byte[] b = getBytes(columnIndex);
        return b == null ? null : new SerialBlob(b);
    }

    public Clob getClob(int a) throws SQLException { return getNClob(a); }
    public Array getArray(int a) throws SQLException { throw unsupported(); }
    public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Ref getRef(String a) throws SQLException { throw unsupported(); }
    public Blob getBlob(String a) throws SQLException { return getBlob(findColumn(a)); }
    public Clob getClob(String a) throws SQLException { return getNClob(findColumn(a)); }
    public Array getArray(String a) throws SQLException { throw unsupported(); }
    public URL getURL(int a) throws SQLException { throw unsupported(); }
    public URL getURL(String a) throws SQLException { throw unsupported(); }
    public void updateRef(int a, Ref b) throws SQLException { throw unsupported(); }
    public void updateRef(String a, Ref b) throws SQLException { throw unsupported(); }
    public void updateBlob(int a, Blob b) throws SQLException { throw unsupported(); }
    public void updateBlob(String a, Blob b) throws SQLException { throw unsupported(); }
    public void updateClob(int a, Clob b) throws SQLException { throw unsupported(); }
    public void updateClob(String a, Clob b) throws SQLException { throw unsupported(); }
    public void updateArray(int a, Array b) throws SQLException { throw unsupported(); }
    public void updateArray(String a, Array b) throws SQLException { throw unsupported(); }
    public RowId getRowId(int a) throws SQLException { throw unsupported(); }
    public RowId getRowId(String a) throws SQLException { throw unsupported(); }
    public void updateRowId(int a, RowId b) throws SQLException { throw unsupported(); }
    public void updateRowId(String a, RowId b) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public void updateNString(int a, String b) throws SQLException { throw unsupported(); }
    public void updateNString(String a, String b) throws SQLException { throw unsupported(); }
    public void updateNClob(int a, NClob b) throws SQLException { throw unsupported(); }
    public void updateNClob(String a, NClob b) throws SQLException { throw unsupported(); }

    public NClob getNClob(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return s == null ? null : new TextClob(s.toCharArray());
    }

    public NClob getNClob(String a) throws SQLException { return getNClob(findColumn(a)); }

    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return s == null ? null : new XmlValue(s);
    }

    public SQLXML getSQLXML(String a) throws SQLException { return getSQLXML(findColumn(a)); }
    public void updateSQLXML(int a, SQLXML b) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String a, SQLXML b) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateBlob(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBlob(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateBlob(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBlob(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public <T>T getObject(int a, Class<T> b) throws SQLException { throw unsupported(); }
    public <T>T getObject(String a, Class<T> b) throws SQLException { throw unsupported(); }

    /** The Clob and NClob of a text column's value. */
    private static final class TextClob extends SerialClob implements NClob
    {
        TextClob(char[] text) throws SQLException
        {
            super(text);
        }
    }
}
