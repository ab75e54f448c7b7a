/*
 * Answers ResultSetMetaData calls for a result by looking up each column through the row's
 * checkedColumn, so most getters reject a bad index the same way before reading anything. Names,
 * types, scale and nullability come straight from ResultColumn fields. The identity, case,
 * currency and updatability flags come from a BaseColumnData held as the column's value, and fall
 * back to a fixed answer when there is none. Precision and display size fall back to per-type
 * widths whenever the column reports zero.
 */
package com.obvivio.jdbc.sqlserverbase;

import static com.obvivio.jdbc.sqlserverbase.BaseStatement.unsupported;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The java.sql.ResultSetMetaData of a result, read from its ResultRow.
 */
public class BaseResultSetMetaData implements ResultSetMetaData
{
    /**
     * The row whose columns are described; it is never replaced, so the metadata follows whatever
     * that row holds at call time.
     */
    private final ResultRow row;

    public BaseResultSetMetaData(ResultRow row)
    {
        this.row = row;
    }

    private ResultColumn column(int i) throws SQLException
    {
        return row.checkedColumn(i);
    }

    /** What the protocol described of column i, or null where it described nothing. */
    private BaseColumnData data(int i) throws SQLException
    {
        Object v = column(i).value;
        // Any other value, null included, gives null, which the flag getters below turn into their
        // fallback answer.
        return v instanceof BaseColumnData ? (BaseColumnData)v : null;
    }

    public int getColumnCount() { return row.count(1); }
    public String getColumnName(int i) throws SQLException { return column(i).name; }
    /**
     * The label is always the column name, since the column carries no separate alias.
     */
    public String getColumnLabel(int i) throws SQLException { return column(i).name; }

    public String getTableName(int i) throws SQLException
    {
        String table = column(i).table;
        // A column with no table reports the empty string, not null.
        return table == null ? "" : table;
    }

    public String getSchemaName(int i) throws SQLException
    {
        // Called only so an out-of-range index still throws; every valid column reports an empty
        // schema.
        column(i);
        return "";
    }

    public String getCatalogName(int i) throws SQLException
    {
        column(i);
        return "";
    }

    public int getColumnType(int i) throws SQLException { return column(i).jdbcType; }
    public String getColumnTypeName(int i) throws SQLException { return column(i).typeName; }

    public int getPrecision(int i) throws SQLException
    {
        int precision = column(i).precision;
        // Zero means the description carried no precision, so an INTEGER column with precision 0
        // reports 10 from fixed.
        return precision != 0 ? precision : fixed(i, false);
    }

    public int getScale(int i) throws SQLException { return column(i).scale; }

    public int getColumnDisplaySize(int i) throws SQLException
    {
        BaseColumnData d = data(i);
        // BaseColumnData's display size wins when present, else the column precision; a BIGINT
        // column with neither reports fixed's 20.
        int size = d != null ? d.displaySize : column(i).precision;
        return size != 0 ? size : fixed(i, true);
    }

    /** Precision or display size of the types whose description carries none, as ODBC gives them. */
    private int fixed(int i, boolean display)
    {
        // Reads the column without the index check, since both callers have already passed it
        // through column(i). Display sizes make room for a sign: SMALLINT needs 5 digits but 6
        // characters for -32768. Unlisted types give 0.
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

    public int isNullable(int i) throws SQLException { return column(i).nullable; }

    public boolean isSigned(int i) throws SQLException
    {
        // TINYINT and BIT are not listed, so they report unsigned, as does every non-numeric type.
        switch (column(i).jdbcType)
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
        // Only unwraps to a type this object already is; any other class gets the unsupported
        // SQLException.
        if (!c.isInstance(this))
            throw unsupported();
        return c.cast(this);
    }

    public boolean isWrapperFor(Class<?> c)
    {
        return c.isInstance(this);
    }


    /**
     * Without BaseColumnData these flags report false, except isReadOnly, which reports true, so
     * an undescribed column reads as read-only and not writable.
     */
    public boolean isAutoIncrement(int i) throws SQLException { return data(i) != null && data(i).identity; }
    public boolean isCaseSensitive(int i) throws SQLException { return data(i) != null && data(i).caseSensitive; }
    /**
     * Throws for every index, valid or not, without checking it.
     */
    public boolean isSearchable(int i) throws SQLException { throw unsupported(); }
    public boolean isCurrency(int i) throws SQLException { return data(i) != null && data(i).currency; }
    public boolean isReadOnly(int i) throws SQLException { return data(i) == null || data(i).readOnly; }
    public boolean isWritable(int i) throws SQLException { return data(i) != null && data(i).updatable; }
    /**
     * No stronger guarantee is known, so this answers exactly as isWritable does.
     */
    public boolean isDefinitelyWritable(int i) throws SQLException { return isWritable(i); }

    /** The class of what getObject gives for the column's type. */
    public String getColumnClassName(int i) throws SQLException
    {
        // Chosen by JDBC type alone: TINYINT and SMALLINT give Integer, and any type not listed
        // gives Object.
        switch (column(i).jdbcType)
        {
        case Types.BIT:
            return Boolean.class.getName();
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            return Integer.class.getName();
        case Types.BIGINT:
            return Long.class.getName();
        case Types.REAL:
            return Float.class.getName();
        case Types.FLOAT:
        case Types.DOUBLE:
            return Double.class.getName();
        case Types.DECIMAL:
        case Types.NUMERIC:
            return BigDecimal.class.getName();
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return byte[].class.getName();
        case Types.DATE:
            return Date.class.getName();
        case Types.TIME:
            return Time.class.getName();
        case Types.TIMESTAMP:
            return Timestamp.class.getName();
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
            return String.class.getName();
        default:
            return Object.class.getName();
        }
    }
}
