package com.obvivio.sqlserverutil;

/**
 * Gives the chars of a String as an array and the offset of the first char in it. A String no
 * longer shares its array, so this is a copy that starts at offset 0.
 */
public final class StringInternals
{
    public static char[] getValue(String s)
    {
        return s.toCharArray();
    }

    public static int getOffset(String s)
    {
        return 0;
    }
}
