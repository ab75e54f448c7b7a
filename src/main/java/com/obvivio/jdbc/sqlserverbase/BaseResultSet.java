/*
 * Adapts a ResultCursor to the JDBC ResultSet interface. Every typed getter goes through value(),
 * which checks that the set is open and positioned on a row, validates the column, enforces read
 * order for kind 1 cursors, and records wasNull for the getter to act on. A forward-only cursor is
 * tracked here with rowNumber and after. When the cursor is a CursorBase with a scrolling type,
 * moves and position queries are passed to that cursor instead. Column updates are cached in the
 * CursorBase until updateRow or insertRow. Any move or refetch drops them. Label-based methods
 * first resolve the label with findColumn.
 */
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
    /**
     * Supplies the error factory, the connection for streams, the concurrency mode and the close
     * operation; once the statement is closed, this set reports itself closed too.
     */
    private final BaseStatement statement;
    /**
     * Source of every row and value; it is also what the scrolling and update paths act on when it
     * is a CursorBase.
     */
    private final ResultCursor cursor;
    /**
     * Column descriptions, used to check indexes, resolve labels in findColumn and build metadata.
     */
    private final ResultRow row;
    /**
     * Taken from the statement once, at construction, and used to build the SQL exceptions that
     * value conversions and position checks throw.
     */
    private final ErrorFactory errors;
    /**
     * Counts the rows that next() has advanced over on a forward-only cursor. getRow and
     * isBeforeFirst read it only when the cursor does not scroll.
     */
    private int rowNumber;
    /**
     * Set once advance returns false on the forward-only path; after that, next() returns false
     * without asking the cursor again.
     */
    private boolean after;
    /**
     * Overwritten by every value() call, so wasNull() describes only the most recent getter.
     */
    private boolean wasNull;
    /**
     * Set only by close(); isClosed also checks the statement, so this flag alone does not decide
     * whether reads are allowed.
     */
    private boolean closed;
    /**
     * Stored for getFetchSize to return; in this class it is not passed to the cursor.
     */
    private int fetchSize;
    /** The last column read of the row, where the cursor reads each column once, in order (kind 1). */
    private int lastColumn;

    /**
     * Reads statement.errors() immediately, so the statement must be non-null when the set is
     * built.
     */
    public BaseResultSet(BaseStatement statement, ResultCursor cursor, ResultRow row)
    {
        this.statement = statement;
        this.cursor = cursor;
        this.row = row;
        this.errors = statement.errors();
    }

    /**
     * Shared first step of every getter: validates state, then fetches the value for column i,
     * converted by the cursor toward the requested java.sql.Types code.
     */
    private DataValue value(int i, int type) throws SQLException
    {
        if (isClosed())
            throw new SQLException("The result set is closed", "HY010");
        // The conditional operator binds last, so a scrolling cursor must have a nonzero row
        // index, and a forward-only one needs rowNumber above 0 with after still false. For
        // example, a getter called before the first next() sees rowNumber 0 and fails with state
        // 24000.
        if (scrolls() ? getRow() == 0 : rowNumber == 0 || after)
            throw errors.createException(6042, "24000");
        // The column index goes to row.checkedColumn before the cursor sees it.
        row.checkedColumn(i);
        // A kind 1 cursor takes columns only in increasing order, each once: after column 3 is
        // read, asking for column 3 or 2 throws error 6102 naming the index. next() resets
        // lastColumn to 0 when it advances on the forward-only path.
        if (cursor instanceof CursorBase && ((CursorBase)cursor).getCursorKind() == 1)
        {
            if (i <= lastColumn)
                throw errors.createException(6102, new String[] {Integer.toString(i)}, "HY010");
            lastColumn = i;
        }
        DataValue v = cursor.getValue(i, type);
        // A null return and a value whose isNull() is true count the same, so the getters test
        // wasNull rather than v.
        wasNull = v == null || v.isNull();
        return v;
    }

    /**
     * Gate for every update path. The concurrency check comes first, so a read-only set fails with
     * HY000 even when the cursor is not a CursorBase.
     */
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
        // The column index is checked before updatable(), so a bad index is reported ahead of a
        // read-only or unsupported error.
        row.checkedColumn(i);
        updatable().cacheValue(i, v);
    }

    /**
     * True only for a CursorBase whose type is not TYPE_FORWARD_ONLY; every other cursor is driven
     * by next() and the local counters.
     */
    private boolean scrolls()
    {
        return cursor instanceof CursorBase && ((CursorBase)cursor).getResultSetType() != TYPE_FORWARD_ONLY;
    }

    /**
     * Makes previous, first, last, absolute, relative, isLast and refreshRow throw the unsupported
     * error on forward-only sets.
     */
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
        // Checked first, so both a closed set and a closed statement reject next() with HY010.
        if (isClosed())
            throw new SQLException("The result set is closed", "HY010");
        // A scrolling cursor moves one row forward through move(), which drops pending updates;
        // rowNumber and after are not touched on this path.
        if (!closed && scrolls())
            return move().moveRelative(1);
        // Once the forward-only end has been reached, later calls return false without calling
        // advance.
        if (closed || after)
            return false;
        // Pending updates are dropped before the cursor leaves the row they were meant for.
        if (cursor instanceof CursorBase)
            ((CursorBase)cursor).clearCache();
        if (cursor.advance(1))
        {
            // A new row may be read from its first column again.
            lastColumn = 0;
            rowNumber++;
            return true;
        }
        // Leaves rowNumber as it was, so isAfterLast can tell an empty set (rowNumber 0) from one
        // that was read to its end.
        after = true;
        return false;
    }

    @Override
    public void close() throws SQLException
    {
        // Repeated close() calls do nothing.
        if (closed)
            return;
        // Set before closeCursor runs, so even if that call throws, the set stays closed and a
        // second close() will not call it again.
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
        // Linear and case-insensitive; when two columns share a name, the lower index wins. For
        // example, "ID" matches a column named id.
        for (int i = 1; i <= row.count(1); i++)
        {
            if (label.equalsIgnoreCase(row.column(i).name))
                return i;
        }
        // Label-based getters and updaters all come through here, so an unknown label fails with
        // S0022 before any position check.
        throw new SQLException("Column not found: " + label, "S0022");
    }

    @Override
    public ResultSetMetaData getMetaData()
    {
        // A new metadata wrapper over the same row descriptions is built on each call.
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
        // A cursor that is not a CursorBase is always reported as forward-only, which matches
        // scrolls() returning false for it.
        return cursor instanceof CursorBase ? ((CursorBase)cursor).getResultSetType() : TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency()
    {
        // Concurrency comes from the statement, and updatable() tests this same value.
        return statement.getResultSetConcurrency();
    }

    @Override
    public int getFetchDirection()
    {
        // Reported as forward even for scrolling cursors; setFetchDirection throws.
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
        // Always null; nothing is collected, so clearWarnings has nothing to clear.
        return null;
    }

    @Override
    public void clearWarnings()
    {
    }

    public String getString(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.VARCHAR);
        // SQL NULL becomes a Java null; otherwise the value converts itself, with -1 and the error
        // factory as arguments.
        return wasNull ? null : v.getString(-1, errors);
    }

    public String getNString(int i) throws SQLException { return getString(i); }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.BIT);
        // SQL NULL reads as false, because the value is consulted only when wasNull is false.
        return !wasNull && v.getBoolean(errors);
    }

    public byte getByte(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.TINYINT);
        // SQL NULL reads as 0, as it does for every primitive numeric getter below.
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
        // SQL NULL gives null rather than an empty array.
        return wasNull ? null : v.getBytes(-1, null, errors);
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        DataValue v = value(columnIndex, Types.DATE);
        // Both the column index and the calendar go to the value; the calendar-less forms pass a
        // null calendar.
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
        // The value is requested as JAVA_OBJECT and returned in whatever form the value itself
        // produces.
        return wasNull ? null : v.getObject();
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.LONGVARBINARY);
        // The stream gets the statement's connection along with the column index.
        return wasNull ? null : v.getBinaryStream(columnIndex, statement.connection, errors);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        DataValue v = value(columnIndex, Types.LONGVARCHAR);
        return wasNull ? null : v.getCharacterStream(columnIndex, statement.connection, errors);
    }

    public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }

    /**
     * Each label form resolves the index first and then delegates, so the position and null rules
     * are those of the index form. The N forms share the plain string and reader paths.
     */
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public String getNString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel), null); }
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel), null); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel), null); }
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }

    /**
     * On a forward-only set this is true until the first next(). A set with no rows then sets
     * after while rowNumber stays 0, so this returns false.
     */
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
        // rowNumber > 0 makes an empty set report false here as well; with three rows read and
        // after set, it reports true.
        return after && rowNumber > 0;
    }

    /**
     * Relies on getRow, so it works on both paths; a forward-only set past its end has row 0 and
     * reports false.
     */
    public boolean isFirst() throws SQLException { return getRow() == 1; }
    /**
     * Goes through scroll(), so it throws on a forward-only set.
     */
    public boolean isLast() throws SQLException { return scroll().isOnLastRow(); }

    public int getRow() throws SQLException
    {
        if (scrolls())
            return scroll().getRowIndex();
        // Past the end, a forward-only set reports row 0 even though rowNumber keeps its count.
        return after ? 0 : rowNumber;
    }

    /**
     * Every move below goes through move(), so updates cached on the current row are discarded
     * even when the move fails.
     */
    public boolean previous() throws SQLException { return move().movePrevious(); }
    public boolean first() throws SQLException { return move().moveFirst(); }
    public boolean last() throws SQLException { return move().moveLast(); }
    public void beforeFirst() throws SQLException { move().beforeFirst(); }
    public void afterLast() throws SQLException { move().afterLast(); }

    public boolean absolute(int row) throws SQLException
    {
        // Row 0 is handled here as a move before the first row, returning false, rather than being
        // passed to moveAbsolute.
        if (row == 0)
        {
            move().beforeFirst();
            return false;
        }
        return move().moveAbsolute(row);
    }

    public boolean relative(int n) throws SQLException { return move().moveRelative(n); }
    /**
     * The refetch happens after the cache is cleared, so the row is shown as the cursor reloads
     * it, without pending changes.
     */
    public void refreshRow() throws SQLException { move().refetchCurrent(); }

    /**
     * The values cached by the update methods are applied by the cursor's own updateRow, insertRow
     * or deleteRow.
     */
    public void updateRow() throws SQLException { updatable().updateRow(); }
    public void insertRow() throws SQLException { updatable().insertRow(); }
    public void deleteRow() throws SQLException { updatable().deleteRow(); }
    public void cancelRowUpdates() throws SQLException { updatable().clearCache(); }
    /**
     * Here these calls only discard cached values; no separate insert-row position is kept in this
     * class.
     */
    public void moveToInsertRow() throws SQLException { updatable().clearCache(); }
    public void moveToCurrentRow() throws SQLException { updatable().clearCache(); }

    public void updateNull(int columnIndex) throws SQLException
    {
        // Creates a string-kind value from the cursor's connection and marks it null. updatable()
        // runs here and again inside cache(), so a read-only set throws before any value is made.
        DataValue v = updatable().context.connection.createStringValue();
        v.setNull();
        cache(columnIndex, v);
    }

    public void updateString(int columnIndex, String x) throws SQLException
    {
        // Each typed updater builds a value of the matching kind from the connection, sets it, and
        // then caches it against the column.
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

    public void updateNull(String columnLabel) throws SQLException { updateNull(findColumn(columnLabel)); }
    public void updateString(String columnLabel, String x) throws SQLException { updateString(findColumn(columnLabel), x); }
    public void updateInt(String columnLabel, int x) throws SQLException { updateInt(findColumn(columnLabel), x); }
    public void updateShort(String columnLabel, short x) throws SQLException { updateShort(findColumn(columnLabel), x); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { updateBoolean(findColumn(columnLabel), x); }

    @Override
    public <T> T unwrap(Class<T> c) throws SQLException
    {
        // Only this object's own class and its supertypes and interfaces unwrap; any other class
        // gets the unsupported error.
        if (!c.isInstance(this))
            throw unsupported();
        return c.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> c)
    {
        return c.isInstance(this);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw unsupported(); }

    /**
     * The whole string is read at once and encoded as US-ASCII, so characters outside ASCII become
     * the charset's replacement byte, '?'.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported(); }
    public String getCursorName() throws SQLException { throw unsupported(); }
    public void setFetchDirection(int direction) throws SQLException { throw unsupported(); }
    public boolean rowUpdated() throws SQLException { throw unsupported(); }
    public boolean rowInserted() throws SQLException { throw unsupported(); }
    public boolean rowDeleted() throws SQLException { throw unsupported(); }
    /**
     * These updaters box the argument and go through updateObject, which wraps it in an
     * ObjectValue instead of a typed connection value.
     */
    public void updateByte(int columnIndex, byte x) throws SQLException { updateObject(columnIndex, x); }
    public void updateLong(int columnIndex, long x) throws SQLException { updateObject(columnIndex, x); }
    public void updateFloat(int columnIndex, float x) throws SQLException { updateObject(columnIndex, x); }
    public void updateDouble(int columnIndex, double x) throws SQLException { updateObject(columnIndex, x); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { updateObject(columnIndex, x); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { updateObject(columnIndex, x); }
    public void updateDate(int columnIndex, Date x) throws SQLException { updateObject(columnIndex, x); }
    public void updateTime(int columnIndex, Time x) throws SQLException { updateObject(columnIndex, x); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { updateObject(columnIndex, x); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException { throw unsupported(); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
    /**
     * Same cache path as the typed updaters, so the column check and the updatable check apply.
     */
    public void updateObject(int columnIndex, Object x) throws SQLException { cache(columnIndex, new ObjectValue().create(0, null, x)); }
    public void updateByte(String columnLabel, byte x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateLong(String columnLabel, long x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateFloat(String columnLabel, float x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateDouble(String columnLabel, double x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateDate(String columnLabel, Date x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateTime(String columnLabel, Time x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw unsupported(); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }

    public Blob getBlob(int columnIndex) throws SQLException
    {
        // The whole binary value is read into memory and wrapped in a SerialBlob; SQL NULL gives
        // null.
        byte[] b = getBytes(columnIndex);
        return b == null ? null : new SerialBlob(b);
    }

    /**
     * Clob reads use the NClob path, so both return the same TextClob type.
     */
    public Clob getClob(int columnIndex) throws SQLException { return getNClob(columnIndex); }
    public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public Ref getRef(String columnLabel) throws SQLException { throw unsupported(); }
    public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
    public Clob getClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
    public Array getArray(String columnLabel) throws SQLException { throw unsupported(); }
    public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
    public URL getURL(String columnLabel) throws SQLException { throw unsupported(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
    public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
    public RowId getRowId(String columnLabel) throws SQLException { throw unsupported(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public void updateNString(int columnIndex, String x) throws SQLException { throw unsupported(); }
    public void updateNString(String columnLabel, String x) throws SQLException { throw unsupported(); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw unsupported(); }
    public void updateNClob(String columnLabel, NClob x) throws SQLException { throw unsupported(); }

    public NClob getNClob(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        // Built from the string getter, so the kind 1 read-order rule and wasNull apply as for
        // getString.
        return s == null ? null : new TextClob(s.toCharArray());
    }

    public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }

    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        // The XML object wraps the column's string form; SQL NULL gives null.
        return s == null ? null : new XmlValue(s);
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
    public void updateClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
    public void updateClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
    public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    public <T>T getObject(int columnIndex, Class<T> type) throws SQLException { throw unsupported(); }
    public <T>T getObject(String columnLabel, Class<T> type) throws SQLException { throw unsupported(); }

    /** The Clob and NClob of a text column's value. */
    private static final class TextClob extends SerialClob implements NClob
    {
        /**
         * SerialClob's constructor declares SQLException, so this one does too; subclassing lets
         * one object satisfy both Clob and NClob.
         */
        TextClob(char[] text) throws SQLException
        {
            super(text);
        }
    }
}
