package com.obvivio.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Collects the warnings that arrive while a connection or statement works (server messages,
 * numbered driver warnings and errors that are reported rather than thrown).
 */
public class ErrorSink
{
    private final BaseMessages messages = new BaseMessages();
    private SQLWarning warnings;

    public void addError(int number, String[] args, String sqlState, int vendorCode)
    {
        add(new SQLWarning(messages.getMessage(number, args, false), sqlState, vendorCode));
    }

    public void addWarning(int number)
    {
        addWarning(number, null);
    }

    public void addWarning(int number, String[] args)
    {
        addError(number, args, "01000", number);
    }

    public void add(SQLException e)
    {
        SQLWarning w = e instanceof SQLWarning ? (SQLWarning) e
            : new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
        if (warnings == null)
        {
            warnings = w;
        }
        else
        {
            warnings.setNextWarning(w);
        }
    }

    public SQLWarning getWarnings()
    {
        return warnings;
    }

    public void clearWarnings()
    {
        warnings = null;
    }
}
