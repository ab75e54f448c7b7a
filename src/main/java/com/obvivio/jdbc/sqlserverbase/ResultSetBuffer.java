/*
 * Serves a scroll-insensitive result from rows drained out of a source cursor; setRow and
 * setCursor must come before setMode(-1). Each move goes through advance, which clamps position
 * between before-first and after-last.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds the rows of a result read from another cursor, so the statement can read on; it scrolls
 * over the rows it holds.
 */
public class ResultSetBuffer extends CursorBase
{
    private final ArrayList<DataValue[]> rows = new ArrayList<>();
    private ResultRow row;
    private ResultCursor cursor;
    /**
     * 0-based index into rows; -1 is before the first row and rows.size() after the last.
     */
    private int position = -1;

    public ResultSetBuffer(BaseConnection connection)
    {
    }

    public void setRow(ResultRow row)
    {
        this.row = row;
    }

    public void setCursor(ResultCursor cursor)
    {
        this.cursor = cursor;
    }

    /** Mode -1 reads and copies every row of the cursor now. */
    public void setMode(int mode) throws SQLException
    {
        if (mode != -1)
            return;
        // count(0) includes hidden columns, so they are copied too; with no row set, each copied
        // row is empty.
        int n = row == null ? 0 : row.count(0);
        while (cursor.advance(1))
        {
            DataValue[] values = new DataValue[n];
            for (int i = 0; i < n; i++)
                values[i] = cursor.getValue(i + 1, 0).copy();
            rows.add(values);
        }
        // The source is closed once drained, so every later read comes from the copies.
        cursor.close();
    }

    @Override
    public boolean advance(int n)
    {
        // E.g. with 3 rows at position 2, advance(5) stops at 3, after last, and returns false.
        position = Math.max(-1, Math.min(position + n, rows.size()));
        return position >= 0 && position < rows.size();
    }

    @Override
    public DataValue getValue(int column, int targetType)
    {
        // Valid only when the last move landed on a row; otherwise the list index throws.
        return rows.get(position)[column - 1];
    }

    @Override
    public void close()
    {
        position = rows.size();
    }

    @Override
    public int getResultSetType()
    {
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    protected boolean moveNext()
    {
        return advance(1);
    }

    @Override
    protected boolean movePrevious()
    {
        return advance(-1);
    }

    @Override
    protected boolean moveFirst()
    {
        return advance(-position);
    }

    @Override
    protected boolean moveLast()
    {
        return advance(rows.size() - 1 - position);
    }

    @Override
    protected boolean beforeFirst()
    {
        return advance(-1 - position);
    }

    @Override
    protected void afterLast()
    {
        advance(rows.size() - position);
    }

    @Override
    protected boolean moveRelative(int n)
    {
        return advance(n);
    }

    @Override
    protected boolean moveAbsolute(int n)
    {
        // Negative n counts from the end: with 3 rows, -1 targets index 2 and 1 targets index 0.
        return advance((n < 0 ? rows.size() + n : n - 1) - position);
    }

    @Override
    protected int getRowPosition()
    {
        return position >= 0 && position < rows.size() ? position + 1 : 0;
    }

    @Override
    protected boolean isBeforeFirst()
    {
        return position < 0 && !rows.isEmpty();
    }

    @Override
    protected boolean isAfterLast()
    {
        return position >= rows.size() && !rows.isEmpty();
    }

    @Override
    protected boolean isOnLastRow()
    {
        return position == rows.size() - 1;
    }

    @Override
    protected void refetchCurrent()
    {
    }
}
