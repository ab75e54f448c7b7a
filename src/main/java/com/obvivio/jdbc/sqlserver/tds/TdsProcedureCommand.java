package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserverbase.ColumnSet;
import com.obvivio.sqlserverutil.DataException;

/**
 * An RPC by procedure name ("[schema.]name[;n]"); in the "? = name" form the first marker is the
 * return status, not a parameter.
 */
public class TdsProcedureCommand extends TdsRpcCommand
{
    private final String procName;

    public TdsProcedureCommand(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer, String procName, boolean isExecProc)
    {
        super(connection, reader, writer);
        this.procName = procName;
        firstParam = isExecProc ? 2 : 1;
    }

    @Override
    protected void writeCall(ColumnSet row) throws DataException
    {
        packet.writeShort(procName.length());
        packet.writeUnicodeChars(procName);
        packet.writeShort(0);
    }
}
