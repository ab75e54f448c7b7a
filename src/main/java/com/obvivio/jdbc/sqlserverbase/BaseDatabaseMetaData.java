package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.jdbc.sqlserver.SQLServerImplConnection;
import com.obvivio.jdbc.sqlserver.tds.TdsConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.List;

/**
 * The java.sql.DatabaseMetaData of a connection: what the server and the implementation connection tell.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
    private final BaseConnection connection;

    public BaseDatabaseMetaData(BaseConnection connection)
    {
        this.connection = connection;
    }

    private TdsConnection tds()
    {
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
        String url = BaseDriver.URL_PREFIX + p.getProperty("serverName") + ":" + p.getProperty("portNumber");
        return p.getProperty("databaseName") == null ? url : url + ";databaseName=" + p.getProperty("databaseName");
    }

    public String getDatabaseProductName()
    {
        return "Microsoft SQL Server";
    }

    public String getDatabaseProductVersion()
    {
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
        return type == ResultSet.TYPE_FORWARD_ONLY || connection.impl.supportsScrollableCursors();
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        return connection.impl.getDefaultTransactionIsolation();
    }

    /**
     * Runs sql with args and gives its rows through the cursor that rewrites them by sqlType, under
     * the JDBC column names given.
     */
    private ResultSet query(int sqlType, List<Object> holder, String columns, String sql, Object... args)
        throws SQLException
    {
        BasePreparedStatement statement = (BasePreparedStatement) connection.prepareStatement(sql);
        statement.impl.metadata = new CursorBase.Context();
        statement.impl.metadata.sqlType = sqlType;
        statement.impl.metadata.holder = holder;
        for (int i = 0; i < args.length; i++)
        {
            statement.setString(i + 1, (String) args[i]);
        }
        statement.execute();
        String[] names = columns.split(",");
        ResultRow row = new ResultRow(names.length);
        for (int i = 0; i < names.length; i++)
        {
            row.column(i + 1).name = names[i];
        }
        return new BaseResultSet(statement, statement.impl.getResultCursor(), row);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
        throws SQLException
    {
        String typeList = null;
        for (int i = 0; types != null && i < types.length; i++)
        {
            typeList = (i == 0 ? "" : typeList + ",") + "'" + types[i].replace("'", "''") + "'";
        }
        return query(1, null, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
            + "SELF_REFERENCING_COL_NAME,REF_GENERATION", "exec sp_tables ?, ?, ?, ?", tableNamePattern, schemaPattern,
            catalog, typeList);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
        String columnNamePattern) throws SQLException
    {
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
        return query(23, null, "FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE,SPECIFIC_NAME",
            "exec sp_stored_procedures ?, ?, ?", functionNamePattern, schemaPattern, catalog);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
        String columnNamePattern) throws SQLException
    {
        return query(24, null, "FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,"
            + "TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,"
            + "SPECIFIC_NAME", "exec sp_sproc_columns ?, ?, ?, ?, 3", functionNamePattern, schemaPattern, catalog,
            columnNamePattern);
    }

    private static final String SPECIAL_COLUMNS =
        "SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN";

    /** sp_special_columns: scope C is the current row alone (bestRowTemporary), T the transaction. */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
        throws SQLException
    {
        return query(7, null, SPECIAL_COLUMNS, "exec sp_special_columns ?, ?, ?, 'R', ?, ?, 3", table, schema,
            catalog, scope == bestRowTemporary ? "C" : "T", nullable ? "O" : "U");
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        return query(18, null, SPECIAL_COLUMNS, "exec sp_special_columns ?, ?, ?, 'V', 'T', 'U', 3", table, schema,
            catalog);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
        throws SQLException
    {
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
        String columns = tds().getMajorVersion() < 9 ? "CATALOG_NAME, SCHEMA_NAME" : "SCHEMA_NAME, CATALOG_NAME";
        return query(15, Arrays.asList(null, schemaPattern, catalog), "TABLE_SCHEM,TABLE_CATALOG", "select " + columns
            + " from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME like ? order by SCHEMA_NAME",
            schemaPattern == null ? "%" : schemaPattern);
    }

    public <T> T unwrap(Class<T> type) throws SQLException
    {
        if (type.isInstance(this))
        {
            return type.cast(this);
        }
        throw new SQLException("Not a wrapper for " + type.getName(), "HY000");
    }

    public boolean isWrapperFor(Class<?> type)
    {
        return type.isInstance(this);
    }

    public boolean allProceduresAreCallable() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean allTablesAreSelectable() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean deletesAreDetected(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getAttributes(String a, String b, String c, String d) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getCatalogSeparator() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getCatalogTerm() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getCatalogs() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getClientInfoProperties() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getColumnPrivileges(String a, String b, String c, String d) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getCrossReference(String a, String b, String c, String d, String e, String f) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getExportedKeys(String a, String b, String c) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getExtraNameCharacters() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getIdentifierQuoteString() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getImportedKeys(String a, String b, String c) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getJDBCMajorVersion() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getJDBCMinorVersion() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxBinaryLiteralLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxCatalogNameLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxCharLiteralLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnNameLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInGroupBy() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInIndex() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInOrderBy() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInSelect() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInTable() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxConnections() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxCursorNameLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxIndexLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public long getMaxLogicalLobSize() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxProcedureNameLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxRowSize() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxSchemaNameLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxStatementLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxStatements() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxTableNameLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxTablesInSelect() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxUserNameLength() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getNumericFunctions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getPrimaryKeys(String a, String b, String c) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getProcedureTerm() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getPseudoColumns(String a, String b, String c, String d) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getResultSetHoldability() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getSQLKeywords() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getSQLStateType() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getSchemaTerm() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getSearchStringEscape() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getStringFunctions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getSuperTables(String a, String b, String c) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getSuperTypes(String a, String b, String c) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getSystemFunctions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getTablePrivileges(String a, String b, String c) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getTableTypes() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getTimeDateFunctions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getTypeInfo() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getUDTs(String a, String b, String c, int[] d) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean insertsAreDetected(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isCatalogAtStart() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isReadOnly() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean locatorsUpdateCopy() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean nullsAreSortedAtStart() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean nullsAreSortedHigh() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean nullsAreSortedLow() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean othersDeletesAreVisible(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean othersInsertsAreVisible(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean othersUpdatesAreVisible(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean ownDeletesAreVisible(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean ownInsertsAreVisible(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean ownUpdatesAreVisible(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsANSI92FullSQL() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsBatchUpdates() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsColumnAliasing() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsConvert() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsConvert(int a, int b) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsFullOuterJoins() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsGroupBy() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsGroupByUnrelated() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsLikeEscapeClause() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMultipleResultSets() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMultipleTransactions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsNamedParameters() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOrderByUnrelated() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOuterJoins() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsPositionedDelete() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsPositionedUpdate() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsRefCursors() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsResultSetConcurrency(int a, int b) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsResultSetHoldability(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSavepoints() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSelectForUpdate() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSharding() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsStatementPooling() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSubqueriesInExists() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSubqueriesInIns() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsTableCorrelationNames() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsTransactionIsolationLevel(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsTransactions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsUnion() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsUnionAll() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean updatesAreDetected(int a) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean usesLocalFilePerTable() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean usesLocalFiles() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
