package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserver.TdsStatement;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * A request of one message: a SQL batch (0x01) when SQL text is set; otherwise what the caller
 * wrote into packet after setting its packetType (a transaction manager request, 0x0E).
 */
public class TdsBaseRequest extends TdsTokenReader
{
    /** The channel the request is written to. */
    public TdsPacketWriter packet;
    String sql;
    TdsStatement statement;
    boolean sent;

    public TdsBaseRequest(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer)
    {
        super(connection, reader, writer, 1);
        packet = writer;
    }

    /** New SQL makes a new request: the next execute sends it. */
    public void setSql(String sql)
    {
        this.sql = sql;
        sent = false;
    }

    public void setStatement(TdsStatement statement)
    {
        this.statement = statement;
    }

    /**
     * Sends the request unless it was sent already, then reads the reply in the given state; once
     * the reply is read to its end there is nothing left to read.
     */
    public void execute(int state, ErrorSink errors) throws SQLException
    {
        if (!sent)
        {
            send();
        }
        else if (resultState == 1)
        {
            return;
        }
        readTokens(state, errors);
    }

    /** Sends the request (again); execute(int, ErrorSink) then reads the reply. */
    @Override
    public void execute(TdsStatement statement, ErrorSink errors) throws SQLException
    {
        setStatement(statement);
        send();
    }

    @Override
    protected void processResult(TdsStatement owner) throws SQLException
    {
        execute(owner, owner == null ? null : owner.executionContext);
    }

    /** Writes the request's payload; the SQL batch is the text in UCS-2 (the writer adds ALL_HEADERS). */
    protected void writeRequest() throws DataException, SQLException
    {
        if (sql != null)
        {
            packet.packetType = 1;
            packet.writeUnicodeChars(sql);
        }
    }

    final void send() throws SQLException
    {
        claimConnection();
        resultState = 0;
        try
        {
            try
            {
                writeRequest();
            }
            catch (DataException | SQLException e)
            {
                packet.abandon();
                throw e;
            }
            packet.flush();
            // While the statement waits for the reply, a cancel may interrupt it.
            if (statement != null)
            {
                statement.setCancelRequested(true);
            }
            input.ensureAvailable();
            if (statement != null)
            {
                statement.setCancelRequested(false);
            }
        }
        catch (DataException e)
        {
            throw conn.errorFactory.create(e);
        }
        sent = true;
    }

    public void close()
    {
        drainPacket();
    }
}
