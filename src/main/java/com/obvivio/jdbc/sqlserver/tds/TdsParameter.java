package com.obvivio.jdbc.sqlserver.tds;

/**
 * One RPC parameter: the type it is declared with and its precision (65535 sends the value as a MAX
 * type, as ProcedureParamLoader marks a MAX parameter).
 */
public final class TdsParameter
{
    public String typeName;
    public int precision;
}
