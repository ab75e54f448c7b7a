/*
 * Reads a little-endian signed integer of 4 or 8 bytes, chosen by length, as a BigDecimal with
 * four decimal places; for example, 12345 becomes 1.2345.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.FixedScaleValue;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class MoneyValue extends FixedScaleValue
{
    public MoneyValue(BaseConnection connection, int type)
    {
        super(connection, type, 8, 19, 4);
    }

    @Override
    protected BigDecimal getBigDecimalValue() throws SQLException
    {
        // In the 8-byte form the first four bytes make the high word, and the low word is masked
        // to 32 bits so its sign stays out of the high word.
        if (length == 4)
            return BigDecimal.valueOf(data[0] & 255 | data[1] << 8 & 65280 | data[2] << 16 & 0xff0000 | data[3] << 24, 4);
        else
            return BigDecimal.valueOf((long) (data[0] & 255 | (data[1] & 255) << 8 | (data[2] & 255) << 16 | data[3] << 24) << 32
                    | (data[4] & 255 | (data[5] & 255) << 8 | (data[6] & 255) << 16 | data[7] << 24) & 0xffffffffL, 4);
    }
}
