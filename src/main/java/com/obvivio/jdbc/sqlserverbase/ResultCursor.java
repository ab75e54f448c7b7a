package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The rows of one result as a statement hands them to its ResultSet.
 */
public abstract class ResultCursor
{
    public void attach(StatementBase statement)
    {
    }

    /** Moves rows rows on (1 = next row); false when no row is there. */
    public abstract boolean advance(int rows) throws SQLException;

    public abstract DataValue getValue(int column, int targetType) throws SQLException;

    public abstract void close() throws SQLException;
}
