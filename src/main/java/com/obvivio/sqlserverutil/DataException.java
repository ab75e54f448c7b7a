package com.obvivio.sqlserverutil;

import com.obvivio.jdbc.sqlserverbase.BaseMessages;

import java.io.IOException;

/**
 * A numbered driver error raised below the JDBC layer; the ErrorFactory turns it into an
 * SQLException. The flag marks an error after which the connection is no longer usable.
 */
public class DataException extends Exception
{
    private final int number;
    private final boolean connectionBroken;

    public DataException(int number)
    {
        this(number, null, false);
    }

    public DataException(int number, boolean connectionBroken)
    {
        this(number, null, connectionBroken);
    }

    public DataException(int number, String detail)
    {
        this(number, detail, false);
    }

    public DataException(int number, String detail, boolean connectionBroken)
    {
        super(formatMessage(number, detail == null ? null : new String[] {detail}));
        this.number = number;
        this.connectionBroken = connectionBroken;
    }

    /**
     * Returns the text of the numbered message with args in its {0}-style places.
     */
    public static String formatMessage(int number, String[] args)
    {
        return new BaseMessages().getMessage(number, args, false);
    }

    public int getNumber()
    {
        return number;
    }

    public boolean isConnectionBroken()
    {
        return connectionBroken;
    }

    /**
     * Wraps this exception for the InputStream and OutputStream methods, which may throw only
     * IOException.
     */
    public IOException toIOException()
    {
        return new IOException(getMessage(), this);
    }
}
