/*
 * Answers DatabaseMetaData calls in three ways: constants that describe the server's limits and
 * SQL support, values read from the TDS connection or the implementation connection, and result
 * sets built by query. query prepares a system-procedure call or a SELECT on the owning connection
 * and binds the JDBC arguments as strings, in the order the procedure takes them. It then tags the
 * statement with a cursor context whose sqlType picks the row rewrite, and relabels the columns
 * with the JDBC names. The answers here that depend on the version all switch at major version 9.
 */
package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.jdbc.sqlserver.SQLServerImplConnection;
import com.obvivio.jdbc.sqlserver.tds.TdsConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

/**
 * The java.sql.DatabaseMetaData of a connection: what the server and the implementation connection tell.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
    /**
     * Every answer is read from this connection when it is asked for; nothing is cached here.
     */
    private final BaseConnection connection;

    public BaseDatabaseMetaData(BaseConnection connection)
    {
        this.connection = connection;
    }

    private TdsConnection tds()
    {
        // Requires the implementation connection to be a SQLServerImplConnection; the cast fails
        // otherwise.
        return ((SQLServerImplConnection) connection.impl).getTdsConnection();
    }

    public Connection getConnection()
    {
        return connection;
    }

    public String getUserName() throws SQLException
    {
        return connection.impl.getUserName();
    }

    public String getURL()
    {
        ConnectionProperties p = connection.impl.properties;
        // Rebuilt from the connection properties: serverName db, portNumber 1433 and databaseName
        // sales give the driver prefix followed by db:1433;databaseName=sales. Without
        // databaseName the suffix is left off.
        String url = BaseDriver.URL_PREFIX + p.getProperty("serverName") + ":" + p.getProperty("portNumber");
        return p.getProperty("databaseName") == null ? url : url + ";databaseName=" + p.getProperty("databaseName");
    }

    public String getDatabaseProductName()
    {
        return "Microsoft SQL Server";
    }

    public String getDatabaseProductVersion()
    {
        // Major and minor versions joined by a dot, e.g. 15 and 0 give 15.0.
        return tds().getMajorVersion() + "." + tds().getMinorVersion();
    }

    public int getDatabaseMajorVersion()
    {
        return tds().getMajorVersion();
    }

    public int getDatabaseMinorVersion()
    {
        return tds().getMinorVersion();
    }

    public String getDriverName()
    {
        return BaseDriver.DRIVER_NAME;
    }

    public String getDriverVersion()
    {
        return BaseDriver.MAJOR_VERSION + "." + BaseDriver.MINOR_VERSION;
    }

    public int getDriverMajorVersion()
    {
        return BaseDriver.MAJOR_VERSION;
    }

    public int getDriverMinorVersion()
    {
        return BaseDriver.MINOR_VERSION;
    }

    public boolean supportsResultSetType(int type)
    {
        // Forward-only is always supported; scrollable types depend on impl.
        return type == ResultSet.TYPE_FORWARD_ONLY || connection.impl.supportsScrollableCursors();
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        return connection.impl.getDefaultTransactionIsolation();
    }

    /**
     * Runs sql with args and gives its rows through the cursor that rewrites them by sqlType (0 rewrites
     * nothing), under the JDBC column names given.
     */
    private ResultSet query(int sqlType, List<Object> holder, String columns, String sql, Object... args)
        throws SQLException
    {
        // Preparing through the connection means the text passes through nativeSQL and the closed
        // check like any user statement.
        BasePreparedStatement statement = (BasePreparedStatement) connection.prepareStatement(sql);
        // The context must be on the statement before execute; sqlType and holder are stored on it
        // for the cursor.
        statement.impl.metadata = new CursorBase.Context();
        statement.impl.metadata.sqlType = sqlType;
        statement.impl.metadata.holder = holder;
        for (int i = 0; i < args.length; i++)
        {
            // Arguments bind as strings to parameters 1 to n in order, so each must be a String or
            // null, as the cast requires.
            statement.setString(i + 1, (String) args[i]);
        }
        statement.execute();
        // columns is split on commas with no trimming, so the names must be listed without spaces.
        // Each name labels the matching 1-based column of the row.
        String[] names = columns.split(",");
        ResultRow row = new ResultRow(names.length);
        for (int i = 0; i < names.length; i++)
        {
            row.column(i + 1).name = names[i];
        }
        // The result set reads the statement's cursor and labels its columns from the row built
        // above.
        return new BaseResultSet(statement, statement.impl.getResultCursor(), row);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
        throws SQLException
    {
        String typeList = null;
        // Builds a quoted, comma-separated list with embedded quotes doubled: types TABLE and VIEW
        // give 'TABLE','VIEW'. A null or empty array leaves typeList null.
        for (int i = 0; types != null && i < types.length; i++)
        {
            typeList = (i == 0 ? "" : typeList + ",") + "'" + types[i].replace("'", "''") + "'";
        }
        // Arguments follow sp_tables's order of table name, schema, catalog and type list, the
        // reverse of the JDBC parameter order.
        return query(1, null, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
            + "SELF_REFERENCING_COL_NAME,REF_GENERATION", "exec sp_tables ?, ?, ?, ?", tableNamePattern, schemaPattern,
            catalog, typeList);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
        String columnNamePattern) throws SQLException
    {
        // A null table pattern is widened to % so every table matches; the other patterns pass as
        // given.
        return query(2, null, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,"
            + "BUFFER_LENGTH,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,"
            + "CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE,"
            + "IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", "exec sp_columns ?, ?, ?, ?, 3",
            tableNamePattern == null ? "%" : tableNamePattern, schemaPattern, catalog, columnNamePattern);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
        throws SQLException
    {
        return query(5, null, "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,"
            + "PROCEDURE_TYPE,SPECIFIC_NAME", "exec sp_stored_procedures ?, ?, ?", procedureNamePattern, schemaPattern,
            catalog);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
        String columnNamePattern) throws SQLException
    {
        return query(6, null, "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,"
            + "TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,"
            + "CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME", "exec sp_sproc_columns ?, ?, ?, ?, 3",
            procedureNamePattern, schemaPattern, catalog, columnNamePattern);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
        throws SQLException
    {
        // Functions are read from the same procedure as getProcedures, with sqlType 23 in place of
        // 5 for the cursor.
        return query(23, null, "FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE,SPECIFIC_NAME",
            "exec sp_stored_procedures ?, ?, ?", functionNamePattern, schemaPattern, catalog);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
        String columnNamePattern) throws SQLException
    {
        // Same procedure as getProcedureColumns, with a shorter column list and sqlType 24.
        return query(24, null, "FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,"
            + "TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,"
            + "SPECIFIC_NAME", "exec sp_sproc_columns ?, ?, ?, ?, 3", functionNamePattern, schemaPattern, catalog,
            columnNamePattern);
    }

    /**
     * Column labels shared by getBestRowIdentifier and getVersionColumns, both of which call
     * sp_special_columns.
     */
    private static final String SPECIAL_COLUMNS =
        "SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN";

    /** sp_special_columns: scope C is the current row alone (bestRowTemporary), T the transaction. */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
        throws SQLException
    {
        // The fixed 'R' here and 'V' in getVersionColumns separate the two calls. nullable true
        // passes O and false passes U.
        return query(7, null, SPECIAL_COLUMNS, "exec sp_special_columns ?, ?, ?, 'R', ?, ?, 3", table, schema,
            catalog, scope == bestRowTemporary ? "C" : "T", nullable ? "O" : "U");
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        // Scope and nullability are fixed in the SQL, so only table, schema and catalog bind.
        return query(18, null, SPECIAL_COLUMNS, "exec sp_special_columns ?, ?, ?, 'V', 'T', 'U', 3", table, schema,
            catalog);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
        throws SQLException
    {
        // The fixed '%' matches every index name; unique maps to Y or N, and approximate to Q or
        // E.
        return query(13, null, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,"
            + "ORDINAL_POSITION,COLUMN_NAME,ASC_OR_DESC,CARDINALITY,PAGES,FILTER_CONDITION",
            "exec sp_statistics ?, ?, ?, '%', ?, ?", table, schema, catalog, unique ? "Y" : "N", approximate ? "Q" : "E");
    }

    public ResultSet getSchemas() throws SQLException
    {
        return getSchemas(null, null);
    }

    /** Below version 9 the cursor swaps the two columns back. A catalog given names the catalog column. */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        // Example: on version 8 the query selects CATALOG_NAME first, while the JDBC labels stay
        // TABLE_SCHEM then TABLE_CATALOG.
        String columns = tds().getMajorVersion() < 9 ? "CATALOG_NAME, SCHEMA_NAME" : "SCHEMA_NAME, CATALOG_NAME";
        // The holder list hands the schema pattern and the catalog to the cursor, with null first;
        // a null schema pattern becomes % in the query.
        return query(15, Arrays.asList(null, schemaPattern, catalog), "TABLE_SCHEM,TABLE_CATALOG", "select " + columns
            + " from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME like ? order by SCHEMA_NAME",
            schemaPattern == null ? "%" : schemaPattern);
    }

    public <T> T unwrap(Class<T> type) throws SQLException
    {
        if (type.isInstance(this))
        {
            // Only this object itself unwraps.
            return type.cast(this);
        }
        throw new SQLException("Not a wrapper for " + type.getName(), "HY000");
    }

    public boolean isWrapperFor(Class<?> type)
    {
        return type.isInstance(this);
    }

    private static SQLException unsupported()
    {
        // Same exception as the statement classes raise for their unsupported features.
        return BaseStatement.unsupported();
    }

    /**
     * Column labels shared by every sp_fkeys query. getImportedKeys fills only the foreign-key
     * side and getExportedKeys only the primary-key side, leaving the other side null.
     */
    private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,"
        + "FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";
    private static final String PRIVILEGES = "GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE";

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { return query(0, null, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME", "exec sp_pkeys ?, ?, ?", table, schema, catalog); }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return getCrossReference(null, null, null, catalog, schema, table); }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return getCrossReference(catalog, schema, table, null, null, null); }
    /**
     * sp_fkeys takes the primary-key table, schema and catalog before the foreign-key ones, each
     * table name before its qualifiers.
     */
    public ResultSet getCrossReference(String pkCatalog, String pkSchema, String pkTable, String fkCatalog, String fkSchema, String fkTable) throws SQLException { return query(0, null, KEYS, "exec sp_fkeys ?, ?, ?, ?, ?, ?", pkTable, pkSchema, pkCatalog, fkTable, fkSchema, fkCatalog); }
    /**
     * Binds nothing; the two arguments are literals in the SQL.
     */
    public ResultSet getTypeInfo() throws SQLException { return query(0, null, "TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,CASE_SENSITIVE,SEARCHABLE,UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX", "exec sp_datatype_info 0, 3"); }
    public ResultSet getCatalogs() throws SQLException { return query(0, null, "TABLE_CAT", "exec sp_databases"); }
    /**
     * The first branch casts to varchar(12), the exact length of SYSTEM TABLE, so that text is
     * held whole.
     */
    public ResultSet getTableTypes() throws SQLException { return query(0, null, "TABLE_TYPE", "(select cast('SYSTEM TABLE' as varchar(12))) union all (select 'TABLE') union all (select 'VIEW')"); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return query(0, null, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME," + PRIVILEGES, "exec sp_table_privileges ?, ?, ?", tableNamePattern, schemaPattern, catalog); }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { return query(0, null, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME," + PRIVILEGES, "exec sp_column_privileges ?, ?, ?, ?", table, schema, catalog, columnNamePattern); }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupported(); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw unsupported(); }

    /**
     * A space is the JDBC answer for no identifier quoting; it is given when impl does not quote
     * identifiers.
     */
    public String getIdentifierQuoteString() { return connection.impl.quoteIdentifiers ? "\"" : " "; }
    /**
     * Servers from major version 9 on say schema, older ones owner.
     */
    public String getSchemaTerm() { return tds().getMajorVersion() >= 9 ? "schema" : "owner"; }
    public String getCatalogTerm() { return "database"; }
    public String getProcedureTerm() { return "stored procedure"; }
    public String getCatalogSeparator() { return "."; }
    public boolean isCatalogAtStart() { return true; }
    /**
     * A backslash escapes % and _ in the patterns passed to the catalog queries.
     */
    public String getSearchStringEscape() { return "\\"; }
    public String getExtraNameCharacters() { return "$#@"; }
    public String getSQLKeywords() { return "BACKUP,BREAK,BROWSE,BULK,CHECKPOINT,CLUSTERED,COMPUTE,CONTAINSTABLE,DATABASE,DBCC,DENY,DISK,DISTRIBUTED,DUMP,ERRLVL,EXIT,FILE,FILLFACTOR,FREETEXT,FREETEXTTABLE,HOLDLOCK,IDENTITY_INSERT,IDENTITYCOL,KILL,LINENO,LOAD,NOCHECK,NONCLUSTERED,OFF,OFFSETS,OPENDATASOURCE,OPENQUERY,OPENROWSET,OPENXML,PERCENT,PIVOT,PLAN,PRINT,PROC,RAISERROR,READTEXT,RECONFIGURE,REPLICATION,RESTORE,REVERT,ROWCOUNT,ROWGUIDCOL,RULE,SAVE,SETUSER,SHUTDOWN,STATISTICS,TEXTSIZE,TOP,TRAN,TRUNCATE,TSEQUAL,UNPIVOT,UPDATETEXT,USE,WAITFOR,WHILE,WRITETEXT"; }
    public String getNumericFunctions() { return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE"; }
    public String getStringFunctions() { return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE"; }
    public String getSystemFunctions() { return "DATABASE,IFNULL,USER"; }
    public String getTimeDateFunctions() { return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR"; }
    public int getJDBCMajorVersion() { return 4; }
    public int getJDBCMinorVersion() { return 2; }
    public int getSQLStateType() { return sqlStateSQL; }
    /**
     * Follows the connection's fixed holdability, and only that value is reported as supported.
     */
    public int getResultSetHoldability() { return connection.getHoldability(); }
    public boolean supportsResultSetHoldability(int holdability) { return holdability == connection.getHoldability(); }
    public boolean isReadOnly() { return false; }
    public boolean usesLocalFiles() { return false; }
    public boolean usesLocalFilePerTable() { return false; }
    public boolean allProceduresAreCallable() { return true; }
    public boolean allTablesAreSelectable() { return true; }
    public boolean locatorsUpdateCopy() { return true; }
    public boolean nullPlusNonNullIsNull() { return true; }
    public boolean nullsAreSortedAtEnd() { return false; }
    public boolean nullsAreSortedAtStart() { return false; }
    public boolean nullsAreSortedHigh() { return false; }
    public boolean nullsAreSortedLow() { return true; }
    public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    public boolean generatedKeyAlwaysReturned() { return true; }

    /**
     * Zero means the limit is unknown or there is none.
     */
    public int getMaxBinaryLiteralLength() { return 0; }
    public int getMaxCharLiteralLength() { return 0; }
    /**
     * Every kind of name below is limited to 128 characters.
     */
    public int getMaxCatalogNameLength() { return 128; }
    public int getMaxColumnNameLength() { return 128; }
    public int getMaxCursorNameLength() { return 128; }
    public int getMaxProcedureNameLength() { return 128; }
    public int getMaxSchemaNameLength() { return 128; }
    public int getMaxTableNameLength() { return 128; }
    public int getMaxUserNameLength() { return 128; }
    public int getMaxColumnsInGroupBy() { return 0; }
    public int getMaxColumnsInOrderBy() { return 0; }
    public int getMaxColumnsInIndex() { return 16; }
    public int getMaxColumnsInSelect() { return 4096; }
    public int getMaxColumnsInTable() { return 1024; }
    public int getMaxTablesInSelect() { return 256; }
    public int getMaxConnections() { return 32767; }
    public int getMaxIndexLength() { return 900; }
    public int getMaxRowSize() { return 8060; }
    public int getMaxStatementLength() { return 0; }
    public int getMaxStatements() { return 0; }
    /**
     * Reported as the largest int.
     */
    public long getMaxLogicalLobSize() { return Integer.MAX_VALUE; }

    public boolean storesLowerCaseIdentifiers() { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    public boolean storesUpperCaseIdentifiers() { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    /**
     * Identifiers are kept as written, while mixed-case names are not told apart, so both
     * supportsMixedCase answers are false.
     */
    public boolean storesMixedCaseIdentifiers() { return true; }
    public boolean storesMixedCaseQuotedIdentifiers() { return true; }
    public boolean supportsMixedCaseIdentifiers() { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() { return false; }

    public boolean supportsTransactions() { return true; }
    /**
     * The four standard levels always count; level 16 counts only from major version 9.
     */
    public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE || level == 16 && tds().getMajorVersion() >= 9; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() { return true; }
    public boolean supportsDataManipulationTransactionsOnly() { return false; }
    public boolean dataDefinitionCausesTransactionCommit() { return false; }
    public boolean dataDefinitionIgnoredInTransactions() { return false; }
    public boolean autoCommitFailureClosesAllResultSets() { return false; }
    public boolean supportsMultipleTransactions() { return true; }
    public boolean supportsSavepoints() { return true; }
    public boolean supportsOpenCursorsAcrossCommit() { return true; }
    public boolean supportsOpenCursorsAcrossRollback() { return false; }
    public boolean supportsOpenStatementsAcrossCommit() { return true; }
    public boolean supportsOpenStatementsAcrossRollback() { return true; }

    /**
     * Opens and closes a statement with the asked type and concurrency to learn what impl grants.
     * Read-only passes once the type is supported; any other concurrency passes only if the
     * statement reports it unchanged. Creating the statement can throw, for example on a closed
     * connection.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { try (Statement s = connection.createStatement(type, concurrency)) { return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY || s.getResultSetConcurrency() == concurrency); } }
    /**
     * Only scroll-sensitive result sets see updates and deletes, both their own and others';
     * inserts are never visible and no change is detected.
     */
    public boolean ownUpdatesAreVisible(int type) { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
    public boolean ownDeletesAreVisible(int type) { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
    public boolean ownInsertsAreVisible(int type) { return false; }
    public boolean othersUpdatesAreVisible(int type) { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
    public boolean othersDeletesAreVisible(int type) { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
    public boolean othersInsertsAreVisible(int type) { return false; }
    public boolean updatesAreDetected(int type) { return false; }
    public boolean deletesAreDetected(int type) { return false; }
    public boolean insertsAreDetected(int type) { return false; }
    public boolean supportsPositionedDelete() { return false; }
    public boolean supportsPositionedUpdate() { return false; }
    public boolean supportsSelectForUpdate() { return false; }
    public boolean supportsRefCursors() { return false; }

    public boolean supportsBatchUpdates() { return true; }
    public boolean supportsGetGeneratedKeys() { return true; }
    /**
     * Several result sets per execution are reported, but only one can be open at a time.
     */
    public boolean supportsMultipleResultSets() { return true; }
    public boolean supportsMultipleOpenResults() { return false; }
    public boolean supportsNamedParameters() { return false; }
    public boolean supportsStatementPooling() { return false; }
    public boolean supportsSharding() { return false; }
    public boolean supportsStoredProcedures() { return true; }
    public boolean supportsStoredFunctionsUsingCallSyntax() { return true; }
    public boolean supportsCatalogsInDataManipulation() { return true; }
    public boolean supportsCatalogsInIndexDefinitions() { return true; }
    public boolean supportsCatalogsInPrivilegeDefinitions() { return true; }
    public boolean supportsCatalogsInProcedureCalls() { return true; }
    public boolean supportsCatalogsInTableDefinitions() { return true; }
    public boolean supportsSchemasInDataManipulation() { return true; }
    public boolean supportsSchemasInIndexDefinitions() { return true; }
    public boolean supportsSchemasInPrivilegeDefinitions() { return true; }
    public boolean supportsSchemasInProcedureCalls() { return true; }
    public boolean supportsSchemasInTableDefinitions() { return true; }

    public boolean supportsANSI92EntryLevelSQL() { return true; }
    public boolean supportsANSI92IntermediateSQL() { return false; }
    public boolean supportsANSI92FullSQL() { return false; }
    public boolean supportsMinimumSQLGrammar() { return true; }
    public boolean supportsCoreSQLGrammar() { return true; }
    public boolean supportsExtendedSQLGrammar() { return false; }
    public boolean supportsIntegrityEnhancementFacility() { return true; }
    public boolean supportsAlterTableWithAddColumn() { return true; }
    public boolean supportsAlterTableWithDropColumn() { return true; }
    public boolean supportsColumnAliasing() { return true; }
    public boolean supportsConvert() { return true; }
    /**
     * Every pair of types is reported as convertible, whatever the arguments.
     */
    public boolean supportsConvert(int fromType, int toType) { return true; }
    public boolean supportsNonNullableColumns() { return true; }
    public boolean supportsTableCorrelationNames() { return true; }
    public boolean supportsDifferentTableCorrelationNames() { return false; }
    public boolean supportsExpressionsInOrderBy() { return true; }
    /**
     * Decided by impl, not fixed here.
     */
    public boolean supportsOrderByUnrelated() { return connection.impl.supportsUnionOrderBy(); }
    public boolean supportsGroupBy() { return true; }
    public boolean supportsGroupByUnrelated() { return true; }
    public boolean supportsGroupByBeyondSelect() { return true; }
    public boolean supportsLikeEscapeClause() { return true; }
    public boolean supportsOuterJoins() { return true; }
    public boolean supportsFullOuterJoins() { return true; }
    public boolean supportsLimitedOuterJoins() { return true; }
    public boolean supportsSubqueriesInComparisons() { return true; }
    public boolean supportsSubqueriesInExists() { return true; }
    public boolean supportsSubqueriesInIns() { return true; }
    public boolean supportsSubqueriesInQuantifieds() { return true; }
    public boolean supportsCorrelatedSubqueries() { return true; }
    public boolean supportsUnion() { return true; }
    public boolean supportsUnionAll() { return true; }
}
