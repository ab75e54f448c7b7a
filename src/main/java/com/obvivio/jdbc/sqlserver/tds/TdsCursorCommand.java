package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserverbase.DataValue;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The command of a SELECT that asks for a cursor. Its rows are read as they stream in, forward
 * only (a ResultSet type of 1003); moving any other way, and changing rows, are not supported.
 */
public class TdsCursorCommand extends TdsPreparedCommand
{
    private final int resultSetType;
    int fetchSize;

    public TdsCursorCommand(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer, boolean needsParse,
            int resultSetType, int concurrency, String translatedSql, boolean serverSideUpdatableCursors, int lockingMode,
            boolean hasReturnParams, boolean isSelectInto)
    {
        super(connection, reader, writer);
        this.resultSetType = resultSetType;
    }

    public void configure(int statementOptions, int fetchSize)
    {
        this.fetchSize = fetchSize;
    }

    /** Whether the rows are read from the reply as the statement asks for them: always. */
    public boolean isStreaming()
    {
        return true;
    }

    public void setRowCount(int cursorMode, int count)
    {
    }

    public int getRowCount() throws SQLException
    {
        return -1;
    }

    public int getMaxRowCount() throws SQLException
    {
        return 1003;
    }

    private SQLException unsupported()
    {
        return new SQLFeatureNotSupportedException("Result set type " + resultSetType + " moves forward only", "0A000");
    }

    /** Moves forward by one row; other moves are not supported. */
    public boolean moveRelative(int rows, ErrorSink errors, int direction) throws SQLException
    {
        if (rows != 1)
            throw unsupported();
        return readRow(errors);
    }

    public int getCurrentRow(ErrorSink errors) throws SQLException
    {
        throw unsupported();
    }

    public boolean movePrevious(ErrorSink errors, int direction) throws SQLException
    {
        throw unsupported();
    }

    public boolean moveFirst(ErrorSink errors, int direction) throws SQLException
    {
        throw unsupported();
    }

    public boolean moveLast(ErrorSink errors, int direction) throws SQLException
    {
        throw unsupported();
    }

    public boolean beforeFirst(ErrorSink errors, int direction) throws SQLException
    {
        throw unsupported();
    }

    public void afterLast(ErrorSink errors) throws SQLException
    {
        throw unsupported();
    }

    public void hasCurrentRow(ErrorSink errors) throws SQLException
    {
        throw unsupported();
    }

    public boolean moveAbsolute(int row, ErrorSink errors, int direction) throws SQLException
    {
        throw unsupported();
    }

    public int getRowPosition(ErrorSink errors) throws SQLException
    {
        throw unsupported();
    }

    public boolean hasCurrentRowCheck(ErrorSink errors) throws SQLException
    {
        throw unsupported();
    }

    public boolean isBeforeFirst(ErrorSink errors) throws SQLException
    {
        throw unsupported();
    }

    public boolean isAfterLast(ErrorSink errors) throws SQLException
    {
        throw unsupported();
    }

    public boolean isOnLastRow(ErrorSink errors) throws SQLException
    {
        throw unsupported();
    }

    /** Whether the cursor reports a status per row: no. */
    public boolean hasResultStatus()
    {
        return false;
    }

    public boolean hasNextResult() throws SQLException
    {
        return false;
    }

    public int getStatusColumn()
    {
        return columns.length;
    }

    public void modifyRow(int operation, DataValue[] values, ErrorSink errors, int direction) throws SQLException
    {
        throw unsupported();
    }
}
