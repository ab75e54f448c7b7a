package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.sqlserverutil.CharsetHandler;

/**
 * What the protocol describes of a result column or parameter.
 */
public abstract class BaseColumnData
{
    public String label;
    public int typeId;
    public String typeName;
    /** The column's java.sql.Types code. */
    public int sqlDataType;
    public int length;
    public int displaySize;
    /** How the value is fetched: 1 as bytes, 4 as characters. */
    public int storageKind;
    public boolean hasLength;
    public CharsetHandler charset;
    public CharsetHandler streamCharset;
    public byte[] collation;
    public boolean currency;
    /** 0 no nulls, 1 nullable. */
    public int nullable;
    public boolean identity;
    public boolean caseSensitive;
    public boolean readOnly;
    public boolean updatable;
    public boolean hidden;
    public boolean isKey;
    public int statusFlags;
    public String catalogName;
    public String schemaName;
    public String tableName;

    public void setJdbcType(int jdbcType)
    {
        this.sqlDataType = jdbcType;
    }
}
