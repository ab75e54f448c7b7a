package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The column descriptions of one result, 1-based.
 */
public class ResultRow
{
    private final ResultColumn[] columns;

    public ResultRow(int count)
    {
        columns = new ResultColumn[count];
        for (int i = 0; i < count; i++)
            columns[i] = new ResultColumn();
    }

    public ResultColumn column(int i)
    {
        return columns[i - 1];
    }

    /** Visible column i, or the SQLException the getters give for a bad index (07009). */
    public ResultColumn checkedColumn(int i) throws SQLException
    {
        if (i < 1 || i > count(1))
            throw new SQLException("Column index out of range: " + i, "07009");
        return columns[i - 1];
    }

    /**
     * The number of columns; with visibleOnly 1, hidden columns (which come last) are left out.
     */
    public int count(int visibleOnly)
    {
        int n = columns.length;
        while (visibleOnly == 1 && n > 0 && columns[n - 1].hidden)
            n--;
        return n;
    }
}
