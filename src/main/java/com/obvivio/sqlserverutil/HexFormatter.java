package com.obvivio.sqlserverutil;

public final class HexFormatter
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the byte as two hex digits, for example 0A.
     */
    public static String toHex(byte b)
    {
        return new String(new char[] {DIGITS[(b >> 4) & 15], DIGITS[b & 15]});
    }
}
