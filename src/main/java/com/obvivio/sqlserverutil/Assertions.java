package com.obvivio.sqlserverutil;

import java.util.logging.Logger;

/**
 * Reports a broken internal assumption. The caller goes on after the report.
 */
public final class Assertions
{
    private static final Logger log = Logger.getLogger("com.obvivio.sqlserverutil");

    public static void check(String message, boolean condition)
    {
        if (!condition)
        {
            log.warning(message);
        }
    }
}
