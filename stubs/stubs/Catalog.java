/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): the catalog procedures
 * sp_tables, sp_columns, sp_stored_procedures, sp_sproc_columns, sp_special_columns, sp_statistics, sp_pkeys,
 * sp_fkeys, sp_datatype_info, sp_databases, sp_table_privileges and sp_column_privileges, answered from HSQLDB's
 * INFORMATION_SCHEMA with SQL Server's result columns. A database is an HSQLDB schema (the qualifier) and every
 * object's owner is dbo.
 */
package stubs;

import java.util.List;

final class Catalog
{
    /** The names of the procedures answered here. */
    static final String PROCEDURES_SERVED =
        "(?i)sp_(?:tables|columns|stored_procedures|sproc_columns|special_columns|statistics|pkeys|fkeys|datatype_info"
        + "|databases|table_privileges|column_privileges)";
    /** HSQLDB's type, SQL Server's type name, its ODBC type code and its fixed precision (0 for none). */
    private static final String TYPES = " LEFT JOIN (VALUES ('INTEGER', 'int', 4, 10), ('SMALLINT', 'smallint', 5, 5),"
        + " ('TINYINT', 'tinyint', -6, 3), ('BIGINT', 'bigint', -5, 19), ('CHARACTER VARYING', 'nvarchar', -9, 0),"
        + " ('CHARACTER', 'nchar', -8, 0), ('CLOB', 'nvarchar', -9, 0), ('BINARY VARYING', 'varbinary', -3, 0),"
        + " ('BINARY', 'binary', -2, 0), ('BLOB', 'varbinary', -3, 0), ('DOUBLE PRECISION', 'float', 6, 15),"
        + " ('REAL', 'real', 7, 7), ('DECIMAL', 'decimal', 3, 0), ('NUMERIC', 'numeric', 2, 0),"
        + " ('BOOLEAN', 'bit', -7, 1), ('TIMESTAMP', 'datetime2', 11, 27), ('DATE', 'date', 9, 10),"
        + " ('TIME', 'time', 10, 16), ('UUID', 'uniqueidentifier', -11, 36)) T(H, N, C, P) ON TRIM(T.H) = C.DATA_TYPE";
    /** The max types: SQL Server gives them precision 0. */
    private static final String MAX = "(C.DATA_TYPE IN ('CLOB', 'BLOB') OR C.CHARACTER_MAXIMUM_LENGTH > 8000)";
    /** DATA_TYPE, TYPE_NAME, PRECISION, LENGTH and SCALE of the column or parameter C. */
    private static final String TYPE = "CAST(COALESCE(T.C, 12) AS SMALLINT) DATA_TYPE, CAST(COALESCE(TRIM(T.N),"
        + " LOWER(C.DATA_TYPE)) AS VARCHAR(128)) TYPE_NAME, CAST(CASE WHEN " + MAX + " THEN 0 ELSE"
        + " COALESCE(NULLIF(T.P, 0), C.CHARACTER_MAXIMUM_LENGTH, C.NUMERIC_PRECISION) END AS INT) \"PRECISION\","
        + " CAST(CASE WHEN " + MAX + " THEN 0 ELSE COALESCE(C.CHARACTER_OCTET_LENGTH, NULLIF(T.P, 0),"
        + " C.NUMERIC_PRECISION) END AS INT) LENGTH, CAST(C.NUMERIC_SCALE AS SMALLINT) SCALE";
    /** RADIX and NULLABLE, then REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB and CHAR_OCTET_LENGTH. */
    private static final String MIDDLE = ", CAST(CASE WHEN C.NUMERIC_PRECISION IS NOT NULL THEN 10 END AS SMALLINT)"
        + " RADIX, CAST(CASE %s WHEN 'NO' THEN 0 ELSE 1 END AS SMALLINT) NULLABLE, CAST(NULL AS VARCHAR(254)) REMARKS,"
        + " CAST(%s AS VARCHAR(4000)) COLUMN_DEF, CAST(COALESCE(T.C, 12) AS SMALLINT) SQL_DATA_TYPE,"
        + " CAST(NULL AS SMALLINT) SQL_DATETIME_SUB, CAST(CASE WHEN NOT " + MAX + " THEN C.CHARACTER_OCTET_LENGTH END"
        + " AS INT) CHAR_OCTET_LENGTH, ";
    /** The object X in the database (P3, else the current one) and owner (P2) asked for. */
    private static final String WHERE = " WHERE UPPER(X.%s) = UPPER(COALESCE(A.P3, CURRENT_SCHEMA)) AND"
        + " (A.P2 IS NULL OR 'dbo' LIKE A.P2) AND UPPER(X.%s) LIKE UPPER(COALESCE(A.P1, '%%%%'))";
    private static final String TABLES = "SELECT X.TABLE_SCHEMA TABLE_QUALIFIER, 'dbo' TABLE_OWNER, X.TABLE_NAME,"
        + " X.TT TABLE_TYPE, CAST(NULL AS VARCHAR(254)) REMARKS FROM %s, (SELECT I.*, CAST(TRIM(CASE I.TABLE_TYPE"
        + " WHEN 'BASE TABLE' THEN 'TABLE' WHEN 'VIEW' THEN 'VIEW' ELSE 'SYSTEM TABLE' END) AS VARCHAR(32)) TT FROM"
        + " INFORMATION_SCHEMA.TABLES I) X" + String.format(WHERE, "TABLE_SCHEMA", "TABLE_NAME")
        + " AND (A.P4 IS NULL OR POSITION('''' || X.TT || '''' IN A.P4) > 0) ORDER BY 4, 1, 2, 3";
    private static final String COLUMNS = "SELECT X.TABLE_SCHEMA TABLE_QUALIFIER, 'dbo' TABLE_OWNER, X.TABLE_NAME,"
        + " C.COLUMN_NAME, " + TYPE.replace("AS VARCHAR(128)) TYPE_NAME", "|| CASE C.IS_IDENTITY WHEN 'YES' THEN"
        + " CAST(' identity' AS VARCHAR(9)) ELSE '' END AS VARCHAR(128)) TYPE_NAME")
        + String.format(MIDDLE, "C.IS_NULLABLE", "C.COLUMN_DEFAULT") + "CAST(C.ORDINAL_POSITION AS INT)"
        + " ORDINAL_POSITION, CAST(C.IS_NULLABLE AS VARCHAR(254)) IS_NULLABLE, CAST(0 AS TINYINT) SS_DATA_TYPE"
        + " FROM %s, INFORMATION_SCHEMA.TABLES X JOIN INFORMATION_SCHEMA.COLUMNS C ON C.TABLE_SCHEMA = X.TABLE_SCHEMA"
        + " AND C.TABLE_NAME = X.TABLE_NAME" + TYPES + String.format(WHERE, "TABLE_SCHEMA", "TABLE_NAME")
        + " AND UPPER(C.COLUMN_NAME) LIKE UPPER(COALESCE(A.P4, '%%')) ORDER BY 1, 2, 3, 17";
    /** A procedure is name;1, a function name;0. */
    private static final String NAME = "CAST(X.ROUTINE_NAME || CASE X.ROUTINE_TYPE WHEN 'PROCEDURE' THEN ';1' ELSE"
        + " ';0' END AS VARCHAR(134)) PROCEDURE_NAME";
    private static final String PROCEDURES = "SELECT X.ROUTINE_SCHEMA PROCEDURE_QUALIFIER, 'dbo' PROCEDURE_OWNER, "
        + NAME + ", -1 NUM_INPUT_PARAMS, -1 NUM_OUTPUT_PARAMS, -1 NUM_RESULT_SETS, CAST(NULL AS VARCHAR(254)) REMARKS,"
        + " CAST(CASE X.ROUTINE_TYPE WHEN 'PROCEDURE' THEN 1 ELSE 2 END AS SMALLINT) PROCEDURE_TYPE FROM %s,"
        + " INFORMATION_SCHEMA.ROUTINES X" + String.format(WHERE, "ROUTINE_SCHEMA", "ROUTINE_NAME")
        + " ORDER BY 1, 2, 3";
    /** The return value first, which the stand-in's procedures have as their last parameter, then the others. */
    private static final String SPROC_COLUMNS = "SELECT X.ROUTINE_SCHEMA PROCEDURE_QUALIFIER, 'dbo' PROCEDURE_OWNER, "
        + NAME + ", C.PARAMETER_NAME COLUMN_NAME, CAST(CASE WHEN C.PARAMETER_NAME = '@RETURN_VALUE' THEN 5 WHEN"
        + " C.PARAMETER_MODE = 'IN' THEN 1 ELSE 2 END AS SMALLINT) COLUMN_TYPE, " + TYPE
        + String.format(MIDDLE, "'YES'", "NULL") + "CAST(CASE WHEN C.PARAMETER_NAME = '@RETURN_VALUE' THEN 0 ELSE"
        + " C.ORDINAL_POSITION END AS INT) ORDINAL_POSITION, CAST('YES' AS VARCHAR(254)) IS_NULLABLE,"
        + " CAST(0 AS TINYINT) SS_DATA_TYPE FROM %s, INFORMATION_SCHEMA.ROUTINES X JOIN INFORMATION_SCHEMA.PARAMETERS C"
        + " ON C.SPECIFIC_SCHEMA = X.SPECIFIC_SCHEMA AND C.SPECIFIC_NAME = X.SPECIFIC_NAME" + TYPES
        + String.format(WHERE, "ROUTINE_SCHEMA", "ROUTINE_NAME")
        + " AND UPPER(C.PARAMETER_NAME) LIKE UPPER(COALESCE(A.P4, '%%')) ORDER BY 1, 2, 3, 18";
    /** The columns X of the constraints K. */
    private static final String KEYS = " INFORMATION_SCHEMA.TABLE_CONSTRAINTS K JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE"
        + " X ON X.CONSTRAINT_SCHEMA = K.CONSTRAINT_SCHEMA AND X.CONSTRAINT_NAME = K.CONSTRAINT_NAME";
    /** The primary key's columns for col_type R (P4); none for V, as HSQLDB has no rowversion. */
    private static final String SPECIAL_COLUMNS = "SELECT CAST(CASE A.P5 WHEN 'C' THEN 0 ELSE 1 END AS SMALLINT)"
        + " SCOPE, C.COLUMN_NAME, " + TYPE + ", CAST(1 AS SMALLINT) PSEUDO_COLUMN FROM %s," + KEYS + " JOIN"
        + " INFORMATION_SCHEMA.COLUMNS C ON C.TABLE_SCHEMA = X.TABLE_SCHEMA AND C.TABLE_NAME = X.TABLE_NAME"
        + " AND C.COLUMN_NAME = X.COLUMN_NAME" + TYPES + String.format(WHERE, "TABLE_SCHEMA", "TABLE_NAME")
        + " AND K.CONSTRAINT_TYPE = 'PRIMARY KEY' AND A.P4 = 'R' ORDER BY X.ORDINAL_POSITION";
    /** The table's statistics row (TYPE 0, the index columns null) first, then each index's columns. */
    private static final String STATISTICS = "SELECT X.TABLE_SCHEMA TABLE_QUALIFIER, 'dbo' TABLE_OWNER, X.TABLE_NAME,"
        + " X.NON_UNIQUE, X.INDEX_QUALIFIER, X.INDEX_NAME, X.TYPE, X.SEQ_IN_INDEX, X.COLUMN_NAME, X.COLLATION,"
        + " X.CARDINALITY, X.PAGES, X.FILTER_CONDITION FROM %s, (SELECT TABLE_SCHEMA, TABLE_NAME, CAST(NULL AS"
        + " SMALLINT) NON_UNIQUE, CAST(NULL AS VARCHAR(128)) INDEX_QUALIFIER, CAST(NULL AS VARCHAR(128)) INDEX_NAME,"
        + " CAST(0 AS SMALLINT) TYPE, CAST(NULL AS SMALLINT) SEQ_IN_INDEX, CAST(NULL AS VARCHAR(128)) COLUMN_NAME,"
        + " CAST(NULL AS VARCHAR(1)) COLLATION, CAST(NULL AS INT) CARDINALITY, CAST(NULL AS INT) PAGES,"
        + " CAST(NULL AS VARCHAR(128)) FILTER_CONDITION FROM INFORMATION_SCHEMA.TABLES UNION ALL SELECT TABLE_SCHEM,"
        + " TABLE_NAME, CAST(CASE WHEN NON_UNIQUE THEN 1 ELSE 0 END AS SMALLINT), TABLE_NAME, INDEX_NAME,"
        + " CAST(TYPE AS SMALLINT), CAST(ORDINAL_POSITION AS SMALLINT), COLUMN_NAME, CAST(ASC_OR_DESC AS VARCHAR(1)),"
        + " CAST(CARDINALITY AS INT), CAST(PAGES AS INT), CAST(FILTER_CONDITION AS VARCHAR(128))"
        + " FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO) X" + String.format(WHERE, "TABLE_SCHEMA", "TABLE_NAME")
        + " AND (A.P5 <> 'Y' OR X.NON_UNIQUE IS NULL OR X.NON_UNIQUE = 0) AND (X.INDEX_NAME IS NULL OR"
        + " UPPER(X.INDEX_NAME) LIKE UPPER(COALESCE(A.P4, '%%'))) ORDER BY X.NON_UNIQUE NULLS FIRST, X.TYPE,"
        + " X.INDEX_NAME, X.SEQ_IN_INDEX";

