/*
 * Keeps precision and scale beside the buffered wire bytes; getObject returns null for a null
 * value, else whatever the subclass decodes.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * An exact numeric held as its wire bytes, decoded by getBigDecimalValue.
 */
public abstract class FixedScaleValue extends TdsBuffer
{
    protected int precision;
    protected int scale;
    protected boolean cacheValid;
    protected Object cachedValue;

    public FixedScaleValue(BaseConnection connection, int type, int length, int precision, int scale)
    {
        super(connection, type, length);
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * getObject calls this only after isNull() is false, so an implementation need not handle null
     * there.
     */
    protected abstract BigDecimal getBigDecimalValue() throws SQLException;

    public int getScale()
    {
        return scale;
    }

    public Object getObject() throws SQLException
    {
        return isNull() ? null : getBigDecimalValue();
    }
}
