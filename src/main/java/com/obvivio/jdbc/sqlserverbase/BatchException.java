/*
 * Turns a failed SQLException into a BatchUpdateException with the same message, SQLState, vendor
 * code and cause. It keeps its own counts so they can be replaced after the exception is made, and
 * getUpdateCounts answers from that field.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * A BatchUpdateException whose update counts can be set after it is made.
 */
public class BatchException extends BatchUpdateException
{
    /**
     * Held and returned as given, so the caller and the exception share one array.
     */
    private int[] counts;

    public BatchException(SQLException cause, int[] updateCounts)
    {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
        counts = updateCounts;
    }

    public void setUpdateCounts(int[] updateCounts)
    {
        counts = updateCounts;
    }

    @Override
    public int[] getUpdateCounts()
    {
        // Reflects the latest setUpdateCounts, not the array given to the superclass.
        return counts;
    }
}
