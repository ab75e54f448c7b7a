package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;

/**
 * A SQL batch or transaction manager request that the connection sends for itself.
 */
public class TdsRequest extends TdsBaseRequest
{
    public TdsRequest(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer)
    {
        super(connection, reader, writer);
    }
}
