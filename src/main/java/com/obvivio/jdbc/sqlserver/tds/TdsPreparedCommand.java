/*
 * Supplies the head of an sp_executesql RPC for TdsRpcCommand's writeRequest. writeRequest calls
 * writeCall once per parameter set, then writes that set's marker values.
 */
package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserverbase.ColumnSet;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * A statement with @P1, @P2 ... markers, run through sp_executesql (ProcID 10) with the markers'
 * declaration and values.
 */
public abstract class TdsPreparedCommand extends TdsRpcCommand
{
    protected TdsPreparedCommand(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer)
    {
        super(connection, reader, writer);
    }

    @Override
    protected void writeCall(ColumnSet row) throws DataException, SQLException
    {
        writeProcId(10);
        TdsParameter text = new TdsParameter();
        // Precision 65535 makes writeParam send the SQL text and the declaration as nvarchar(max).
        text.precision = 65535;
        writeParam(sql, 's', 0, text, false);
        // A null set, or one with fewer markers than firstParam, gets no declaration, so
        // sp_executesql receives only the text.
        if (row != null && row.count() >= firstParam)
        {
            writeParam(declareParams(row), 's', 0, text, false);
        }
    }
}
