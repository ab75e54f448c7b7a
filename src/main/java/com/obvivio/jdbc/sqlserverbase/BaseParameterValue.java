package com.obvivio.jdbc.sqlserverbase;

/**
 * A column or parameter with its description and its current value.
 */
public abstract class BaseParameterValue extends BaseColumnData
{
    public abstract String getStringValue();

    public abstract int getTypeCode();
}
