/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): the server
 * cursors of sp_cursoropen, sp_cursorfetch, sp_cursor and sp_cursorclose, each over an HSQLDB
 * scrollable ResultSet (updatable unless READ_ONLY is asked). Fetched rows carry the hidden
 * ROWSTAT column last, as SQL Server sends them.
 */
package stubs;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Cursors
{
    /** One open cursor: its rows, their count, the current row (0 before the first) and the first row of the last fetch. */
    private static final class Cursor
    {
        ResultSet rs;
        int count;
        int pos;
        int fetched;
    }

    private final ClientSession session;
    private final Map<Integer, Cursor> open = new HashMap<>();
    private int handles;

    Cursors(ClientSession session)
    {
        this.session = session;
    }

    /** Runs one sp_cursor* call; the output parameters take the values to return. */
    void call(String name, List<Rpc.Param> ps) throws IOException, SQLException
    {
        if (name.equals("sp_cursoropen"))
        {
            int scroll = number(ps, 2);
            session.tx.before((String) ps.get(1).value); // OPEN and FETCH start an implicit transaction
            Rpc.Bound b = new Rpc.Bound((scroll & 0x1000) != 0 ? (String) ps.get(5).value : "", ps.subList(Math.min(6, ps.size()), ps.size()));
            PreparedStatement st = session.conn.prepareStatement(b.markers(SqlText.brackets((String) ps.get(1).value)),
                ResultSet.TYPE_SCROLL_INSENSITIVE, number(ps, 3) == 1 ? ResultSet.CONCUR_READ_ONLY : ResultSet.CONCUR_UPDATABLE);
            b.bind(st);
            Cursor c = new Cursor();
            c.rs = st.executeQuery();
            c.count = c.rs.last() ? c.rs.getRow() : 0;
            c.rs.beforeFirst();
            metadata(c);
            session.writer.done(0, 0, 0);
            open.put(++handles, c);
            ps.get(0).value = handles;
            // a forward-only cursor does not know its rows
            ps.get(4).value = (scroll & 4) != 0 ? -1 : c.count;
            return;
        }
        Cursor c = open.get(number(ps, 0));
        if (c == null)
        {
            throw new SQLException("The cursor identifier value provided (" + number(ps, 0) + ") is not valid.", "42000", 16916);
        }
        if (name.equals("sp_cursorfetch"))
        {
            session.tx.before("FETCH");
            fetch(c, number(ps, 1), number(ps, 2), number(ps, 3));
        }
        else if (name.equals("sp_cursor"))
        {
            modify(c, number(ps, 1), number(ps, 2), ps.subList(4, ps.size()));
        }
        else
        {
            open.remove(number(ps, 0));
            c.rs.getStatement().close();
            session.writer.done(0, 0, 0);
        }
    }

    private static int number(List<Rpc.Param> ps, int i)
    {
        return ps.size() <= i || ps.get(i).value == null ? 0 : ((Number) ps.get(i).value).intValue();
    }

    /** FIRST 1, NEXT 2, PREV 4, LAST 8, ABSOLUTE 0x10, RELATIVE 0x20, REFRESH 0x80: rows rows from the row the type names. */
    private void fetch(Cursor c, int type, int row, int rows) throws IOException, SQLException
    {
        int target = type == 1 ? 1 : type == 2 ? c.pos + 1 : type == 4 ? c.pos - 1 : type == 8 ? c.count
            : type == 0x10 ? (row < 0 ? c.count + 1 + row : row) : type == 0x20 ? c.pos + row : c.fetched;
        int[][] cols = metadata(c);
        int n = 0;
        for (; n < rows && target + n >= 1 && target + n <= c.count; n++)
        {
            c.rs.absolute(target + n);
            row(c.rs, cols);
        }
        c.fetched = target;
        c.pos = n > 0 ? target + n - 1 : Math.max(0, Math.min(target, c.count + 1));
        session.writer.done(TokenWriter.DONE_COUNT, TokenWriter.CMD_SELECT, n);
    }

    /** UPDATE 1, DELETE 2 on the row numbered rownum in the last fetch; INSERT 4; the values named by their columns. */
    private void modify(Cursor c, int op, int rownum, List<Rpc.Param> values) throws IOException, SQLException
    {
        if (op == 4)
        {
            c.rs.moveToInsertRow();
        }
        else
        {
            c.rs.absolute(c.fetched + rownum - 1);
        }
        for (Rpc.Param v : values)
        {
            c.rs.updateObject(v.name.substring(1), v.value);
        }
        if (op == 1)
        {
            c.rs.updateRow();
        }
        else if (op == 2)
        {
            c.rs.deleteRow();
        }
        else
        {
            c.rs.insertRow();
            c.rs.moveToCurrentRow();
        }
        session.writer.done(TokenWriter.DONE_COUNT, op == 1 ? 0xC5 : op == 2 ? 0xC4 : 0xC3, 1);
    }

    /** COLMETADATA of the cursor's columns and ROWSTAT, and COLINFO marking ROWSTAT hidden. */
    private int[][] metadata(Cursor c) throws IOException, SQLException
    {
        ResultSetMetaData md = c.rs.getMetaData();
        int n = md.getColumnCount();
        int[][] cols = session.writer.colMetadata((ResultSetMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ResultSetMetaData.class}, (proxy, m, args) ->
            {
                if (m.getName().equals("getColumnCount"))
                {
                    return n + 1;
                }
                if (args == null || !(args[0] instanceof Integer) || (Integer) args[0] <= n)
                {
                    return invoke(md, m, args);
                }
                switch (m.getName())
                {
                    case "getColumnType": return Types.INTEGER;
                    case "getPrecision": return 10;
                    case "getScale": return 0;
                    case "isNullable": return ResultSetMetaData.columnNoNulls;
                    case "isAutoIncrement": return false;
                    case "getColumnTypeName": return "INTEGER";
                    default: return "ROWSTAT";
                }
            }), session.conn);
        TokenWriter w = session.writer;
        w.b(0xA5);
        w.u16(3 * (n + 1));
        for (int i = 1; i <= n + 1; i++)
        {
            w.b(i);
            w.b(0);
            w.b(i > n ? 0x08 : 0);
        }
        return cols;
    }

    /** A ROW of the current row with ROWSTAT 1 (fetched) last. */
    private void row(ResultSet rs, int[][] cols) throws IOException, SQLException
    {
        int n = cols.length - 1;
        boolean[] last = new boolean[1];
        session.writer.row((ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultSet.class},
            (proxy, m, args) ->
            {
                if (m.getName().equals("wasNull") && last[0])
                {
                    return false;
                }
                last[0] = args != null && args[0] instanceof Integer && (Integer) args[0] > n;
                return !last[0] ? invoke(rs, m, args) : m.getReturnType() == int.class ? (Object) 1 : (Object) 1L;
            }), cols);
    }

    private static Object invoke(Object target, java.lang.reflect.Method m, Object[] args) throws Throwable
    {
        try
        {
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
