package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserver.TdsStatement;
import com.obvivio.jdbc.sqlserverbase.ColumnSet;
import com.obvivio.jdbc.sqlserverbase.DataValue;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;
import com.obvivio.sqlserverutil.DataException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The command of a SELECT run through a server cursor: sp_cursoropen, then sp_cursorfetch for the
 * moves (forward only: blocks of the fetch size; scrolling: one row, its number kept here from the
 * row count the open returns), sp_cursor to change the fetched row and sp_cursorclose. A SELECT
 * with return parameters or INTO is run through sp_executesql and read forward as it streams in.
 */
public class TdsCursorCommand extends TdsPreparedCommand
{
    private static final int OPEN = 0, FETCH = 1, MODIFY = 2, CLOSE = 3;
    private static final int FIRST = 1, NEXT = 2, ABSOLUTE = 0x10, REFRESH = 0x80;
    private final int resultSetType;
    private final boolean server;
    private final int scrollOptions;
    private final int concurrencyOptions;
    int fetchSize;
    /** The statement's maxRows: rows past it are not given; 0 for no limit. */
    private int maxRows;
    private int phase;
    private final List<Object> returned = new ArrayList<>();
    private boolean open;
    private int handle;
    private int rowCount;
    /** 1-based number of the current row; 0 before the first, rowCount + 1 after the last. */
    private int position;
    /** A fetch reply is read up to a row; its rest is read before the next request. */
    private boolean pending;
    private int blockSize;
    private int blockRows;
    private int fetchType;
    private int fetchRow;
    private int operation;
    private DataValue[] values;

    public TdsCursorCommand(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer, boolean needsParse,
            int resultSetType, int concurrency, String translatedSql, boolean serverSideUpdatableCursors, int lockingMode,
            boolean hasReturnParams, boolean isSelectInto)
    {
        super(connection, reader, writer);
        this.resultSetType = resultSetType;
        server = !hasReturnParams && !isSelectInto;
        // FORWARD_ONLY 4, STATIC 8 (read only) and KEYSET 1; READ_ONLY 1, SCROLL_LOCKS 2, OPTIMISTIC 4.
        scrollOptions = resultSetType == ResultSet.TYPE_FORWARD_ONLY ? 4 : resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE && concurrency == ResultSet.CONCUR_READ_ONLY ? 8 : 1;
        concurrencyOptions = concurrency == ResultSet.CONCUR_READ_ONLY ? 1 : lockingMode == 1 ? 4 : 2;
    }

    public void configure(int maxRows, int fetchSize)
    {
        this.fetchSize = fetchSize;
        this.maxRows = maxRows;
    }

    /** Whether the rows are read from the reply as the statement asks for them: without a server cursor. */
    public boolean isStreaming()
    {
        return !server;
    }

    /** Opens the cursor: sends sp_cursoropen and reads its reply, the columns and the cursor's handle and row count. */
    @Override
    public void execute(TdsStatement statement, ErrorSink errors) throws SQLException
    {
        if (!server)
        {
            super.execute(statement, errors);
            return;
        }
        close(errors);
        phase = OPEN;
        returned.clear();
        super.execute(statement, errors);
        readTokens(4, errors);
        handle = ((Number)returned.get(0)).intValue();
        rowCount = returned.get(3) == null ? -1 : ((Number)returned.get(3)).intValue();
        if (maxRows > 0 && rowCount > maxRows)
            rowCount = maxRows;
        position = 0;
        blockRows = blockSize = 0;
        open = true;
    }

    @Override
    public int getResultState()
    {
        return open ? 2 : super.getResultState();
    }

