/*
 * Adapts the java.sql.Connection calls to the implementation connection held in impl. The
 * constructor links impl back to this object, gives it a warning sink and an error factory, fills
 * in property defaults and connects. Every statement factory builds an implementation statement
 * through newImplStatement and wraps it in a base statement class; SQL for prepareStatement and
 * prepareCall first passes through nativeSQL, whose escape translator comes from the resource made
 * at the end of the constructor. Auto-commit and isolation are updated here only after the
 * matching impl call has returned.
 */
package com.obvivio.jdbc.sqlserverbase;

import static com.obvivio.jdbc.sqlserverbase.BaseStatement.unsupported;

import com.obvivio.jdbc.base.BaseConnectionInternal;
import com.obvivio.jdbc.extensions.DDBulkLoad;
import com.obvivio.jdbc.sqlserver.SQLServerImplConnection;
import com.obvivio.sqlserverutil.CharConverter;

import java.nio.charset.spi.CharsetProvider;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverPropertyInfo;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection of this driver; it passes the calls to its implementation connection.
 */
public class BaseConnection implements Connection, BaseConnectionInternal
{
    /**
     * The implementation connection that the JDBC calls are forwarded to; once the constructor has
     * run, its connection field points back to this object.
     */
    public SqlServerConnectionBase impl;
    /**
     * Mirrors the server's auto-commit mode and starts true; only setAutoCommit changes it, after
     * impl has switched modes. While it is true, commit and rollback do nothing.
     */
    public boolean autoCommit = true;
    /** Set while a request is executing on the connection. */
    public boolean executing;
    public boolean bulkLoadRequested;
    public int connectionFlags;
    public int socketTimeout;
    /**
     * Set once by close and never cleared; newImplStatement checks it, so no statement is made on
     * a closed connection.
     */
    private boolean closed;
    /**
     * Kept only on this object: setReadOnly does not pass it to impl.
     */
    private boolean readOnly;
    /**
     * The last name given to setCurrentCatalog. setCatalog does not write it, so getCatalog
     * reports what was recorded there, not what was asked for.
     */
    private String catalog;
    /**
     * Starts as impl's default isolation and changes only when setTransactionIsolation succeeds.
     */
    private int isolation;
    /**
     * Counts every savepoint made on this connection, named or not, and is never reset; it
     * supplies each savepoint's id.
     */
    private int savepointCount;
    /**
     * Made by impl once connect has returned; nativeSQL asks it for a new escape translator on
     * each call.
     */
    private ImplResource resource;
    /** Makes the values that hold a stream or a value set from Java (createValue). */
    public final ObjectValue valueFactory = new ObjectValue();

    /**
     * Opens the connection: impl checks the properties given, the defaults it describes fill in
     * the others, and impl connects.
     */
    public BaseConnection(SqlServerConnectionBase impl, ConnectionProperties properties) throws SQLException
    {
        // The back-reference, the properties, the warning sink and the error factory must all be
        // in place before validateProperties, which receives this connection and the factory and
        // may throw through it.
        this.impl = impl;
        impl.connection = this;
        impl.properties = properties;
        impl.warnings = new ErrorSink();
        impl.exceptionFactory = new ErrorFactory();
        impl.validateProperties(properties, this, impl.exceptionFactory);
        PropertyCollector collector = new PropertyCollector();
        impl.describeProperties(collector);
        // A default is copied only when the caller left that property unset and the described
        // default is not null, so any property the caller set keeps its value.
        for (DriverPropertyInfo info : collector.properties)
        {
            if (properties.getProperty(info.name) == null && info.value != null)
            {
                properties.setProperty(info.name, info.value);
            }
        }
        // connect runs only after the defaults are filled in, so it sees the complete property
        // set. The default isolation and the resource are fetched only after connect has returned.
        impl.connect();
        isolation = impl.getDefaultTransactionIsolation();
        resource = impl.createImplResource();
    }

    public ErrorFactory getErrorFactory()
    {
        return impl.exceptionFactory;
    }

    /**
     * The sink where errors that are reported rather than thrown go: the connection's warnings.
     */
    public ErrorSink getErrorSink()
    {
        return impl.warnings;
    }

    public Properties getProperties()
    {
        return impl.properties;
    }

    /** The length of the buffer for multi-statement handling; 0 for no limit. */
    public int getMaxStatementBufferLength()
    {
        return 0;
    }

    /** XML columns are described as SQLXML, which this JDBC version has. */
    public boolean useLongVarcharForXml()
    {
        return false;
    }

