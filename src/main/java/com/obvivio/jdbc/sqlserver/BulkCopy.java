/*
 * Bulk-copies the rows of a BulkSource into a table over the statement's TDS connection. The
 * setters fill the table name, columns, batch size, error sink and source, and execute needs all
 * of them except the batch size. For each batch, execute sends an INSERT BULK statement and reads
 * its reply. Then writeRows reads the batch's rows and writes them as one bulk load message, whose
 * reply is read the same way. kind and isMax derive each column's wire type for both the statement
 * and the message.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsRequest;
import com.obvivio.jdbc.sqlserver.tds.TdsRpcCommand;
import com.obvivio.jdbc.sqlserverbase.BulkSource;
import com.obvivio.jdbc.sqlserverbase.BulkState;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bulk copy into a table: for each batch of rows an INSERT BULK statement, then a bulk load
 * message (packet type 0x07) of COLMETADATA, one ROW per row and a DONE.
 */
public final class BulkCopy implements BulkState
{
    private final TdsStatement statement;
    private String tableName;
    private ParameterValue[] columns;
    private long batchSize;
    private ErrorSink context;
    /** The connection's bulkLoadOptions; what its bits ask for is not known here, so nothing uses them. */
    private int options;
    private BulkSource source;

    public BulkCopy(TdsStatement statement)
    {
        this.statement = statement;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public void setColumns(ParameterValue[] columns)
    {
        this.columns = columns;
    }

    public void setBatchSize(long batchSize)
    {
        this.batchSize = batchSize;
    }

    public void setContext(ErrorSink context)
    {
        this.context = context;
    }

    public void setConnectionOptions(int options)
    {
        this.options = options;
    }

    public void setSource(BulkSource source)
    {
        this.source = source;
    }

    /** The wire kind of a column, from its type name (see TdsRpcCommand.kind). */
    private static int kind(String typeName)
    {
        // Order matters: "bigint" is tested before the endsWith("int") rule, which would otherwise
        // give 'i'. "smallint" gives 'i', "smallmoney" gives 'd', "varbinary" gives 'x', and an
        // unmatched name such as "nvarchar" gives 's'.
        String t = typeName.toLowerCase();
        if (t.equals("bit"))
            return 'b';
        if (t.equals("bigint"))
            return 'l';
        if (t.endsWith("int"))
            return 'i';
        if (t.equals("float") || t.equals("real"))
            return 'f';
        if (t.startsWith("decimal") || t.startsWith("numeric") || t.endsWith("money"))
            return 'd';
        if (t.contains("binary") || t.equals("image"))
            return 'x';
        return 's';
    }

    private static boolean isMax(ParameterValue column)
    {
        String t = column.typeName.toLowerCase();
        // A precision of 0 or less, or above 8000, also counts as max: varchar with precision 8000
        // is not max, but with 8001 it is.
        return t.equals("image") || t.endsWith("text") || t.equals("xml") || column.precision <= 0 || column.precision > 8000;
    }

    public void execute() throws SQLException
    {
        StringBuilder sql = new StringBuilder("INSERT BULK " + tableName + " (");
        for (int i = 0; i < columns.length; i++)
        {
            ParameterValue c = columns[i];
            // Names are bracket-quoted with ] doubled, so a column a]b is written as [a]]b].
            sql.append(i > 0 ? ", [" : "[").append(c.name.replace("]", "]]")).append("] ")
                .append(TdsRpcCommand.typeName(kind(c.typeName), 38, c.scale, isMax(c)));
        }
        sql.append(')');
        // The source is moved to its first row here, so an empty source sends no request at all;
        // each pass then leaves the source on the first row of the next batch.
        boolean more = source.next();
        while (more)
        {
            // The INSERT BULK reply is read and that request closed before a new request carries
            // the bulk data.
            TdsRequest request = new TdsRequest(statement.tdsConnection, statement.reader, statement.writer);
            request.setSql(sql.toString());
            request.execute(3, context);
            request.close();
            request = new TdsRequest(statement.tdsConnection, statement.reader, statement.writer);
            try
            {
                more = writeRows(request);
            }
            catch (DataException e)
            {
                throw statement.errors.create(e);
            }
            request.execute(3, context);
            request.close();
        }
    }

    /**
     * Writes the bulk load message of one batch; returns whether rows are left. The batch's rows are
     * read first: a source on this connection may send requests (a server cursor's fetches).
     */
    private boolean writeRows(TdsRequest request) throws DataException, SQLException
    {
        List<Object[]> batch = new ArrayList<>();
        boolean more = true;
        // A batchSize of 0 or less puts all rows in one batch; with batchSize 2 and 5 rows, the
        // batches hold 2, 2 and 1.
        while (more && (batchSize <= 0 || batch.size() < batchSize))
        {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++)
                row[i] = source.getObject(i + 1);
            batch.add(row);
            more = source.next();
        }
        // When the TDS version value is above 2, each column's user type takes 4 bytes and the
        // DONE row count 8; otherwise they take 2 and 4.
        boolean tds72 = statement.tdsConnection.getTdsVersion() > 2;
        byte[] collation = statement.tdsConnection.getCollation();
        request.packet.packetType = 7;
        // 0x81 is COLMETADATA, and a column's own collation is used over the connection's.
        request.packet.writeByte(0x81);
        request.packet.writeShort(columns.length);
        for (ParameterValue c : columns)
        {
            if (tds72)
                request.packet.writeInt(0);
            else
                request.packet.writeShort(0);
            // Nullable and updatable.
            request.packet.writeShort(0x09);
            TdsRpcCommand.writeTypeInfo(request.packet, c.collation != null ? c.collation : collation, kind(c.typeName), 38, c.scale, isMax(c));
            // The name length is one byte counting characters, not bytes.
            request.packet.writeByte(c.name.length());
            request.packet.writeUnicodeChars(c.name);
        }
        long rows = batch.size();
        for (Object[] row : batch)
        {
            request.packet.writeByte(0xD1);
            for (int i = 0; i < columns.length; i++)
            {
                ParameterValue c = columns[i];
                TdsRpcCommand.writeValue(request.packet, row[i], kind(c.typeName), c.scale, isMax(c), request.conn.connection);
            }
        }
        // DONE, with status and current command 0, then the batch's row count.
        request.packet.writeByte(0xFD);
        request.packet.writeShort(0);
        request.packet.writeShort(0);
        if (tds72)
            request.packet.writeLong(rows);
        else
            request.packet.writeInt((int)rows);
        return more;
    }
}
