package com.obvivio.jdbc.sqlserverbase;

import java.util.List;

/**
 * A {fn name(args)} escape. Function id 12 is CONVERT; other functions have id 0.
 */
public class FunctionEscape
{
    private final String name;
    private final List<String> arguments;

    public FunctionEscape(String name, List<String> arguments)
    {
        this.name = name;
        this.arguments = arguments;
    }

    public int getFunctionId()
    {
        return name.equalsIgnoreCase("convert") ? 12 : 0;
    }

    /** The 1-based argument's text, trimmed. */
    public Object getArgument(int i)
    {
        return arguments.get(i - 1).trim();
    }
}
