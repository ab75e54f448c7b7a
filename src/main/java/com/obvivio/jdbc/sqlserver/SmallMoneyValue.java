/*
 * Reads data as a 4-byte little-endian signed integer and returns it as a BigDecimal with four
 * decimal places.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.FixedScaleValue;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class SmallMoneyValue extends FixedScaleValue
{
    public SmallMoneyValue(BaseConnection connection, int type)
    {
        super(connection, type, 4, 10, 4);
    }

    @Override
    protected BigDecimal getBigDecimalValue() throws SQLException
    {
        // Only the top byte is unmasked and brings the sign; a raw 10000 gives 1.0000.
        return BigDecimal.valueOf(data[0] & 255 | data[1] << 8 & 65280 | data[2] << 16 & 0xff0000 | data[3] << 24, 4);
    }
}
