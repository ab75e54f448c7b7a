/*
 * Provides forward-only navigation on top of advance(1) from ResultCursor. It tracks the current
 * row, a count of rows fetched and an afterEnd flag that, once set, stops any further advance.
 * Relative, absolute, first and last moves are built from repeated moveNext, so only forward moves
 * work; moving back, updating and caching throw the unsupported SQLException. attach takes the
 * warnings, error factory and connection from the statement, and reset puts the position back
 * before the first row.
 */
package com.obvivio.jdbc.sqlserverbase;

import static com.obvivio.jdbc.sqlserverbase.BaseStatement.unsupported;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A result cursor with navigation hooks. The base hooks move forward through advance; cursors
 * that scroll override them.
 */
public abstract class CursorBase extends ResultCursor
{
    /** What the cursor reads: the metadata query (sqlType), the connection and cursor mode. */
    public static class Context
    {
        public int sqlType;
        public SqlServerConnectionBase connection;
        public List<Object> holder;
        public int cursorMode;

        public int getCursorMode()
        {
            return cursorMode;
        }
    }

    public int cursorType;
    public ErrorSink warnings;
    public Context context = new Context();
    public ErrorFactory errorFactory;
    /** 1-based number of the current row, 0 before the first. */
    public int currentRow;
    public int fetchedRows;
    private boolean afterEnd;

    @Override
    public void attach(StatementBase statement)
    {
        warnings = statement.executionContext;
        errorFactory = statement.connection.exceptionFactory;
        context.connection = statement.connection;
    }

    public void reset()
    {
        // Clears only the counters; nothing here rewinds the rows that advance reads.
        currentRow = 0;
        fetchedRows = 0;
        afterEnd = false;
    }

    public void release() throws SQLException
    {
        reset();
    }

    public int getCursorKind()
    {
        return 0;
    }

    public void setRowCount(int count)
    {
    }

    public int getRowCount()
    {
        return -1;
    }

    /** The ResultSet type the cursor gives. */
    public int getResultSetType()
    {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public void completeCache() throws SQLException
    {
    }

    public boolean hasNextResult() throws SQLException
    {
        return false;
    }

    public void clearCache()
    {
    }

    public void cacheValue(int column, DataValue value) throws SQLException
    {
        throw unsupported();
    }

    public void updateRow() throws SQLException
    {
        throw unsupported();
    }

    public void deleteRow() throws SQLException
    {
        throw unsupported();
    }

    public void insertRow() throws SQLException
    {
        throw unsupported();
    }

    protected boolean moveNext() throws SQLException
    {
        // afterEnd is tested first, so once the end is reached advance is never called again.
        if (afterEnd || !advance(1))
        {
            afterEnd = true;
            return false;
        }
        currentRow++;
        fetchedRows++;
        return true;
    }

    protected boolean moveRelative(int rows) throws SQLException
    {
        if (rows < 0)
            throw unsupported();
        // A zero move succeeds only while on a row. Otherwise the loop steps forward once per row
        // and stops at the first failure: from row 2, moveRelative(3) calls moveNext up to three
        // times and gives false if the rows run out.
        boolean on = rows == 0 ? currentRow > 0 && !afterEnd : true;
        for (int i = 0; i < rows && on; i++)
            on = moveNext();
        return on;
    }

    protected boolean moveAbsolute(int row) throws SQLException
    {
        // Works only forward: at row 4, moveAbsolute(2) asks for -2 and throws, and
        // moveAbsolute(4) is a zero move that reports true.
        return moveRelative(row - currentRow);
    }

    protected boolean movePrevious() throws SQLException
    {
        throw unsupported();
    }

    protected boolean moveFirst() throws SQLException
    {
        // Only possible before any row has been read, where it is the same as one moveNext.
        if (currentRow == 0 && !afterEnd)
            return moveNext();
        throw unsupported();
    }

    protected boolean moveLast() throws SQLException
    {
        throw unsupported();
    }

    protected boolean beforeFirst() throws SQLException
    {
        // Already before the first row, so nothing moves.
        if (currentRow == 0 && !afterEnd)
            return false;
        throw unsupported();
    }

    protected void afterLast() throws SQLException
    {
        // Drains the remaining rows, each counted in fetchedRows, until afterEnd is set.
        while (moveNext())
        {
        }
    }

    /** Leaves the current row, so no row is current. */
    protected void leaveCurrentRow() throws SQLException
    {
        throw unsupported();
    }

    protected int getRowPosition() throws SQLException
    {
        // Past the end, 0 is reported, as JDBC's getRow does when no row is current.
        return afterEnd ? 0 : currentRow;
    }

    protected boolean hasCurrentRowCheck() throws SQLException
    {
        return fetchedRows > 0 && afterEnd;
    }

    protected boolean isBeforeFirst() throws SQLException
    {
        return currentRow == 0 && !afterEnd;
    }

    protected boolean isAfterLast() throws SQLException
    {
        // An empty result never reads as after last, because fetchedRows stays 0.
        return afterEnd && fetchedRows > 0;
    }

    protected boolean isOnLastRow() throws SQLException
    {
        throw unsupported();
    }

    protected void refetchCurrent() throws SQLException
    {
        throw unsupported();
    }

    protected int getRowIndex() throws SQLException
    {
        return getRowPosition();
    }
}
