package com.obvivio.jdbc.sqlserverbase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a statement through the hooks its protocol class implements: set the SQL, execute, then
 * step through the results (executeNext: 1 end, 2 rows, 3 update count).
 */
public abstract class StatementBase extends ImplStatement
{
    private static final Timer timer = new Timer("statement timeouts", true);

    public ErrorSink executionContext;
    public SqlServerConnectionBase connection;
    public ParsedStatement parsedSql;
    public ColumnSet paramSets;
    public int maxRows;
    /** The ResultSet type the statement was created for. */
    public int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    public int textSize;
    public int fetchSize;
    public int queryTimeout;
    public boolean appendIdentityQuery;
    public String[] outputColumns;
    public int kind;
    /** longDataCacheSize; -1 reads long columns through the streaming cursor, in column order. */
    public int lobFetchSize;
    /** For a DatabaseMetaData query: what its cursor rewrites (CursorBase.Context.sqlType); else null. */
    public CursorBase.Context metadata;
    public String errorMessage;
    protected StatementBase statementHandle = this;
    private ResultCursor cursor;
    private ResultRow resultRow;
    private int updateCount = -1;
    private boolean done = true;

    public void init(SqlServerConnectionBase connection, ErrorSink context)
    {
        this.connection = connection;
        this.executionContext = context;
    }

    protected void resetForNewSql(ParsedStatement sql) throws SQLException
    {
        parsedSql = sql;
        reset();
    }

    /** Forgets the current result's description. */
    public void reset()
    {
        resultRow = null;
    }

    public void release() throws SQLException
    {
        cursor = null;
        resultRow = null;
        done = true;
    }

    /** The options a server cursor is opened with: the row limit. */
    protected int statementOptions()
    {
        return maxRows;
    }

    public void setSql(ParsedStatement sql) throws SQLException
    {
        closeResults();
        resetForNewSql(sql);
    }

    /** Runs the statement; true when the first result is a result set. */
    public boolean execute() throws SQLException
    {
        closeResults();
        if (parsedSql.getParameterMarkerCount() > 0)
        {
            // a plain Statement binds no values to its markers
            if (paramSets == null)
                throw new SQLException("No value specified for parameter 1", "07002");
            invalidateParse();
        }
        TimerTask task = startTimeout();
        try
        {
            executeStatement();
            done = false;
            return nextResult();
        }
        finally
        {
            if (task != null)
                task.cancel();
        }
    }

    /** Moves to the next result; true when it is a result set, else see getLastUpdateCount. */
    public boolean nextResult() throws SQLException
    {
        ResultCursor current = cursor;
        cursor = null;
        if (current != null)
            current.close();
        resultRow = null;
        updateCount = -1;
        if (done)
            return false;
        int state = executeNext();
        if (state == 2)
        {
            resultRow = mergeMetadata(null);
            cursor = resultSetType != ResultSet.TYPE_FORWARD_ONLY && getResultKind() != 2 ? scrollCursor() : newCursor();
            cursor.attach(this);
            return true;
        }
        if (state == 3)
        {
            updateCount = getUpdateCount();
            return false;
        }
        done = true;
        return false;
    }

    /** Client-side scrolling: the rows of a result that no server cursor serves, read now and held. */
    private ResultCursor scrollCursor() throws SQLException
    {
        ResultSetBuffer rows = new ResultSetBuffer(connection.connection);
        rows.setRow(resultRow);
        ResultCursor c = createCursor(1);
        c.attach(this);
        rows.setCursor(c);
        rows.setMode(-1);
        return rows;
    }

    public int getLastUpdateCount()
    {
        return updateCount;
    }

    /** Closes c: the current result's cursor, or one that getGeneratedKeys gave. */
    public void closeCursor(ResultCursor c) throws SQLException
    {
        if (c == cursor)
            cursor = null;
        c.close();
    }

    public ResultCursor getResultCursor()
    {
        return cursor;
    }

    public ResultRow getResultRow() throws SQLException
    {
        if (resultRow == null && cursor == null)
            resultRow = mergeMetadata(null);
        return resultRow;
    }

    /** Runs the bound parameter sets as one batch and returns their update counts. */
    public int[] executeBatch() throws SQLException
    {
        closeResults();
        invalidateParse();
        TimerTask task = startTimeout();
        try
        {
            executeBatchUpdate();
            return executeBatchCounts();
        }
        finally
        {
            if (task != null)
                task.cancel();
        }
    }

    /** The generated keys of the last execution, or null. */
    public ResultCursor getGeneratedKeys() throws SQLException
    {
        if (outputColumns == null && !appendIdentityQuery)
            return null;
        if (cursor != null)
            cursor.close();
        cursor = null;
        ResultRow row = fetchIdentity();
        if (row == null)
            return null;
        resultRow = row;
        ResultCursor keys = getCursor();
        keys.attach(this);
        return keys;
    }

    /** Reads the remaining results so the connection is free again. */
    public void closeResults() throws SQLException
    {
        while (!done || cursor != null)
            nextResult();
    }

    /** Cancels the running statement; its call ends with 6078 (HY008). */
    public void cancel() throws SQLException
    {
        acquire(0);
    }

    private TimerTask startTimeout()
    {
        if (queryTimeout <= 0)
            return null;
        // Past the timeout the statement is cancelled. With enableCancelTimeout, a cancel the
        // server has not answered one more timeout later closes the connection.
        TimerTask task = new TimerTask()
        {
            private boolean cancelSent;

            public void run()
            {
                try
                {
                    if (!cancelSent)
                    {
                        cancelSent = true;
                        StatementBase.this.cancel();
                        return;
                    }
                    cancel();
                    if ("true".equalsIgnoreCase(connection.properties.getProperty("enableCancelTimeout")))
                        connection.getSocket().close();
                }
                catch (Exception e)
                {
                }
            }
        };
        timer.schedule(task, queryTimeout * 1000L, queryTimeout * 1000L);
        return task;
    }

    public abstract void close() throws SQLException;

    public abstract boolean acquire(int mode) throws SQLException;

    public abstract int getColumnSize(String column);

    public abstract void invalidateParse() throws SQLException;

    public abstract void executeStatement() throws SQLException;

    public abstract void executeBatchUpdate() throws SQLException;

    public abstract int[] executeBatchCounts() throws SQLException;

    public abstract boolean hasGeneratedKeys() throws SQLException;

    public abstract ResultRow mergeMetadata(ResultRow row) throws SQLException;

    public abstract int executeNext() throws SQLException;

    public abstract ResultRow fetchIdentity() throws SQLException;

    public abstract ResultCursor getCursor() throws SQLException;

    public abstract ResultCursor createCursor(int type);

    public abstract int getResultKind();

    public abstract ResultCursor newCursor();

    public abstract int getUpdateCount() throws SQLException;

    public abstract boolean needsRetry(int resultSetType);

    public abstract boolean supportsUpdatableCursors();

    public abstract boolean supportsScrolling();

    public abstract void attention() throws SQLException;

    public abstract void attachConnection(SqlServerConnectionBase connection);

    public abstract BulkState getBulkState();

    public abstract boolean isTraceActive();
}
