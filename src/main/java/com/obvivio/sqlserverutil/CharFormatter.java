package com.obvivio.sqlserverutil;

public final class CharFormatter
{
    /**
     * Writes value as exactly digits decimal digits, zero-padded on the left (higher digits are
     * cut off), and returns the offset after them.
     */
    public static int writeInt(char[] dst, int offset, int value, int digits)
    {
        for (int i = offset + digits - 1; i >= offset; i--)
        {
            dst[i] = (char) ('0' + value % 10);
            value /= 10;
        }
        return offset + digits;
    }
}
