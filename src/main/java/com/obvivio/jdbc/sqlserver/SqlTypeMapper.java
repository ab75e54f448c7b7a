package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.TypeMapper;

import java.sql.Types;

/**
 * Maps the type codes that the server's catalog procedures report (ODBC codes) to JDBC types.
 */
final class SqlTypeMapper implements TypeMapper
{
    SqlTypeMapper()
    {
    }

    /**
     * @param type the DATA_TYPE the catalog procedure reported
     * @param typeName its TYPE_NAME, which tells the date and time types that older catalog
     *     procedures report as nvarchar
     */
    static short toJdbcType(short type, String typeName, SQLServerImplConnection connection)
    {
        String name = typeName == null ? "" : typeName.toLowerCase();
        if (name.equals("date"))
            return Types.DATE;
        if (name.equals("time"))
            return (short) (connection.fetchTWFSasTime ? Types.TIME : Types.TIMESTAMP);
        if (name.equals("datetime2") || name.equals("datetimeoffset") && connection.fetchTSWTZasTimestamp)
            return Types.TIMESTAMP;
        switch (type)
        {
            case -8:
                return Types.NCHAR;
            case -10:
                return Types.LONGNVARCHAR;
            case -11:
                return Types.CHAR;
            case -150:
                return Types.OTHER;
            case -151:
                return Types.VARBINARY;
            case -152:
                return connection.xmlColumnType;
            case 9:
                return Types.DATE;
            case 10:
                return Types.TIME;
            case 11:
                return Types.TIMESTAMP;
            default:
                return type;
        }
    }
}