    public boolean supportsUnicodeTypes()
    {
        return true;
    }

    /** 0: the date part of a {t} escape is today's date. */
    public int getTimeEscapeMode()
    {
        return 0;
    }

    /** The converter of the server's default collation, for columns that carry none. */
    public CharConverter getDefaultConverter()
    {
        // Requires impl to be a SQLServerImplConnection; the cast throws ClassCastException
        // otherwise.
        return ((SQLServerImplConnection) impl).getTdsConnection().charsetHandler;
    }

    /** Looked in first for a charset; null for the platform's charsets alone. */
    public CharsetProvider getCharsetProvider()
    {
        return null;
    }

    /** The context for integrated authentication; this driver has none. */
    public Object getNativeAuthContext()
    {
        return null;
    }

    /** Records the current database the server reported. */
    public void setCurrentCatalog(String name)
    {
        catalog = name;
    }

    public void executeAs(String login, Properties options) throws SQLException
    {
        impl.executeAs(login, options);
    }

    public void revert() throws SQLException
    {
        impl.revert();
    }

    @Override
    public DDBulkLoad createBulkLoad() throws SQLException
    {
        return impl.createBulkLoad();
    }

    /**
     * Shared by every createStatement, prepareStatement and prepareCall variant. It refuses with
     * error 6009 and SQLState 08003 once the connection is closed, and gives each statement its
     * own ErrorSink, so statement warnings stay apart from the connection's.
     */
    private StatementBase newImplStatement(int type, int concurrency) throws SQLException
    {
        if (closed)
        {
            throw impl.exceptionFactory.createException(6009, "08003");
        }
        StatementBase statement = (StatementBase) impl.createImplStatement(type, concurrency);
        statement.init(impl, new ErrorSink());
        // Only the result set type is recorded on the statement; the concurrency goes solely to
        // impl's factory.
        statement.resultSetType = type;
        return statement;
    }

