/*
 * Adds nothing to the base local messages but a revision footprint string.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseLocalMessages;

public final class SQLServerLocalMessages extends BaseLocalMessages
{
    private static String footprint = "$Revision: #3 $";
}
