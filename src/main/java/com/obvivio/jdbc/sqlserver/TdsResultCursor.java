package com.obvivio.jdbc.sqlserver;

/**
 * Forward-only cursor over a command's result rows.
 */
public class TdsResultCursor extends ResultCursorBase
{
}