    private ParsedStatement parse(String sql) throws SQLException
    {
        // The text is translated by nativeSQL before it is parsed, so translation warnings land on
        // the connection's sink.
        return new ParsedStatement(nativeSQL(sql));
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException
    {
        return new BaseStatement(this, newImplStatement(type, concurrency));
    }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
    {
        // The holdability argument is dropped, here and in the matching prepareStatement and
        // prepareCall overloads.
        return createStatement(type, concurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
    {
        return new BasePreparedStatement(this, newImplStatement(type, concurrency), parse(sql));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability)
        throws SQLException
    {
        return prepareStatement(sql, type, concurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        StatementBase statement = newImplStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // Only RETURN_GENERATED_KEYS turns the identity query on; NO_GENERATED_KEYS or any other
        // value leaves it off.
        statement.appendIdentityQuery = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS;
        return new BasePreparedStatement(this, statement, parse(sql));
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        StatementBase statement = newImplStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // The column names are stored on a forward-only, read-only statement before the SQL is
        // parsed.
        statement.outputColumns = columnNames;
        return new BasePreparedStatement(this, statement, parse(sql));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
    {
        return new BaseCallableStatement(this, newImplStatement(type, concurrency), parse(sql));
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability)
        throws SQLException
    {
        return prepareCall(sql, type, concurrency);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        return nativeSQL(sql, impl.warnings);
    }

    /** Translates the escapes of sql; the translator's warnings (7008) go to sink; an escape it cannot read is a syntax error. */
    String nativeSQL(String sql, ErrorSink sink) throws SQLException
    {
        // A new translator on each call means getWarnings returns only the warnings of this
        // translation.
        BaseEscapeTranslator translator = resource.createEscapeTranslator();
        try
        {
            sql = translator.translate(sql);
        }
        catch (RuntimeException e)
        {
            // A RuntimeException from the translator becomes an SQLException with SQLState 42000
            // that keeps the cause; in that case no warnings are passed on.
            throw new SQLException("An escape of the SQL text cannot be translated: " + e.getMessage(), "42000", e);
        }
        // Warning codes are added only once translation has succeeded, in the order the translator
        // lists them.
        for (int w : translator.getWarnings())
            sink.addWarning(w);
        return sql;
    }

    @Override
    public void setAutoCommit(boolean on) throws SQLException
    {
        // Nothing is sent when the mode is unchanged. Switching off starts a transaction through
        // beginTransaction, and switching on calls enableAutoCommit. If impl throws, autoCommit
        // keeps its old value.
        if (on != autoCommit)
        {
            if (on)
            {
                impl.enableAutoCommit();
            }
            else
            {
                impl.beginTransaction();
            }
            autoCommit = on;
        }
    }

    @Override
    public boolean getAutoCommit()
    {
        return autoCommit;
    }

    @Override
    public void commit() throws SQLException
    {
        // In auto-commit mode commit is a silent no-op, not an error.
        if (!autoCommit)
        {
            impl.commit();
        }
    }

    @Override
    public void rollback() throws SQLException
    {
        // Same rule as commit: ignored while auto-commit is on.
        if (!autoCommit)
        {
            impl.rollback();
        }
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        return setSavepoint(null);
    }

    @Override
    public Savepoint setSavepoint(final String name) throws SQLException
    {
        // In auto-commit mode a savepoint is refused with error 6062.
        if (autoCommit)
        {
            throw impl.exceptionFactory.createException(6062);
        }
        // The counter advances before impl.setSavepoint, so a failed call still uses up an id.
        // Example: a first unnamed savepoint gets id 1 and server name SP1; a savepoint named a
        // made after it gets id 2 and keeps the name a.
        final int id = ++savepointCount;
        final String serverName = name != null ? name : "SP" + id;
        impl.setSavepoint(serverName);
        return new Savepoint()
        {
            public int getSavepointId()
            {
                return id;
            }

            public String getSavepointName()
            {
                return serverName;
            }

            // rollback(Savepoint) sends toString() to the server, so toString must return the
            // server name.
            public String toString()
            {
                return serverName;
            }
        };
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException
    {
        // The savepoint's toString is taken as its server name, which holds for the savepoints
        // setSavepoint returns.
        impl.rollbackToSavepoint(savepoint.toString());
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint)
    {
        // The server keeps a savepoint until its transaction ends.
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        // Only the four standard JDBC levels and the value 16 pass. Any other value raises 6061
        // with the level as its argument, before impl is called.
        if (level != TRANSACTION_READ_UNCOMMITTED && level != TRANSACTION_READ_COMMITTED && level != TRANSACTION_REPEATABLE_READ
            && level != TRANSACTION_SERIALIZABLE && level != 16)
        {
            throw impl.exceptionFactory.createException(6061, new String[] {String.valueOf(level)});
        }
        impl.setTransactionIsolation(level);
        // Stored only after impl has accepted the level, so getTransactionIsolation reflects the
        // last successful change.
        isolation = level;
    }

    @Override
    public int getTransactionIsolation()
    {
        return isolation;
    }

    @Override
    public void setCatalog(String name) throws SQLException
    {
        impl.setCatalog(name);
    }

    @Override
    public String getCatalog()
    {
        return catalog;
    }

    @Override
    public void close() throws SQLException
    {
        // Closing twice is a no-op. The flag is set before impl.close, so the connection counts as
        // closed even if impl.close throws.
        if (!closed)
        {
            closed = true;
            impl.close();
        }
    }

    @Override
    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public boolean isValid(int timeout)
    {
        // Opens a throwaway statement and runs a trivial query, with timeout passed as the query
        // timeout in seconds. Any SQLException, including the one a closed connection raises,
        // gives false; try-with-resources closes the statement.
        try (Statement s = createStatement())
        {
            s.setQueryTimeout(timeout);
            return s.execute("select 1");
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    @Override
    public SQLWarning getWarnings()
    {
        return impl.warnings.getWarnings();
    }

    @Override
    public void clearWarnings()
    {
        impl.warnings.clearWarnings();
    }

    @Override
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly()
    {
        return readOnly;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return new BaseDatabaseMetaData(this);
    }

    @Override
    public int getHoldability()
    {
        // Constant: cursors are reported as held over commit, and setHoldability cannot change
        // that.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public String getClientInfo(String name) throws SQLException { throw unsupported(); }
    public Properties getClientInfo() throws SQLException { throw unsupported(); }
    public void setSchema(String schema) throws SQLException { throw unsupported(); }
    public String getSchema() throws SQLException { throw unsupported(); }
    public void abort(Executor executor) throws SQLException { throw unsupported(); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
    public int getNetworkTimeout() throws SQLException { throw unsupported(); }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException
    {
        // Only this object itself can be unwrapped; impl is never returned this way.
        if (type.isInstance(this))
        {
            return type.cast(this);
        }
        throw new SQLException("Not a wrapper for " + type.getName(), "HY000");
    }

    @Override
    public boolean isWrapperFor(Class<?> type)
    {
        return type.isInstance(this);
    }
}
