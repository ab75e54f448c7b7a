package com.obvivio.jdbc.sqlserverbase;

/**
 * Maps the server's type codes to JDBC types for a connection.
 */
public interface TypeMapper
{
}
