package com.obvivio.sqlserverutil;

public final class ArrayUtil
{
    /**
     * Reverses the bytes in place, for example a big-endian magnitude to little-endian.
     */
    public static void reverse(byte[] a)
    {
        for (int i = 0, j = a.length - 1; i < j; i++, j--)
        {
            byte b = a[i];
            a[i] = a[j];
            a[j] = b;
        }
    }
}