    @Override
    protected void writeRequest() throws DataException, SQLException
    {
        if (phase == OPEN)
        {
            super.writeRequest();
            return;
        }
        packet.packetType = 3;
        TdsParameter p = new TdsParameter();
        writeProcId(phase == FETCH ? 7 : phase == MODIFY ? 1 : 9);
        writeParam(handle, 'i', 0, p, false);
        if (phase == FETCH)
        {
            writeParam(fetchType, 'i', 0, p, false);
            writeParam(fetchRow, 'i', 0, p, false);
            writeParam(resultSetType == ResultSet.TYPE_FORWARD_ONLY ? blockSize : 1, 'i', 0, p, false);
        }
        else if (phase == MODIFY)
        {
            writeParam(operation, 'i', 0, p, false);
            writeParam(operation == 4 ? 0 : resultSetType == ResultSet.TYPE_FORWARD_ONLY ? blockRows : 1, 'i', 0, p, false);
            writeParam(columns[0].tableName == null ? "" : columns[0].tableName, 's', 0, p, false);
            // The changed columns as parameters named after them.
            for (int i = 0; values != null && i < values.length && i < columns.length; i++)
            {
                if (values[i] == null)
                    continue;
                Object v = values[i].isNull() ? null : values[i].getObject();
                String name = "@" + columns[i].name;
                packet.writeByte(name.length());
                packet.writeUnicodeChars(name);
                packet.writeByte(0);
                int kind = kind(v, 0);
                boolean max = v instanceof String && ((String)v).length() > 4000;
                int scale = v instanceof BigDecimal ? Math.max(((BigDecimal)v).scale(), 0) : 0;
                writeTypeInfo(packet, conn.getCollation(), kind, precision, scale, max);
                writeValue(packet, v, kind, scale, max, conn.connection);
            }
        }
    }

    /** sp_cursoropen: the handle, the statement, the scroll and concurrency options and the row count, then the markers' declaration. */
    @Override
    protected void writeCall(ColumnSet row) throws DataException, SQLException
    {
        if (!server)
        {
            super.writeCall(row);
            return;
        }
        boolean marked = row != null && row.count() >= firstParam;
        TdsParameter p = new TdsParameter();
        p.precision = 65535;
        writeProcId(2);
        writeParam(null, 'i', 0, p, true);
        writeParam(sql, 's', 0, p, false);
        writeParam(scrollOptions | (marked ? 0x1000 : 0), 'i', 0, p, true);
        writeParam(concurrencyOptions, 'i', 0, p, true);
        writeParam(null, 'i', 0, p, true);
        if (marked)
            writeParam(declareParams(row), 's', 0, p, false);
    }

    @Override
    protected boolean dispatchToken(byte token, ErrorSink errors) throws SQLException
    {
        if (token != (byte)0xAC || phase != OPEN || !server)
            return super.dispatchToken(token, errors);
        try
        {
            returned.add(readReturnValue());
        }
        catch (DataException e)
        {
            throw conn.errorFactory.create(e);
        }
        return true;
    }

    /** Reads the rest of a fetch reply whose rows were read up to one. */
    private void endReply(ErrorSink errors) throws SQLException
    {
        if (!pending)
            return;
        pending = false;
        while (super.readRow(errors))
        {
        }
        if (super.getResultState() != 1)
            readTokens(4, errors);
    }

    /** Sends a request of the phase and reads its reply to its end. */
    private void request(int phase, ErrorSink errors) throws SQLException
    {
        endReply(errors);
        this.phase = phase;
        send();
        readTokens(4, errors);
    }

    /** sp_cursorfetch; true when a row came, which is then read as the current row. */
    private boolean fetch(int type, int row, ErrorSink errors) throws SQLException
    {
        fetchType = type;
        fetchRow = row;
        request(FETCH, errors);
        if (super.getResultState() != 2)
            return false;
        pending = true;
        return super.readRow(errors);
    }

    /** Fetches the row numbered target (first, last, absolute or refresh as type says); outside the rows no fetch is sent. */
    private boolean move(int type, int target, ErrorSink errors) throws SQLException
    {
        if (target < 1 || rowCount >= 0 && target > rowCount)
        {
            endReply(errors);
            position = target < 1 ? 0 : rowCount + 1;
            return false;
        }
        boolean on = fetch(type, type == ABSOLUTE ? target : 0, errors);
        position = on ? target : rowCount + 1;
        return on;
    }

