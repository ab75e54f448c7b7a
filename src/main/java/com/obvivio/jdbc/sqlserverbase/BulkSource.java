package com.obvivio.jdbc.sqlserverbase;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Rows for a bulk copy: the parameter sets of a batch, or the rows of a ResultSet.
 */
public abstract class BulkSource
{
    /** The rows a ResultSet source has given. */
    public long count;

    /** Moves to the next row; false when there is none. */
    public abstract boolean next() throws SQLException;

    /** The value of 1-based column i of the current row, null for SQL NULL. */
    public abstract Object getObject(int i) throws SQLException;

    public static BulkSource create(ColumnSet paramSets, ErrorFactory errors)
    {
        return new BulkSource()
        {
            int row = -1;

            public boolean next()
            {
                return ++row < paramSets.size();
            }

            public Object getObject(int i)
            {
                ColumnMeta m = ((ColumnSet)paramSets.column(row)).param(i);
                return m == null ? null : m.value;
            }
        };
    }

    public static BulkSource create(ResultSet rs)
    {
        return new BulkSource()
        {
            public boolean next() throws SQLException
            {
                if (!rs.next())
                    return false;
                count++;
                return true;
            }

            public Object getObject(int i) throws SQLException
            {
                return rs.getObject(i);
            }
        };
    }
}
