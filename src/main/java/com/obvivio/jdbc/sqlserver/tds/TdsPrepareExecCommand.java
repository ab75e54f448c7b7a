/*
 * Runs through TdsPreparedCommand's sp_executesql call unchanged, passing only the connection,
 * reader and writer on to it.
 */
package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;

/**
 * A parameterised statement run without a server cursor.
 */
public class TdsPrepareExecCommand extends TdsPreparedCommand
{
    public TdsPrepareExecCommand(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer, boolean needsParse)
    {
        super(connection, reader, writer);
    }
}
