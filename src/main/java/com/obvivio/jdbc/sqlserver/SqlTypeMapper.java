package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.TypeMapper;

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
            return 91;
        if (name.equals("time"))
            return (short) (connection.fetchTWFSasTime ? 92 : 93);
        if (name.equals("datetime2") || name.equals("datetimeoffset") && connection.fetchTSWTZasTimestamp)
            return 93;
        switch (type)
        {
            case -8:
                return -15;
            case -10:
                return -16;
            case -11:
                return 1;
            case -150:
                return 1111;
            case -151:
                return -3;
            case -152:
                return connection.xmlColumnType;
            case 9:
                return 91;
            case 10:
                return 92;
            case 11:
                return 93;
            default:
                return type;
        }
    }
}
