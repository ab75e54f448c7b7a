/*
 * Copies the rows of a ResultSet into the named table through a forward-only statement created on
 * the connection's impl for this one call. The copy receives the table name and batch size set
 * beforehand, metadata for all of the table's columns, the statement's execution context and the
 * connection's bulk-load options. load returns the source's count after execute and closes the
 * statement in finally, whether the copy succeeds or throws.
 */
package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.jdbc.extensions.DDBulkLoad;
import com.obvivio.jdbc.sqlserver.BulkCopy;
import com.obvivio.jdbc.sqlserver.SQLServerImplConnection;
import com.obvivio.jdbc.sqlserver.TdsStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bulk load into a table of one connection, through the protocol's bulk copy.
 */
public class BaseBulkLoad implements DDBulkLoad
{
    private final BaseConnection connection;
    private String tableName;
    private long batchSize;

    public BaseBulkLoad(BaseConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    @Override
    public void setBatchSize(long batchSize)
    {
        this.batchSize = batchSize;
    }

    @Override
    public long load(ResultSet rs) throws SQLException
    {
        SqlServerConnectionBase impl = connection.impl;
        TdsStatement statement = (TdsStatement)impl.createImplStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        statement.init(impl, new ErrorSink());
        try
        {
            BulkCopy copy = new BulkCopy(statement);
            copy.setTableName(tableName);
            // The cast requires impl to be a SQLServerImplConnection. Column metadata is fetched
            // again on every load, before any row is read.
            copy.setColumns(((SQLServerImplConnection)impl).getColumnMetaData(tableName, "*"));
            copy.setBatchSize(batchSize);
            copy.setContext(statement.executionContext);
            copy.setConnectionOptions(impl.getBulkLoadOptions());
            BulkSource source = BulkSource.create(rs);
            copy.setSource(source);
            copy.execute();
            return source.count;
        }
        finally
        {
            statement.close();
        }
    }
}
