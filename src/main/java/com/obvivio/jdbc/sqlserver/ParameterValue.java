package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsConnection;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseParameterValue;

import java.sql.SQLException;

//parameter value container
public final class ParameterValue extends BaseParameterValue
{
    private static String footprint = "$Revision: #1 $";

    /**
     * connection.impl must be a SQLServerImplConnection, or the cast throws
     * ClassCastException.
     */
    public ParameterValue(BaseConnection connection)
    {
        tdsConnection = ((SQLServerImplConnection) connection.impl).tdsConnection;
    }

    //decodes the raw value, or else the connection's current collation
    @Override
    public String getStringValue()
    {
        // Returns null when there is neither rawValue nor a collation, or when decoding throws; the
        // SQLException is discarded.
        String result = null;
        try {
            if (rawValue != null)
                result = tdsConnection.getJavaCharsetName(rawValue);
            else
                if (tdsConnection.getCollation() != null)
                    result = tdsConnection.getJavaCharsetName(tdsConnection.getCollation());
        }
        catch (SQLException e) {
        }
        return result;
    }

    @Override
    public int getTypeCode()
    {
        // typeCode is a byte, so codes above 127 are returned as negative ints.
        return typeCode;
    }

    public byte typeCode;

    public int precision;

    public int scale;

    public boolean isOutput;

    public String name;

    //Raw bytes of the parameter value
    public byte[] rawValue;

    public com.obvivio.jdbc.sqlserverbase.BaseValue typeInfo;

    public ResultHandler resultHandler;

    public ColumnSource outputValue;

    public com.obvivio.sqlserverutil.LockObject lock;

    private TdsConnection tdsConnection;

}
