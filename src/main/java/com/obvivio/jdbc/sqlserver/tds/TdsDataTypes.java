package com.obvivio.jdbc.sqlserver.tds;

/**
 * Token bytes that readInfo compares against while reading rows.
 */
public final class TdsDataTypes
{
    /** The bytes after an INFO token that make readInfo push it back; none are known. */
    public static final byte[] INFO_TOKEN_PATTERN = new byte[0];
}
