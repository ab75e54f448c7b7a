package com.obvivio.jdbc.sqlserverbase;

/**
 * The per-connection helpers of an implementation connection.
 */
public abstract class ImplResource
{
    public abstract BaseEscapeTranslator createEscapeTranslator();
}
