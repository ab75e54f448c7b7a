/*
 * The stand-in for SQL Server used by the tests and trials (not a real server): a small TDS 7.3
 * server on a loopback port that hands every statement to an in-process HSQLDB database and
 * encodes HSQLDB's answers as TDS tokens.
 *
 * Command line: [PORT [USER [PASSWORD]]], defaults 1433, sa, standin. The user and password become
 * the HSQLDB login that LOGIN7 must give. Flags after them are StandInOptions (instance, routing,
 * encryption).
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements AutoCloseable
{
    public static final String DEFAULT_USER = "sa";
    public static final String DEFAULT_PASSWORD = "standin";
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final ServerSocket listener;
    private final String url;
    private final String user;
    private final Connection holder;
    private final Set<ClientSession> sessions = ConcurrentHashMap.newKeySet();
    private final Thread acceptor;
    final StandInOptions options;
    /** The HSQLDB name and password of each login the stand-in created or saw created, by upper-case name, for NTLM. */
    final Map<String, String[]> passwords = new ConcurrentHashMap<>();
    private static final Pattern CREATE_USER =
        Pattern.compile("(?is)^CREATE\\s+USER\\s+(?:\"([^\"]+)\"|([\\w$#@]+))\\s+PASSWORD\\s+'((?:[^']|'')*)'.*");

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1433;
        String user = args.length > 1 ? args[1] : DEFAULT_USER;
        String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
        StandInServer server = new StandInServer(port, user, password,
            StandInOptions.parse(Arrays.copyOfRange(args, Math.min(3, args.length), args.length)));
        System.out.println("Stand-in SQL Server (HSQLDB behind it, not a real server) listening on 127.0.0.1:"
            + server.getPort() + ", login " + user + " / " + password);
        server.acceptor.join();
    }

    /** Starts a stand-in on the port (0 = a free one) with the default login. */
    public static StandInServer start(int port) throws IOException, SQLException
    {
        return start(port, DEFAULT_USER, DEFAULT_PASSWORD, new StandInOptions());
    }

    public static StandInServer start(int port, String user, String password, StandInOptions options)
        throws IOException, SQLException
    {
        return new StandInServer(port, user, password, options);
    }

    private StandInServer(int port, String user, String password, StandInOptions options)
        throws IOException, SQLException
    {
        this.options = options;
        if (options.encryption != StandInOptions.ENCRYPT_NOT_SUP)
        {
            options.sslContext();
        }
        url = "jdbc:hsqldb:mem:standin" + COUNT.incrementAndGet() + ";sql.syntax_mss=true";
        holder = connectAs(url, "SA", "");
        try (Statement st = holder.createStatement())
        {
            String pw = "'" + password.replace("'", "''") + "'";
            st.execute("ALTER USER SA SET PASSWORD " + pw);
            TokenWriter.createTypes(st);
            if (user.equalsIgnoreCase("SA"))
            {
                user = "SA";
            }
            else
            {
                st.execute("CREATE USER \"" + user.replace("\"", "\"\"") + "\" PASSWORD " + pw + " ADMIN");
            }
        }
        this.user = user;
        passwords.put(user.toUpperCase(), new String[] {user, password});
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "stand-in acceptor " + listener.getLocalPort());
        acceptor.start();
        try
        {
            if (options.instance != null)
            {
                BrowserService.register(options.browserPort, options.name, options.instance, getPort());
            }
        }
        catch (IOException e)
        {
            listener.close();
            throw e;
        }
    }

    private static Connection connectAs(String url, String user, String password) throws SQLException
    {
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        return new org.hsqldb.jdbc.JDBCDriver().connect(url, p);
    }

    /** Opens an HSQLDB session for a LOGIN7 user and password; a wrong login fails here. */
    Connection login(String loginUser, String password) throws SQLException
    {
        return connectAs(url + ";ifexists=true", loginUser.equalsIgnoreCase(user) ? user : loginUser, password);
    }

    /** Keeps the password of a CREATE USER statement for NTLM logins. */
    void noteUser(String sql)
    {
        Matcher m = CREATE_USER.matcher(sql);
        if (m.matches())
        {
            String name = m.group(1) != null ? m.group(1) : m.group(2).toUpperCase();
            passwords.put(name.toUpperCase(), new String[] {name, m.group(3).replace("''", "'")});
        }
    }

    public int getPort()
    {
        return listener.getLocalPort();
    }

    private void acceptLoop()
    {
        while (!listener.isClosed())
        {
            try
            {
                Socket s = listener.accept();
                ClientSession session = new ClientSession(this, s);
                sessions.add(session);
                Thread t = new Thread(session, "stand-in client " + s.getPort());
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                if (!listener.isClosed())
                {
                    e.printStackTrace();
                }
            }
        }
    }

    void ended(ClientSession session)
    {
        sessions.remove(session);
    }

    @Override
    public void close() throws IOException
    {
        listener.close();
        if (options.instance != null)
        {
            BrowserService.unregister(options.browserPort, options.instance);
        }
        for (ClientSession s : sessions)
        {
            s.close();
        }
        try (Statement st = holder.createStatement())
        {
            st.execute("SHUTDOWN");
        }
        catch (SQLException e)
        {
            // already down
        }
    }
}
