package com.obvivio.sqlserverutil;

import java.math.BigDecimal;

/**
 * An exact decimal of at most 18 digits as it comes off the wire: an unscaled long and a scale.
 */
public class DecimalHolder
{
    private long unscaled;
    private int scale;

    /**
     * Money: the high and the low 32 bits of the unscaled value, in wire order.
     */
    public DecimalHolder(int high, int low, int scale)
    {
        this.unscaled = ((long) high << 32) | (low & 0xFFFFFFFFL);
        this.scale = scale;
    }

    /**
     * A little-endian magnitude with its sign (1 or -1).
     */
    public DecimalHolder(byte[] magnitude, int signum, int scale)
    {
        set(magnitude, signum, scale);
    }

    /**
     * A little-endian two's complement value, for example the 4 bytes of smallmoney.
     */
    public DecimalHolder(byte[] raw, int scale)
    {
        long v = raw[raw.length - 1];
        for (int i = raw.length - 2; i >= 0; i--)
        {
            v = (v << 8) | (raw[i] & 0xFF);
        }
        this.unscaled = v;
        this.scale = scale;
    }

    public void set(byte[] magnitude, int signum, int scale)
    {
        long v = 0;
        for (int i = magnitude.length - 1; i >= 0; i--)
        {
            v = (v << 8) | (magnitude[i] & 0xFF);
        }
        this.unscaled = signum < 0 ? -v : v;
        this.scale = scale;
    }

    public BigDecimal toBigDecimal()
    {
        return BigDecimal.valueOf(unscaled, scale);
    }
}
