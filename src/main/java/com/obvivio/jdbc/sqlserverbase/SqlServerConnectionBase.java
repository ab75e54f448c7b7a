package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.jdbc.extensions.DDBulkLoad;

import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The protocol side of a connection: BaseConnection passes the java.sql.Connection calls to it.
 */
public abstract class SqlServerConnectionBase
{
    protected char literalQuoteChar;
    protected boolean quoteIdentifiers;
    protected int defaultOption;
    protected boolean supportsTds9;
    protected boolean restrictedMode;

    public ConnectionProperties properties;
    public ErrorSink warnings;
    public ErrorFactory exceptionFactory;
    public BaseConnection connection;

    /** The ROWCOUNT last sent to the session, 0 for none. */
    public int rowLimit;
    public boolean prepareDisabled;
    public boolean traceEnabled;
    /** Whether the session is to be reset before the next request. */
    public boolean pendingReset;
    public int encryptionMode;

    protected abstract void describeProperties(PropertyCollector collector);

    public abstract void validateProperties(ConnectionProperties properties, BaseConnection connection,
        ErrorFactory errorFactory) throws SQLException;

    public abstract TypeMapper createTypeMapper() throws SQLException;

    public abstract DDBulkLoad createBulkLoad() throws SQLException;

    public abstract ImplResource createImplResource() throws SQLException;

    public abstract void connect() throws SQLException;

    public abstract void close() throws SQLException;

    protected abstract ImplStatement createImplStatement(int resultSetType, int resultSetConcurrency)
        throws SQLException;

    public abstract int getProtocolType();

    protected abstract void beginTransaction() throws SQLException;

    protected abstract void commit() throws SQLException;

    protected abstract void rollback() throws SQLException;

    protected abstract void rollbackToSavepoint(String name) throws SQLException;

    protected abstract void setSavepoint(String name) throws SQLException;

    protected abstract void enableAutoCommit() throws SQLException;

    protected abstract int getDefaultTransactionIsolation() throws SQLException;

    protected abstract void setTransactionIsolation(int level) throws SQLException;

    protected abstract String getServerName() throws SQLException;

    protected abstract void setCatalog(String catalog) throws SQLException;

    public abstract boolean supportsRecursiveRequests();

    public abstract boolean supportsRpcReturnStatus();

    public abstract boolean supportsOpenEscapes();

    public abstract boolean allowsJdbcVersionMixing();

    protected abstract boolean allowsIsolationChangeInTransaction();

    public abstract void clearCaches() throws SQLException;

    public abstract Socket getSocket();

    protected abstract boolean supportsUnionOrderBy();

    protected abstract String getUserName() throws SQLException;

    protected abstract void executeAs(String name, Properties options) throws SQLException;

    protected abstract void revert() throws SQLException;

    public abstract ImplConnectionHandler createConnectionHandler();

    public abstract boolean supportsResultSetReset();

    public abstract int getBulkLoadOptions();

    public abstract boolean supportsScrollableCursors();

    /** The rows a bulk copy sends in one batch (bulkLoadBatchSize); 0 sends them all in one. */
    protected int bulkLoadBatchSize;

    public int getBulkLoadBatchSize()
    {
        return bulkLoadBatchSize;
    }

    public void setEncryptionMode(int mode)
    {
        encryptionMode = mode;
    }

    /**
     * Clears pendingReset. Nothing in this driver sets it, so no reset is ever pending.
     */
    public void resetSession() throws SQLException
    {
        pendingReset = false;
    }

    /** An empty value for metadata cursors to fill with an int. */
    public DataValue createIntValue()
    {
        return connection.valueFactory.createValue();
    }

    public DataValue createShortValue()
    {
        return connection.valueFactory.createValue();
    }

    public DataValue createStringValue()
    {
        return connection.valueFactory.createValue();
    }

    public DataValue createBooleanValue()
    {
        return connection.valueFactory.createValue();
    }

    /**
     * The value for a type code the protocol layer does not know: none.
     */
    public BaseData createData(int type, ColumnInfo info)
    {
        return null;
    }

    public boolean requiresProtocolAccess(int type)
    {
        return false;
    }
}
