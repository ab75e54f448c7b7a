/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): a session's
 * transactions. BEGIN/SAVE/COMMIT/ROLLBACK TRAN, IF @@TRANCOUNT, SET IMPLICIT_TRANSACTIONS and the
 * transaction-manager request (packet type 0x0E) become HSQLDB commits, rollbacks and savepoints;
 * the replies carry ENVCHANGE 8 (begin), 9 (commit) and 10 (rollback) as SQL Server sends them.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Transactions
{
    private static final AtomicLong DESCRIPTORS = new AtomicLong(0x1000);
    private static final String NAME = "(?:\\s+(?:\\[((?:[^\\]]|\\]\\])*)\\]|(?!(?:BEGIN|COMMIT|ROLLBACK|SAVE|SET|IF"
        + "|END|SELECT|INSERT|UPDATE|DELETE|EXEC|EXECUTE)\\b)([\\w@#$]+)))?";
    private static final Pattern CONTROL = Pattern.compile("(?is)^(?:(IF\\s+@@TRANCOUNT\\s*([>=])\\s*0\\s*)"
        + "|(?:(BEGIN\\s+TRAN(?:SACTION)?" + NAME + ")|(COMMIT(?:\\s+TRAN(?:SACTION)?|\\s+WORK)?" + NAME + ")"
        + "|(ROLLBACK(?:\\s+TRAN(?:SACTION)?|\\s+WORK)?" + NAME + ")|(SAVE\\s+TRAN(?:SACTION)?" + NAME + ")"
        + "|(BEGIN(?!\\s+TRAN)\\b)|(END\\b))(?![\\w@#$])\\s*;?\\s*)");
    private static final int[] LEVELS = {Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_READ_UNCOMMITTED,
        Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ,
        Connection.TRANSACTION_SERIALIZABLE, Connection.TRANSACTION_SERIALIZABLE};

    private final ClientSession session;
    private final Map<String, Savepoint> savepoints = new HashMap<>();
    private long descriptor;
    private int depth;
    private boolean implicit;

    Transactions(ClientSession session)
    {
        this.session = session;
    }

    /** @@TRANCOUNT */
    int depth()
    {
        return depth;
    }

    void implicit(boolean on) throws SQLException
    {
        implicit = on;
        session.conn.setAutoCommit(!on && depth == 0);
    }

    private void isolation(int level)
    {
        try
        {
            session.conn.setTransactionIsolation(level);
        }
        catch (SQLException e)
        {
            // kept as it was, as SET TRANSACTION ISOLATION LEVEL does
        }
    }

    /**
     * Runs the transaction statement (or IF @@TRANCOUNT with the statement or BEGIN ... END block
     * it governs) at the start of s; gives its length, or 0 where s starts with none.
     */
    int control(String s) throws IOException, SQLException
    {
        return control(s, true);
    }

    private int control(String s, boolean run) throws IOException, SQLException
    {
        Matcher m = CONTROL.matcher(s);
        if (!m.lookingAt())
        {
            return 0;
        }
        int end = m.end();
        // Unlike SQL Server, IF here tests only @@TRANCOUNT > 0 or = 0, and may govern only a
        // transaction statement or a BEGIN ... END block of them.
        if (m.group(1) != null)
        {
            boolean yes = run && (m.group(2).equals(">") ? depth > 0 : depth == 0);
            int n = control(s.substring(end), yes);
            if (run && !yes)
            {
                session.writer.done(0, 0, 0);
            }
            if (n == 0 && yes)
            {
                throw new SQLException("The stand-in takes IF @@TRANCOUNT only before a transaction statement", "42000");
            }
            return end + n;
        }
        if (m.group(15) != null)
        {
            for (int n; (n = control(s.substring(end), run)) > 0; end += n)
            {
                if (s.regionMatches(true, end, "END", 0, 3))
                {
                    return end + n;
                }
            }
            throw new SQLException("BEGIN without END", "42000");
        }
        if (!run || m.group(16) != null)
        {
            return end;
        }
        String name = null;
        for (int g = 4; g <= 14; g += 3)
        {
            name = m.group(g) != null ? m.group(g).replace("]]", "]") : m.group(g + 1) != null ? m.group(g + 1) : name;
        }
        if (m.group(3) != null)
        {
            if (implicit && depth == 0)
            {
                begin(); // the implicit transaction opens first, so BEGIN TRAN makes @@TRANCOUNT 2
            }
            begin();
        }
        else if (m.group(6) != null)
        {
            commit(true);
        }
        else if (m.group(12) != null)
        {
            save(name);
        }
        else
        {
            rollback(name);
        }
        session.writer.done(0, 0, 0);
        return end;
    }

    /** Before a statement: in implicit mode one that touches data opens a transaction. */
    void before(String sql) throws IOException
    {
        // Here any statement outside this short list opens an implicit transaction, EXEC included,
        // while SQL Server opens one only for a fixed set such as INSERT, UPDATE, DELETE, CREATE
        // and SELECT from a table.
        if (implicit && depth == 0 && !sql.matches("(?is)^(SET|USE|WAITFOR|PRINT|DECLARE)\\b.*")
            && !(sql.matches("(?is)^SELECT\\b.*") && !sql.matches("(?is).*\\bFROM\\b.*")))
        {
            begin();
        }
    }

    private void begin() throws IOException
    {
        if (depth++ == 0)
        {
            try
            {
                session.conn.setAutoCommit(false);
            }
            catch (SQLException e)
            {
                // already in a transaction
            }
            descriptor = DESCRIPTORS.incrementAndGet();
            session.writer.envChange(8, descriptor, 0);
        }
    }

    private void commit(boolean nested) throws IOException, SQLException
    {
        if (depth == 0)
        {
            throw new SQLException("The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.", "25000", 3902);
        }
        if (nested && --depth > 0)
        {
            return;
        }
        depth = 0;
        session.conn.commit();
        ended(9);
    }

    private void rollback(String name) throws IOException, SQLException
    {
        if (depth == 0)
        {
            throw new SQLException("The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.", "25000", 3903);
        }
        if (name != null && !name.isEmpty())
        {
            // BEGIN TRAN keeps no name, so BEGIN TRAN t then ROLLBACK TRAN t fails with 6401 here,
            // where SQL Server rolls back the whole transaction; upper-casing also makes names
            // match whatever their case.
            Savepoint sp = savepoints.get(name.toUpperCase());
            if (sp == null)
            {
                throw new SQLException("Cannot roll back " + name + ". No transaction or savepoint of that name was found.",
                    "25000", 6401);
            }
            session.conn.rollback(sp);
            return;
        }
        depth = 0;
        session.conn.rollback();
        ended(10);
    }

    private void save(String name) throws IOException, SQLException
    {
        if (depth == 0)
        {
            throw new SQLException("Cannot use SAVE TRANSACTION outside a transaction.", "25000", 628);
        }
        savepoints.put(name.toUpperCase(), session.conn.setSavepoint(name));
    }

    private void ended(int type) throws IOException, SQLException
    {
        savepoints.clear();
        session.writer.envChange(type, 0, descriptor);
        descriptor = 0;
        session.conn.setAutoCommit(!implicit);
    }

    /** A transaction-manager request: USHORT type, then its fields (MS-TDS TM_* requests). */
    void request(byte[] p, int at) throws IOException
    {
        int type = (int) Rpc.le(p, at, 2);
        at += 2;
        try
        {
            if (type == 5)
            {
                if (p.length > at && p[at] != 0)
                {
                    isolation(LEVELS[Math.min(p[at], 5)]);
                }
                begin();
            }
            else if (type == 7 || type == 8 || type == 9)
            {
                int len = at < p.length ? p[at] & 0xFF : 0;
                String name = new String(p, at + 1, Math.min(len, p.length - at - 1), StandardCharsets.UTF_16LE);
                at += 1 + len;
                if (type == 9)
                {
                    save(name);
                }
                else if (type == 7)
                {
                    commit(false);
                }
                else
                {
                    rollback(name);
                }
                if (type != 9 && at + 1 < p.length && p[at] == 1)
                {
                    if (p[at + 1] != 0)
                    {
                        isolation(LEVELS[Math.min(p[at + 1], 5)]);
                    }
                    begin();
                }
            }
            else
            {
                throw new SQLException("The stand-in does not take transaction-manager request " + type, "42000");
            }
            session.writer.done(0, 0, 0);
        }
        catch (SQLException e)
        {
            session.writer.error(e.getErrorCode() > 0 ? e.getErrorCode() : 50000, 16, e.getMessage());
        }
    }
}
