/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): one client
 * connection. Reads PRELOGIN, LOGIN7, SQL batches and ATTENTION; runs each statement on the
 * session's own HSQLDB connection and writes the results as TDS tokens.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClientSession implements Runnable
{
    private static final Pattern SET = Pattern.compile("(?is)^SET\\s+(ROWCOUNT\\s+(\\d+)|TEXTSIZE\\s+-?\\d+"
        + "|FMTONLY\\s+(ON|OFF)|IMPLICIT_TRANSACTIONS\\s+(ON|OFF)|TRANSACTION\\s+ISOLATION\\s+LEVEL\\s+"
        + "(READ\\s+UNCOMMITTED|READ\\s+COMMITTED|REPEATABLE\\s+READ|SERIALIZABLE|SNAPSHOT))(?![\\w@#$])\\s*");
    private static final Pattern FMTONLY_OFF = Pattern.compile("(?is)\\s+SET\\s+FMTONLY\\s+OFF\\s*$");
    private static final Pattern USE = Pattern.compile("(?is)^USE\\s+(?:\\[((?:[^\\]]|\\]\\])*)\\]|([\\w@#$]+))$");
    private static final Pattern WAITFOR =
        Pattern.compile("(?is)^WAITFOR\\s+DELAY\\s+'(\\d+):(\\d+)(?::(\\d+)(?:\\.(\\d+))?)?'$");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w$#@]*");
    private static final Pattern EXECUTE_AS = Pattern.compile("(?is)^EXEC(?:UTE)?\\s+AS\\s+LOGIN\\s*=\\s*N?'((?:[^']|'')*)'$");

    private final StandInServer server;
    private final Socket socket;
    private final TlsChannel tls;
    private final DataInputStream in;
    final TokenWriter writer;
    private final Object lock = new Object();
    Connection conn;
    /** The values bound to the statement running now (RPC); null in a SQL batch. */
    Rpc.Bound params;
    final Transactions tx = new Transactions(this);
    private final Rpc rpc = new Rpc(this);
    private final Procedures procedures = new Procedures(this);
    private final Bulk bulk = new Bulk(this);
    private String database = "master";
    /** The login's user and password, and the sessions an EXECUTE AS set aside for REVERT. */
    private String user, password;
    /** LOGIN7's AppName and ClientPID, what APP_NAME() and HOST_ID() give, as SQL literals. */
    private String appName = "''", hostId = "''";
    /** The NTLM exchange of an integrated login under way. */
    private NtlmCheck ntlm;
    private final ArrayDeque<Connection> reverts = new ArrayDeque<>();
    private int rowCount;
    private boolean fmtOnly;
    volatile boolean cancelled;
    private volatile Statement current;
    private Thread worker;

    ClientSession(StandInServer server, Socket socket) throws IOException
    {
        this.server = server;
        this.socket = socket;
        tls = new TlsChannel(socket);
        in = new DataInputStream(tls.in);
        writer = new TokenWriter(tls.out);
    }

    @Override
    public void run()
    {
        try
        {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            byte[] header = new byte[8];
            while (true)
            {
                payload.reset();
                int status;
                do
                {
                    in.readFully(header);
                    status = header[1];
                    byte[] part = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
                    in.readFully(part);
                    payload.write(part);
                }
                while ((status & 1) == 0);
                if ((status & 2) != 0)
                {
                    continue; // the client dropped the message (status IGNORE): no reply
                }
                int type = header[0];
                if (type == 6)
                {
                    attention();
                    continue;
                }
                awaitWorker();
                if (type == 0x12)
                {
                    preLogin(payload.toByteArray());
                }
                else if (type == 0x10 || type == 0x11 && ntlm != null)
                {
                    if (!login(type == 0x10 ? payload.toByteArray() : ntlm.login, type == 0x11 ? payload.toByteArray() : null))
                    {
                        break;
                    }
                }
                else if ((type == 3 || type == 7 || type == 14) && conn != null)
                {
                    byte[] p = payload.toByteArray();
                    worker = new Thread(() -> runBatch(p, type), Thread.currentThread().getName() + " rpc");
                    worker.start();
                }
                else if (type == 1 && conn != null)
                {
                    byte[] p = payload.toByteArray();
                    int start = allHeaders(p);
                    String text = new String(p, start, p.length - start, StandardCharsets.UTF_16LE);
                    worker = new Thread(() -> runBatch(text, 1), Thread.currentThread().getName() + " batch");
                    worker.start();
                }
                else
                {
                    writer.error(50000, 16, "The stand-in does not take TDS message type " + type);
                    writer.endMessage();
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client went away
        }
        finally
        {
            close();
        }
    }

    void close()
    {
        server.ended(this);
        synchronized (lock)
        {
            cancelled = true;
            lock.notifyAll();
        }
        try
        {
            socket.close();
            if (conn != null)
            {
                conn.close();
            }
            for (Connection c : reverts)
            {
                c.close();
            }
        }
        catch (IOException | SQLException e)
        {
            // closing anyway
        }
    }

    private void awaitWorker() throws InterruptedException
    {
        if (worker != null)
        {
            worker.join();
            worker = null;
        }
    }

    /**
     * PRELOGIN: answers the client's ENCRYPTION after the stand-in's setting and its INSTOPT, then
     * runs the TLS handshake where encryption was agreed; a client that cannot encrypt where the
     * stand-in requires it is told so and the connection ends.
     */
    private void preLogin(byte[] p) throws IOException
    {
        int client = StandInOptions.ENCRYPT_NOT_SUP;
        String instance = "";
        for (int i = 0; i + 4 < p.length && p[i] != (byte) 0xFF; i += 5)
        {
            int off = (p[i + 1] & 0xFF) << 8 | p[i + 2] & 0xFF, len = (p[i + 3] & 0xFF) << 8 | p[i + 4] & 0xFF;
            if (p[i] == 1 && len > 0 && off < p.length)
            {
                client = p[off] & 0xFF;
            }
            else if (p[i] == 2 && off + len <= p.length)
            {
                instance = new String(p, off, len, StandardCharsets.ISO_8859_1).replace("\0", "");
            }
        }
        StandInOptions o = server.options;
        int answer = o.answer(client);
        boolean otherInstance = !instance.isEmpty()
            && !instance.equalsIgnoreCase(o.instance == null ? "MSSQLSERVER" : o.instance);
        // The VERSION is fixed and the MARS byte is answered off whatever the client's PRELOGIN
        // asked, unlike SQL Server, which reports its own build and can grant MARS.
        byte[] r = {0, 0, 26, 0, 6, 1, 0, 32, 0, 1, 2, 0, 33, 0, 1, 3, 0, 34, 0, 0, 4, 0, 34, 0, 1, (byte) 0xFF,
            10, 50, 0x06, 0x40, 0, 0, // VERSION 10.50.1600
            (byte) answer, // ENCRYPTION
            (byte) (otherInstance ? 1 : 0), // INSTOPT
            0}; // MARS off
        writer.bytes(r);
        writer.endMessage();
        if (answer != StandInOptions.ENCRYPT_NOT_SUP)
        {
            if (client == StandInOptions.ENCRYPT_NOT_SUP)
            {
                throw new IOException("the client cannot encrypt");
            }
            tls.handshake(o.sslContext(), answer == StandInOptions.ENCRYPT_OFF);
        }
    }

    private static String loginText(byte[] p, int at)
    {
        int off = (int) Rpc.le(p, at, 2);
        int len = (int) Rpc.le(p, at + 2, 2) * 2;
        return off + len <= p.length ? new String(p, off, len, StandardCharsets.UTF_16LE) : "";
    }

    /**
     * LOGIN7: the user and password open the HSQLDB session; the database selects a schema. With
     * integrated security the SSPI data's NTLM NEGOTIATE is answered with a CHALLENGE, and the
     * client's SSPI message (sspi) proves the user whose known password then opens the session.
     */
    private boolean login(byte[] p, byte[] sspi) throws IOException
    {
        boolean encrypted = tls.encrypted();
        tls.loginRead();
        if (sspi == null && !encrypted && (server.options.encryption & 1) != 0)
        {
            return refuse(18456, 14, "Login failed: the server requires encryption.");
        }
        String user = loginText(p, 40);
        int off = (int) Rpc.le(p, 44, 2);
        int len = (int) Rpc.le(p, 46, 2) * 2;
        byte[] pw = new byte[Math.min(len, Math.max(0, p.length - off))];
        for (int i = 0; i < pw.length; i++)
        {
            int b = (p[off + i] & 0xFF) ^ 0xA5;
            pw[i] = (byte) ((b << 4 | b >> 4) & 0xFF);
        }
        if ((p[25] & 0x80) != 0 && sspi == null)
        {
            if (len > 0)
            {
                return refuse(18456, 14, "Login failed: an integrated login carries a password.");
            }
            ntlm = new NtlmCheck(p);
            byte[] challenge = ntlm.challenge();
            writer.b(0xED);
            writer.u16(challenge.length);
            writer.bytes(challenge);
            writer.endMessage();
            return true;
        }
        if (sspi != null)
        {
            try
            {
                String[] proven = ntlm.verify(sspi, server.passwords);
                user = proven[0];
                pw = proven[1] == null ? null : proven[1].getBytes(StandardCharsets.UTF_16LE);
            }
            catch (java.security.GeneralSecurityException | RuntimeException e)
            {
                pw = null;
            }
            ntlm = null;
        }
        String db = loginText(p, 68);
        int packetSize = (int) Rpc.le(p, 8, 4);
        try
        {
            if (pw == null)
            {
                throw new SQLException("NTLM response not proven");
            }
            conn = server.login(user, new String(pw, StandardCharsets.UTF_16LE));
            this.user = user;
            appName = "'" + loginText(p, 48).replace("'", "''") + "'";
            hostId = "'" + Rpc.le(p, 16, 4) + "'";
            password = new String(pw, StandardCharsets.UTF_16LE);
        }
        catch (SQLException e)
        {
            return refuse(18456, 14, "Login failed for user '" + user + "'.");
        }
        try
        {
            useDatabase(db.isEmpty() ? "master" : db);
        }
        catch (SQLException e)
        {
            return refuse(4060, 11, "Cannot open database \"" + db + "\" requested by the login. "
                + e.getMessage());
        }
        writer.loginAck("Stand-in SQL Server", server.options.major, 50, 1600);
        if ((p[26] & 0x20) != 0 && server.options.routeHost != null)
        {
            // ApplicationIntent=ReadOnly (TypeFlags fReadOnlyIntent): route the client on
            writer.envRouting(server.options.routeHost, server.options.routePort);
            writer.done(0, 0, 0);
            writer.endMessage();
            return true;
        }
        writer.envChange(1, database, "master");
        // The language is always us_english, unlike SQL Server, which sends the login's default
        // language.
        writer.envChange(2, "us_english", "");
        // The packet size the client asked for is only echoed as the old value, and the fixed
        // TokenWriter.PACKET_SIZE goes out as the new one, unlike SQL Server, which grants a
        // requested size within its allowed range.
        writer.envChange(4, String.valueOf(TokenWriter.PACKET_SIZE), String.valueOf(packetSize));
        writer.envCollation();
        writer.done(0, 0, 0);
        writer.endMessage();
        return true;
    }

    /** Answers a login with the error; the connection then ends. */
    private boolean refuse(int number, int severity, String text) throws IOException
    {
        writer.error(number, severity, text);
        writer.endMessage();
        return false;
    }

    /** The length of ALL_HEADERS at the start of a request, or 0 where there is none. */
    private static int allHeaders(byte[] p)
    {
        if (p.length < 4)
        {
            return 0;
        }
        long total = Rpc.le(p, 0, 4);
        return total >= 4 && total <= Math.min(p.length, 1024) && (total - 4) % 2 == 0 ? (int) total : 0;
    }

    /** Selects the HSQLDB schema for a database name ("master" is PUBLIC); a new name makes one. */
    private void useDatabase(String db) throws SQLException
    {
        String schema = db.equalsIgnoreCase("master") ? "PUBLIC"
            : NAME.matcher(db).matches() ? db.toUpperCase() : db;
        String quoted = "\"" + schema.replace("\"", "\"\"") + "\"";
        try (Statement st = conn.createStatement())
        {
            try
            {
                st.execute("SET SCHEMA " + quoted);
            }
            catch (SQLException e)
            {
                // A database name with no schema yet gets a new schema here instead of an error,
                // so login and USE go on, unlike SQL Server, which refuses a database that does
                // not exist.
                st.execute("CREATE SCHEMA " + quoted + " AUTHORIZATION DBA");
                st.execute("SET SCHEMA " + quoted);
                TokenWriter.createTypes(st);
            }
        }
        database = db;
    }

    /** Runs a SQL batch (type 1, text), an RPC (3), a bulk load (7) or a transaction-manager request (14) and ends its reply. */
    private void runBatch(Object request, int type)
    {
        try
        {
            if (type != 1)
            {
                byte[] p = (byte[]) request;
                if (type == 3)
                {
                    rpc.request(p, allHeaders(p));
                }
                else if (type == 7)
                {
                    bulk.load(p);
                }
                else
                {
                    tx.request(p, allHeaders(p));
                }
            }
            if (type == 1 && ((String) request).trim().isEmpty())
            {
                writer.done(0, 0, 0); // SQL Server answers an empty batch with a DONE
            }
            for (String s : type == 1 ? SqlText.split((String) request) : List.<String>of())
            {
                synchronized (lock)
                {
                    if (cancelled)
                    {
                        break;
                    }
                }
                statement(s.trim());
            }
            if (takeCancel())
            {
                writer.endAttention();
            }
            else
            {
                writer.endMessage();
            }
        }
        catch (IOException e)
        {
            close();
        }
    }

    /** ATTENTION: stops the running statement; the reply ends with a DONE with the attention bit. */
    private void attention() throws IOException, InterruptedException
    {
        synchronized (lock)
        {
            cancelled = true;
            lock.notifyAll();
        }
        Statement s = current;
        if (s != null)
        {
            try
            {
                s.cancel();
            }
            catch (SQLException e)
            {
                // it ends anyway
            }
        }
        awaitWorker();
        if (takeCancel())
        {
            writer.done(TokenWriter.DONE_ATTN, 0, 0);
            writer.endMessage();
        }
    }

    /** Whether an attention came that no reply has answered yet; it is answered now. */
    private boolean takeCancel()
    {
        synchronized (lock)
        {
            boolean attn = cancelled;
            cancelled = false;
            return attn;
        }
    }

    void statement(String s) throws IOException
    {
        Matcher m;
        try
        {
            for (int n = 1; n > 0; s = s.substring(n))
            {
                n = (m = SET.matcher(s)).lookingAt() ? m.end() : tx.control(s);
                if (m.lookingAt())
                {
                    set(m);
                    writer.done(0, 0, 0);
                }
            }
        }
        catch (SQLException e)
        {
            writer.error(errorNumber(e), 16, e.getMessage());
            return;
        }
        if (s.isEmpty())
        {
            return;
        }
        boolean fmtOnlyOff = (m = FMTONLY_OFF.matcher(s)).find();
        if (fmtOnlyOff)
        {
            s = s.substring(0, m.start());
        }
        try
        {
            if ((m = USE.matcher(s)).matches())
            {
                String old = database;
                useDatabase(m.group(1) != null ? m.group(1).replace("]]", "]") : m.group(2));
                writer.envChange(1, database, old);
                writer.message(false, 5701, 1, 0, "Changed database context to '" + database + "'.", 1);
                writer.done(0, 0, 0);
            }
            else if ((m = WAITFOR.matcher(s)).matches())
            {
                waitFor(m);
            }
            else if ((m = Bulk.INSERT_BULK.matcher(s)).matches())
            {
                tx.before(s);
                bulk.start(m);
            }
            else if ((m = EXECUTE_AS.matcher(s)).matches() || s.equalsIgnoreCase("REVERT"))
            {
                impersonate(m.matches() ? m.group(1).replace("''", "'") : null);
                writer.done(0, 0, 0);
            }
            else
            {
                tx.before(s);
                server.noteUser(s);
                execute(SqlText.functions(SqlText.identity(SqlText.brackets(s)), tx.depth())
                    .replaceAll("(?i)@@MAX_PRECISION", "38")
                    .replaceAll("(?i)@@SERVERNAME", Matcher.quoteReplacement(server.options.serverLiteral()))
                    .replaceAll("(?i)\\bAPP_NAME\\s*\\(\\s*\\)", Matcher.quoteReplacement(appName))
                    .replaceAll("(?i)\\bHOST_ID\\s*\\(\\s*\\)", hostId));
            }
        }
        catch (SQLException | RuntimeException e)
        {
            if (!cancelled)
            {
                // Every statement error goes out with severity 16, and 50000 where a
                // RuntimeException carries no number, unlike SQL Server, whose severity and number
                // depend on the error.
                writer.error(e instanceof SQLException ? errorNumber((SQLException) e) : 50000, 16,
                    String.valueOf(e.getMessage()));
            }
        }
        if (fmtOnlyOff)
        {
            fmtOnly = false;
            writer.done(0, 0, 0);
        }
    }

    private void set(Matcher m)
    {
        String what = m.group(1).toUpperCase();
        // SET TEXTSIZE matches the pattern but takes no branch here, so it changes nothing, unlike
        // SQL Server, which then cuts long text values to that size.
        if (m.group(2) != null)
        {
            // ROWCOUNT only reaches Statement.setMaxRows in execute, so it caps result rows but
            // not the rows an UPDATE or DELETE touches, unlike SQL Server, where SET ROWCOUNT
            // limits those too.
            rowCount = Integer.parseInt(m.group(2));
        }
        else if (m.group(3) != null)
        {
            fmtOnly = m.group(3).equalsIgnoreCase("ON");
        }
        else if (m.group(4) != null || m.group(5) != null)
        {
            try
            {
                if (m.group(4) != null)
                {
                    tx.implicit(m.group(4).equalsIgnoreCase("ON"));
                }
                else
                {
                    // SNAPSHOT falls through to the last choice, SERIALIZABLE, unlike SQL Server,
                    // which runs snapshot isolation as a level of its own.
                    conn.setTransactionIsolation(what.contains("UNCOMMITTED") ? Connection.TRANSACTION_READ_UNCOMMITTED
                        : what.contains("COMMITTED") ? Connection.TRANSACTION_READ_COMMITTED
                        : what.contains("REPEATABLE") ? Connection.TRANSACTION_REPEATABLE_READ
                        : Connection.TRANSACTION_SERIALIZABLE);
                }
            }
            catch (SQLException e)
            {
                // accepted as SQL Server would
            }
        }
    }

    /**
     * EXECUTE AS LOGIN: a new HSQLDB session of the login takes the login named (SET SESSION
     * AUTHORIZATION) and the current one is set aside; REVERT (login null) goes back to it.
     */
    private void impersonate(String login) throws SQLException
    {
        Connection next;
        if (login == null)
        {
            if (reverts.isEmpty())
            {
                throw new SQLException("There is no EXECUTE AS to revert.", "42000", 15357);
            }
            conn.close();
            next = reverts.pop();
        }
        else
        {
            next = server.login(user, password);
            try (PreparedStatement ps = next.prepareStatement("SET SESSION AUTHORIZATION ?"))
            {
                ps.setString(1, NAME.matcher(login).matches() ? login.toUpperCase() : login);
                ps.execute();
            }
            catch (SQLException e)
            {
                next.close();
                throw new SQLException("Cannot execute as the server principal because the principal \"" + login
                    + "\" does not exist, this type of principal cannot be impersonated, or you do not have permission.",
                    "42000", 15406);
            }
            next.setAutoCommit(conn.getAutoCommit());
            reverts.push(conn);
        }
        conn = next;
        useDatabase(database);
    }

    private void waitFor(Matcher m) throws IOException
    {
        long ms = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
            + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)))) * 1000
            + (m.group(4) == null ? 0 : Long.parseLong((m.group(4) + "00").substring(0, 3)));
        long until = System.currentTimeMillis() + ms;
        synchronized (lock)
        {
            long left;
            while (!cancelled && (left = until - System.currentTimeMillis()) > 0)
            {
                try
                {
                    lock.wait(left);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
            if (cancelled)
            {
                return;
            }
        }
        writer.done(0, 0, 0);
    }

    private void execute(String sql) throws IOException, SQLException
    {
        if (fmtOnly)
        {
            try (PreparedStatement ps = conn.prepareStatement(sql))
            {
                ResultSetMetaData md = ps.getMetaData();
                if (md != null && md.getColumnCount() > 0)
                {
                    writer.colMetadata(md, conn);
                    writer.done(TokenWriter.DONE_COUNT, TokenWriter.CMD_SELECT, 0);
                }
                else
                {
                    writer.done(0, 0, 0);
                }
            }
            return;
        }
        try (Statement st = procedures.prepare(sql))
        {
            current = st;
            st.setMaxRows(rowCount);
            for (boolean isResult = procedures.execute(st);; isResult = st.getMoreResults())
            {
                if (isResult)
                {
                    try (ResultSet rs = st.getResultSet())
                    {
                        int[][] cols = writer.colMetadata(rs.getMetaData(), conn);
                        long n = 0;
                        while (!cancelled && rs.next())
                        {
                            writer.row(rs, cols);
                            n++;
                        }
                        writer.done(TokenWriter.DONE_COUNT, TokenWriter.CMD_SELECT, n);
                    }
                    continue;
                }
                int count = st.getUpdateCount();
                if (count < 0)
                {
                    procedures.outputs(st);
                    break;
                }
                int cmd = command(sql);
                writer.done(cmd == 0 ? 0 : TokenWriter.DONE_COUNT, cmd, cmd == 0 ? 0 : count);
            }
        }
        finally
        {
            current = null;
        }
    }

    /** The DONE CurCmd of a statement that counts rows (INSERT, DELETE, UPDATE), else 0. */
    private static int command(String sql)
    {
        String word = sql.trim().split("[\\s(]", 2)[0].toUpperCase();
        return word.equals("INSERT") ? 0xC3 : word.equals("DELETE") ? 0xC4
            : word.equals("UPDATE") || word.equals("MERGE") ? 0xC5 : 0;
    }

    /** The number a stand-in error carries, else the SQL Server error number nearest to HSQLDB's SQLSTATE. */
    static int errorNumber(SQLException e)
    {
        String state = String.valueOf(e.getSQLState());
        if (e.getErrorCode() > 0)
        {
            return e.getErrorCode();
        }
        switch (state)
        {
            case "42501": return 208;
            case "42504": return 2714;
            case "23505": return 2627;
            case "23502": return 515;
            case "23503": return 547;
            case "22001": return 8152;
            case "22012": return 8134;
            case "22018": return 245;
            case "40001": return 1205;
            // SQLSTATEs not listed become 102 in class 42 and 50000 otherwise, unlike SQL Server,
            // which reports the specific number of each error.
            default: return state.startsWith("42") ? 102 : 50000;
        }
    }
}