    /** The next row of a forward-only cursor, from the block fetched last or a new block. */
    @Override
    public boolean readRow(ErrorSink errors) throws SQLException
    {
        if (!open)
            return super.readRow(errors);
        if (maxRows > 0 && position >= maxRows)
            return false;
        if (pending)
        {
            if (super.readRow(errors))
            {
                blockRows++;
                position++;
                return true;
            }
            endReply(errors);
        }
        // A block with fewer rows than asked for was the last.
        if (blockRows < blockSize)
            return false;
        blockSize = Math.max(fetchSize, 1);
        blockRows = 0;
        if (!fetch(NEXT, 0, errors))
            return false;
        blockRows = 1;
        position++;
        return true;
    }

    /** Ends the result: the cursor is closed. */
    @Override
    public void drainRows(ErrorSink errors) throws SQLException
    {
        if (open)
            close(errors);
        else
            super.drainRows(errors);
    }

    private void close(ErrorSink errors) throws SQLException
    {
        if (!open)
            return;
        open = false;
        request(CLOSE, errors);
    }

    public void setRowCount(int cursorMode, int count)
    {
    }

    public int getRowCount() throws SQLException
    {
        return rowCount;
    }

    /** The ResultSet type the rows are given as. */
    public int getResultSetType() throws SQLException
    {
        return server ? resultSetType : ResultSet.TYPE_FORWARD_ONLY;
    }

    public boolean moveRelative(int rows, ErrorSink errors, int direction) throws SQLException
    {
        return move(ABSOLUTE, Math.min(Math.max(position + rows, 0), rowCount + 1), errors);
    }

    public int getCurrentRow(ErrorSink errors) throws SQLException
    {
        return position;
    }

    public boolean movePrevious(ErrorSink errors, int direction) throws SQLException
    {
        return moveRelative(-1, errors, direction);
    }

    public boolean moveFirst(ErrorSink errors, int direction) throws SQLException
    {
        return move(FIRST, 1, errors);
    }

    public boolean moveLast(ErrorSink errors, int direction) throws SQLException
    {
        return move(ABSOLUTE, rowCount, errors);
    }

    public boolean beforeFirst(ErrorSink errors, int direction) throws SQLException
    {
        return move(ABSOLUTE, 0, errors);
    }

    public void afterLast(ErrorSink errors) throws SQLException
    {
        move(ABSOLUTE, rowCount + 1, errors);
    }

    /** Leaves the current row. */
    public void leaveCurrentRow(ErrorSink errors) throws SQLException
    {
        endReply(errors);
    }

    /** Row 0 fetches the current row again; a negative row counts from the end. */
    public boolean moveAbsolute(int row, ErrorSink errors, int direction) throws SQLException
    {
        if (row == 0)
            return move(REFRESH, position, errors);
        return move(ABSOLUTE, row > 0 ? row : Math.max(rowCount + 1 + row, 0), errors);
    }

    public int getRowPosition(ErrorSink errors) throws SQLException
    {
        return position > rowCount ? 0 : position;
    }

    public boolean hasCurrentRowCheck(ErrorSink errors) throws SQLException
    {
        return position >= 1 && position <= rowCount;
    }

    public boolean isBeforeFirst(ErrorSink errors) throws SQLException
    {
        return position == 0 && rowCount > 0;
    }

    public boolean isAfterLast(ErrorSink errors) throws SQLException
    {
        return position > rowCount && rowCount > 0;
    }

    public boolean isOnLastRow(ErrorSink errors) throws SQLException
    {
        return position == rowCount && rowCount > 0;
    }

    /** Whether the cursor reports a status per row: no, the last column holds it. */
    public boolean hasResultStatus()
    {
        return false;
    }

    public boolean hasNextResult() throws SQLException
    {
        return false;
    }

    public int getStatusColumn()
    {
        return columns.length;
    }

    /**
     * sp_cursor on the fetched row: operation 1 updates, 2 deletes, 4 inserts the values given. The
     * reply ends the fetch reply, so a forward-only block is fetched again and read up to its row.
     */
    public void modifyRow(int operation, DataValue[] values, ErrorSink errors, int direction) throws SQLException
    {
        this.operation = operation;
        this.values = values;
        request(MODIFY, errors);
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY && blockRows > 0 && fetch(REFRESH, 0, errors))
        {
            for (int i = 1; i < blockRows; i++)
                super.readRow(errors);
        }
    }
}
