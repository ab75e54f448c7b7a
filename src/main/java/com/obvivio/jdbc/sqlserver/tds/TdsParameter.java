package com.obvivio.jdbc.sqlserver.tds;

/**
 * One RPC parameter: the type it is declared with, its precision, and its maximum length in bytes
 * (65535 sends the value as a MAX type).
 */
public final class TdsParameter
{
    public String typeName;
    public int precision;
    public int maxLength;
}
