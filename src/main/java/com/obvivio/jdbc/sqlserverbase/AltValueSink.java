package com.obvivio.jdbc.sqlserverbase;

/**
 * Holds one value of an ALTROW (compute) row.
 */
public class AltValueSink extends ValueSink
{
}
