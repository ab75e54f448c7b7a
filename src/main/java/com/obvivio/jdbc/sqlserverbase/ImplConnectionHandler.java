package com.obvivio.jdbc.sqlserverbase;

/**
 * A handler bound to one implementation connection.
 */
public abstract class ImplConnectionHandler
{
}
