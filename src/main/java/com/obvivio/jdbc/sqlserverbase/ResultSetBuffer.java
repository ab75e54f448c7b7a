package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds the rows of a result read from another cursor, so the statement can read on.
 */
public class ResultSetBuffer extends ResultCursor
{
    private final ArrayList<DataValue[]> rows = new ArrayList<>();
    private ResultRow row;
    private ResultCursor cursor;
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
        int n = row == null ? 0 : row.count(0);
        while (cursor.advance(1))
        {
            DataValue[] values = new DataValue[n];
            for (int i = 0; i < n; i++)
                values[i] = cursor.getValue(i + 1, 0).copy();
            rows.add(values);
        }
        cursor.close();
    }

    @Override
    public boolean advance(int n) throws SQLException
    {
        position = Math.min(position + n, rows.size());
        return position < rows.size();
    }

    @Override
    public DataValue getValue(int column, int targetType) throws SQLException
    {
        return rows.get(position)[column - 1];
    }

    @Override
    public void close()
    {
        position = rows.size();
    }
}
