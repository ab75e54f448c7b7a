package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.ParameterValue;
import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserver.TdsStatement;
import com.obvivio.jdbc.sqlserverbase.ResultColumn;
import com.obvivio.jdbc.sqlserverbase.ResultRow;

import java.sql.SQLException;

/**
 * A statement's request: a SQL batch unless a subclass writes another request.
 */
public class TdsCommand extends TdsBaseRequest
{
    public TdsCommand(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer)
    {
        super(connection, reader, writer);
        parentStatement = new TdsSessionInfo();
    }

    @Override
    public void setStatement(TdsStatement statement)
    {
        super.setStatement(statement);
        parentStatement.active = statement != null;
    }

    /**
     * Sends an attention, unless one is outstanding already (a statement is listening), and reads
     * the reply up to its acknowledgement.
     */
    public void cancel() throws SQLException
    {
        if (conn.getEventListener() == null)
        {
            new AttentionRequest(conn, input, output).processResult(null);
            conn.setEventListener(statement);
        }
        drainResponse();
    }

    /** The description of the current result's columns. */
    public ResultRow getResultRow()
    {
        ResultRow row = new ResultRow(columns == null ? 0 : columns.length);
        for (int i = 1; columns != null && i <= columns.length; i++)
        {
            ParameterValue column = columns[i - 1];
            ResultColumn c = row.column(i);
            c.value = column;
            c.name = column.name;
            c.table = column.tableName;
            c.typeName = column.typeName;
            c.jdbcType = column.sqlDataType;
            c.precision = column.precision;
            c.scale = column.scale;
            c.nullable = column.nullable;
            c.hidden = column.hidden;
        }
        return row;
    }
}
