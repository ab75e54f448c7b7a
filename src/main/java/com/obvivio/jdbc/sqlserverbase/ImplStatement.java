package com.obvivio.jdbc.sqlserverbase;

/**
 * What a connection's implementation makes for each JDBC statement; StatementBase runs it.
 */
public abstract class ImplStatement
{
}
