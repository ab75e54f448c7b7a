package com.obvivio.jdbc.sqlserverbase;

/**
 * One parameter binding: its value, JDBC type and name, and the type the server described for it.
 */
public class ColumnMeta
{
    public String name;
    public int jdbcType;
    public Object value;
    public int scale;
    public int length;
    public int tdsType;
    public String typeName;
    public int describedLength;
}
