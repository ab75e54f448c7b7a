package com.obvivio.jdbc.sqlserverbase;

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
