package com.obvivio.jdbc.sqlserverbase;

import java.sql.ResultSetMetaData;

/**
 * Description of one result column; value is the protocol's column description.
 */
public class ResultColumn
{
    public Object value;
    public String name;
    public String table;
    public String typeName;
    public int jdbcType;
    public int precision;
    public int scale;
    public int nullable = ResultSetMetaData.columnNullableUnknown;
    public boolean hidden;
}