    private static final String PKEYS = "SELECT X.TABLE_SCHEMA TABLE_QUALIFIER, 'dbo' TABLE_OWNER, X.TABLE_NAME,"
        + " X.COLUMN_NAME, CAST(X.ORDINAL_POSITION AS SMALLINT) KEY_SEQ, X.CONSTRAINT_NAME PK_NAME FROM %s," + KEYS
        + String.format(WHERE, "TABLE_SCHEMA", "TABLE_NAME") + " AND K.CONSTRAINT_TYPE = 'PRIMARY KEY' ORDER BY 1, 2, 3, 5";
    /** SQL Server's rule codes: 0 cascade, 1 no action, 2 set null, 3 set default. */
    private static final String RULE = "CAST(CASE R.%1$s WHEN 'CASCADE' THEN 0 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT'"
        + " THEN 3 ELSE 1 END AS SMALLINT) %1$s, ";
    /** The primary key side by P1 to P3, the foreign key side by P4 to P6. */
    private static final String FKEYS = "SELECT X.* FROM %s, (SELECT P.TABLE_SCHEMA PKTABLE_QUALIFIER, 'dbo'"
        + " PKTABLE_OWNER, P.TABLE_NAME PKTABLE_NAME, P.COLUMN_NAME PKCOLUMN_NAME, F.TABLE_SCHEMA FKTABLE_QUALIFIER,"
        + " 'dbo' FKTABLE_OWNER, F.TABLE_NAME FKTABLE_NAME, F.COLUMN_NAME FKCOLUMN_NAME, CAST(F.ORDINAL_POSITION AS"
        + " SMALLINT) KEY_SEQ, " + String.format(RULE, "UPDATE_RULE") + String.format(RULE, "DELETE_RULE")
        + "R.CONSTRAINT_NAME FK_NAME, R.UNIQUE_CONSTRAINT_NAME PK_NAME, CAST(7 AS SMALLINT) DEFERRABILITY FROM"
        + " INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE F ON"
        + " F.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND F.CONSTRAINT_NAME = R.CONSTRAINT_NAME JOIN"
        + " INFORMATION_SCHEMA.KEY_COLUMN_USAGE P ON P.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND"
        + " P.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME AND P.ORDINAL_POSITION = F.POSITION_IN_UNIQUE_CONSTRAINT) X"
        + String.format(WHERE, "PKTABLE_QUALIFIER", "PKTABLE_NAME") + String.format(WHERE, "FKTABLE_QUALIFIER",
        "FKTABLE_NAME").replace(" WHERE ", " AND ").replace("A.P1", "A.P4").replace("A.P2", "A.P5").replace("A.P3",
        "A.P6") + " ORDER BY 1, 2, 3, 5, 6, 7, 9";
    /** The exact numbers and all numbers among the type codes T.C. */
    private static final String EXACT = "T.C IN (-6, -5, 2, 3, 4, 5)", NUMBER = "T.C IN (-6, -5, 2, 3, 4, 5, 6, 7)";
    /** The types of TYPES, for the type code P1 (0 all), dates coded as ODBC version P2 codes them. */
    private static final String DATATYPE_INFO = "SELECT CAST(T.N AS VARCHAR(128)) TYPE_NAME, CAST(CASE WHEN A.P2 = '3'"
        + " AND T.C IN (9, 10, 11) THEN T.C + 82 ELSE T.C END AS SMALLINT) DATA_TYPE, CAST(COALESCE(NULLIF(T.P, 0),"
        + " CASE WHEN T.C IN (2, 3) THEN 38 WHEN T.C IN (-9, -8) THEN 4000 ELSE 8000 END) AS INT) \"PRECISION\","
        + " CAST(TRIM(CASE WHEN T.C IN (-9, -8) THEN 'N''' WHEN T.C IN (-3, -2) THEN '0x' WHEN T.C IN (9, 10, 11, -11)"
        + " THEN '''' END) AS VARCHAR(32)) LITERAL_PREFIX, CAST(CASE WHEN T.C IN (-9, -8, 9, 10, 11, -11) THEN '''' END"
        + " AS VARCHAR(32)) LITERAL_SUFFIX, CAST(TRIM(CASE WHEN T.C IN (2, 3) THEN 'precision,scale' WHEN T.P = 0 THEN"
        + " 'max length' END) AS VARCHAR(32)) CREATE_PARAMS, CAST(1 AS SMALLINT) NULLABLE, CAST(0 AS SMALLINT)"
        + " CASE_SENSITIVE, CAST(CASE WHEN T.C IN (-9, -8) THEN 3 ELSE 2 END AS SMALLINT) SEARCHABLE, CAST(CASE WHEN "
        + NUMBER + " THEN CASE T.C WHEN -6 THEN 1 ELSE 0 END END AS SMALLINT) UNSIGNED_ATTRIBUTE, CAST(0 AS SMALLINT)"
        + " MONEY, CAST(CASE WHEN " + EXACT + " THEN 0 END AS SMALLINT) AUTO_INCREMENT, CAST(T.N AS VARCHAR(128))"
        + " LOCAL_TYPE_NAME, CAST(CASE WHEN " + EXACT + " THEN 0 END AS SMALLINT) MINIMUM_SCALE, CAST(CASE WHEN T.C"
        + " IN (2, 3) THEN 38 WHEN " + EXACT + " THEN 0 END AS SMALLINT) MAXIMUM_SCALE, CAST(CASE WHEN T.C IN (9, 10,"
        + " 11) THEN 9 ELSE T.C END AS SMALLINT) SQL_DATA_TYPE, CAST(CASE WHEN T.C IN (9, 10, 11) THEN T.C - 8 END AS"
        + " SMALLINT) SQL_DATETIME_SUB, CAST(CASE WHEN " + NUMBER + " THEN 10 END AS INT) NUM_PREC_RADIX FROM %s,"
        + " (SELECT DISTINCT TRIM(N) N, C, P FROM" + TYPES.substring(TYPES.indexOf(" (VALUES"), TYPES.indexOf(" ON "))
        + ") T WHERE CAST(COALESCE(A.P1, '0') AS INT) IN (0, T.C) ORDER BY 2, 1";
    private static final String DATABASES = "SELECT SCHEMA_NAME DATABASE_NAME, CAST(NULL AS INT) DATABASE_SIZE,"
        + " CAST(NULL AS VARCHAR(254)) REMARKS FROM %s, INFORMATION_SCHEMA.SCHEMATA ORDER BY 1";
    private static final String TABLE_PRIVILEGES = "SELECT X.TABLE_SCHEMA TABLE_QUALIFIER, 'dbo' TABLE_OWNER,"
        + " X.TABLE_NAME, X.GRANTOR, X.GRANTEE, X.PRIVILEGE_TYPE PRIVILEGE, X.IS_GRANTABLE FROM %s,"
        + " INFORMATION_SCHEMA.TABLE_PRIVILEGES X" + String.format(WHERE, "TABLE_SCHEMA", "TABLE_NAME")
        + " ORDER BY 1, 2, 3, 6";
    /** The columns like P4 of the tables like P1. */
    private static final String COLUMN_PRIVILEGES = TABLE_PRIVILEGES.replace("X.TABLE_NAME,", "X.TABLE_NAME,"
        + " X.COLUMN_NAME,").replace("TABLE_PRIVILEGES", "COLUMN_PRIVILEGES").replace(" ORDER BY 1, 2, 3, 6",
        " AND UPPER(X.COLUMN_NAME) LIKE UPPER(COALESCE(A.P4, '%%')) ORDER BY 1, 2, 3, 4, 7");

