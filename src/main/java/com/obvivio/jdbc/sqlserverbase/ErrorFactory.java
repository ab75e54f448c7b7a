package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * Turns driver message numbers and lower-level exceptions into SQLExceptions.
 */
public class ErrorFactory
{
    private final BaseMessages messages = new BaseMessages();

    public SQLException createException(int number)
    {
        return createException(number, null, "HY000");
    }

    public SQLException createException(int number, String sqlState)
    {
        return createException(number, null, sqlState);
    }

    public SQLException createException(int number, String[] args)
    {
        return createException(number, args, "HY000");
    }

    public SQLException createException(int number, String[] args, String sqlState)
    {
        return new SQLException(messages.getMessage(number, args, false), sqlState, number);
    }

    /**
     * Converts an exception: an SQLException is returned as it is, a DataException keeps its
     * text and number (SQLSTATE 08S01 when it broke the connection), anything else becomes
     * message 6001 with the exception's text.
     */
    public SQLException create(Exception e)
    {
        return create(e, null);
    }

    public SQLException create(Exception e, String sqlState)
    {
        if (e instanceof SQLException && sqlState == null)
        {
            return (SQLException) e;
        }
        if (e instanceof DataException)
        {
            DataException de = (DataException) e;
            String state = sqlState != null ? sqlState : de.isConnectionBroken() ? "08S01" : "HY000";
            return new SQLException(de.getMessage(), state, de.getNumber(), de);
        }
        SQLException result = createException(6001, new String[] {String.valueOf(e.getMessage())},
            sqlState != null ? sqlState : "HY000");
        result.initCause(e);
        return result;
    }

    public SQLException create(SQLException chain, int order, int number)
    {
        return create(chain, order, number, null, "HY000", 0);
    }

    public SQLException create(SQLException chain, int order, int number, String[] args)
    {
        return create(chain, order, number, args, "HY000", 0);
    }

    public SQLException create(SQLException chain, int order, int number, String[] args, String sqlState)
    {
        return create(chain, order, number, args, sqlState, 0);
    }

    /**
     * Creates message number and joins it with chain: order 1 appends it to the end of chain
     * and returns chain; order 0 puts chain after it and returns the new exception. A null chain
     * gives the new exception alone. A nonzero vendorCode replaces the message number as the
     * exception's error code.
     */
    public SQLException create(SQLException chain, int order, int number, String[] args, String sqlState,
        int vendorCode)
    {
        SQLException e = new SQLException(messages.getMessage(number, args, false), sqlState,
            vendorCode != 0 ? vendorCode : number);
        if (chain == null)
        {
            return e;
        }
        if (order == 0)
        {
            e.setNextException(chain);
            return e;
        }
        chain.setNextException(e);
        return chain;
    }
}
