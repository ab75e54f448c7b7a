package com.obvivio.jdbc.sqlserverbase;

public final class Defaults
{
    /** Marks a value made without a column description. */
    public static final Object NULL_VALUE = null;
}
