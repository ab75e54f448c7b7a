package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.ImplConnectionHandler;

/**
 * The handler of an SQL Server implementation connection.
 */
final class SQLServerImplConnectionHandler extends ImplConnectionHandler
{
    final SQLServerImplConnection connection;

    SQLServerImplConnectionHandler(SQLServerImplConnection connection)
    {
        this.connection = connection;
    }
}
