package com.obvivio.jdbc.sqlserver;

/**
 * Cursor over a command's result rows for a result that the caller scrolls itself.
 */
public class TdsScrollCursor extends TdsResultCursor
{
}
