/*
 * Carries the escape type, procedure name and argument text of one escape, fixed at construction.
 */
package com.obvivio.jdbc.sqlserverbase;

/**
 * A {call name(args)} or {? = call name(args)} escape; the arguments come without parentheses.
 */
public class ProcedureEscape
{
    private final int escapeType;
    private final String procedureName;
    private final String arguments;

    /**
     * Values are stored as given, with no parsing, trimming or null check.
     */
    public ProcedureEscape(int escapeType, String procedureName, String arguments)
    {
        this.escapeType = escapeType;
        this.procedureName = procedureName;
        this.arguments = arguments;
    }

    public int getEscapeType()
    {
        return escapeType;
    }

    public String getProcedureName()
    {
        return procedureName;
    }

    public String getArguments()
    {
        return arguments;
    }
}
