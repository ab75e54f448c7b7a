package com.obvivio.jdbc.sqlserver.tds;

/**
 * Limits of the SQL Server datetime type.
 */
public final class TdsDateTimeLimits
{
    /** 9999-12-31 23:59:59.997 UTC in milliseconds since 1970. */
    public static long maxDateTimeMillis = 253402300799997L;
}
