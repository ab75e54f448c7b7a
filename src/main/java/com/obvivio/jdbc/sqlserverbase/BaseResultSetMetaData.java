package com.obvivio.jdbc.sqlserverbase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The java.sql.ResultSetMetaData of a result, read from its ResultRow.
 */
public class BaseResultSetMetaData implements ResultSetMetaData
{
    private final ResultRow row;

    public BaseResultSetMetaData(ResultRow row)
    {
        this.row = row;
    }

    public int getColumnCount() { return row.count(1); }
    public String getColumnName(int i) { return row.column(i).name; }
    public String getColumnLabel(int i) { return row.column(i).name; }
    public String getTableName(int i) { return row.column(i).table == null ? "" : row.column(i).table; }
    public String getSchemaName(int i) { return ""; }
    public String getCatalogName(int i) { return ""; }
    public int getColumnType(int i) { return row.column(i).jdbcType; }
    public String getColumnTypeName(int i) { return row.column(i).typeName; }
    public int getPrecision(int i) { return row.column(i).precision != 0 ? row.column(i).precision : fixed(i, false); }
    public int getScale(int i) { return row.column(i).scale; }

    public int getColumnDisplaySize(int i)
    {
        Object v = row.column(i).value;
        int size = v instanceof BaseColumnData ? ((BaseColumnData)v).displaySize : row.column(i).precision;
        return size != 0 ? size : fixed(i, true);
    }

    /** Precision or display size of the types whose description carries none, as ODBC gives them. */
    private int fixed(int i, boolean display)
    {
        switch (row.column(i).jdbcType)
        {
        case Types.TINYINT:
            return 3;
        case Types.SMALLINT:
            return display ? 6 : 5;
        case Types.INTEGER:
            return display ? 11 : 10;
        case Types.BIGINT:
            return display ? 20 : 19;
        case Types.BIT:
            return 1;
        case Types.REAL:
            return display ? 14 : 7;
        case Types.FLOAT:
        case Types.DOUBLE:
            return display ? 24 : 15;
        default:
            return 0;
        }
    }
    public int isNullable(int i) { return row.column(i).nullable; }

    public boolean isSigned(int i)
    {
        switch (row.column(i).jdbcType)
        {
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return true;
        default:
            return false;
        }
    }

    public <T> T unwrap(Class<T> c) throws SQLException
    {
        if (!c.isInstance(this))
            throw BaseStatement.unsupported();
        return c.cast(this);
    }

    public boolean isWrapperFor(Class<?> c)
    {
        return c.isInstance(this);
    }

    private static SQLException unsupported()
    {
        return BaseStatement.unsupported();
    }
    public boolean isAutoIncrement(int a) throws SQLException { throw unsupported(); }
    public boolean isCaseSensitive(int a) throws SQLException { throw unsupported(); }
    public boolean isSearchable(int a) throws SQLException { throw unsupported(); }
    public boolean isCurrency(int a) throws SQLException { throw unsupported(); }
    public boolean isReadOnly(int a) throws SQLException { throw unsupported(); }
    public boolean isWritable(int a) throws SQLException { throw unsupported(); }
    public boolean isDefinitelyWritable(int a) throws SQLException { throw unsupported(); }
    public String getColumnClassName(int a) throws SQLException { throw unsupported(); }
}
