/*
 * Carries a statement's batch as a plain TdsCommand; the constructor only hands the connection,
 * reader and writer to it.
 */
package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;

/**
 * A statement's SQL batch.
 */
public class TdsLanguageCommand extends TdsCommand
{
    public TdsLanguageCommand(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer)
    {
        super(connection, reader, writer);
    }
}
