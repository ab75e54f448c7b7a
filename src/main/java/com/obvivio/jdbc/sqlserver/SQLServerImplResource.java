/*
 * Holds a connection and gives it to each SQL Server escape translator it creates.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.BaseEscapeTranslator;
import com.obvivio.jdbc.sqlserverbase.ImplResource;

/**
 * The SQL Server helpers of a connection.
 */
final class SQLServerImplResource extends ImplResource
{
    private final BaseConnection connection;

    SQLServerImplResource(BaseConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public BaseEscapeTranslator createEscapeTranslator()
    {
        // Each call makes a new translator.
        return new SQLServerEscapeTranslator(connection);
    }
}
