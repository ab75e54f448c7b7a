package com.obvivio.jdbc.sqlserver.tds;

/**
 * The state of the statement a command runs for: active while that statement waits on the reply.
 */
public final class TdsSessionInfo
{
    public final TdsSessionInfo state = this;
    boolean active;

    public boolean isActive()
    {
        return active;
    }
}