    /**
     * HSQLDB's query for procedure name called with args (SQL text each: a marker, a literal or name = value);
     * the arguments are the row A(P1..P7), the ones not given null.
     */
    static String query(String name, List<String> args)
    {
        StringBuilder a = new StringBuilder("(VALUES (");
        for (int i = 0; i < 7; i++)
        {
            String arg = i < args.size() ? args.get(i).trim().replaceFirst("^@[\\w@#$]+\\s*=\\s*(?!\\s)", "") : "NULL";
            a.append(i > 0 ? ", CAST(" : "CAST(").append(arg.isEmpty() ? "NULL" : arg).append(" AS VARCHAR(254))");
        }
        a.append(")) A(P1, P2, P3, P4, P5, P6, P7)");
        String sql = name.equals("sp_tables") ? TABLES : name.equals("sp_columns") ? COLUMNS
            : name.equals("sp_stored_procedures") ? PROCEDURES : name.equals("sp_sproc_columns") ? SPROC_COLUMNS
            : name.equals("sp_special_columns") ? SPECIAL_COLUMNS : name.equals("sp_statistics") ? STATISTICS
            : name.equals("sp_pkeys") ? PKEYS : name.equals("sp_fkeys") ? FKEYS : name.equals("sp_datatype_info")
            ? DATATYPE_INFO : name.equals("sp_databases") ? DATABASES : name.equals("sp_table_privileges")
            ? TABLE_PRIVILEGES : COLUMN_PRIVILEGES;
        return String.format(sql, a);
    }
}
