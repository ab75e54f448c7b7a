package com.obvivio.jdbc.sqlserverbase;

/**
 * A value that a connection-level reader fills.
 */
public interface ConnectionValue extends DataValue
{
}
