/*
 * Checks connecting through DriverManager. It covers the catalog and validity of a live
 * connection, what closing does to open statements and result sets, and a connection whose server
 * goes away. It also covers how URL and Properties values combine, login fields that reach the
 * server, and the error numbers and SQL states of failed connections.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stubs.StandInServer;

class ConnectTest extends ServerFixture
{
    @Test
    void connectsReportsItsDatabaseAndCloses() throws Exception
    {
        Connection c = connect(";databaseName=conn1");
        assertEquals("conn1", c.getCatalog());
        assertTrue(c.isValid(5));
        assertTrue(c.getMetaData().getDatabaseMajorVersion() >= 9);
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select 1 from (values (1), (2)) v(x)");
        // Closing the connection while a statement and an unread result set are open must close
        // both, so rs.next fails afterwards.
        c.close();
        assertTrue(c.isClosed());
        assertFalse(c.isValid(5));
        assertTrue(st.isClosed() && rs.isClosed());
        assertThrows(SQLException.class, rs::next);
    }

    @Test
    void serverGoneAway() throws Exception
    {
        // A separate server on a free port, so closing it leaves the shared fixture server
        // running.
        StandInServer other = StandInServer.start(0);
        Connection c = DriverManager.getConnection("jdbc:obvivio:sqlserver://localhost:" + other.getPort(),
            StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD);
        other.close();
        // isValid reports the lost server as false, and the next statement fails with an 08
        // connection-class state.
        assertFalse(c.isValid(2));
        SQLException e = assertThrows(SQLException.class, () -> c.createStatement().execute("select 1"));
        assertTrue(e.getSQLState().startsWith("08"), e.getSQLState());
        // close on the lost connection is still expected to return without an error.
        c.close();
    }

    @Test
    void propertiesComeFromUrlAndProperties() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("user", StandInServer.DEFAULT_USER);
        p.setProperty("password", StandInServer.DEFAULT_PASSWORD);
        // The mixed-case key DatabaseName still sets the database, and getPropertyInfo reports it
        // under databaseName.
        p.setProperty("DatabaseName", "conn2");
        try (Connection c = DriverManager.getConnection(url(";selectMethod=cursor"), p))
        {
            assertEquals("conn2", c.getCatalog());
        }
        Map<String, DriverPropertyInfo> info = new HashMap<>();
        // getPropertyInfo reports the merged values: selectMethod from the URL, databaseName from
        // Properties, the port parsed from the URL, and NoEncryption for encryptionMethod, which
        // neither source sets.
        for (DriverPropertyInfo i : DriverManager.getDriver(url("")).getPropertyInfo(url(";selectMethod=cursor"), p))
        {
            info.put(i.name, i);
        }
        assertEquals("cursor", info.get("selectMethod").value);
        assertEquals("conn2", info.get("databaseName").value);
        assertEquals(String.valueOf(server.getPort()), info.get("portNumber").value);
        assertEquals("NoEncryption", info.get("encryptionMethod").value);
    }

    @Test
    void programNameAndHostProcessReachTheLogin() throws Exception
    {
        try (Connection c = connect(";programName=Prog9;hostProcess=4242");
            ResultSet rs = c.createStatement().executeQuery("select app_name(), host_id() from (values (1)) v(x)"))
        {
            assertTrue(rs.next());
            assertEquals("Prog9", rs.getString(1));
            assertEquals("4242", rs.getString(2));
        }
    }

    @Test
    void errorsAsUsersSeeThem() throws Exception
    {
        SQLException e = assertThrows(SQLException.class,
            () -> DriverManager.getConnection(url(""), StandInServer.DEFAULT_USER, "wrong"));
        assertEquals("28000", e.getSQLState());
        assertTrue(e.getMessage().contains("Login failed"), e.getMessage());
        // The Java literal gives localhost\A, a backslash suffix on the host, which must fail with
        // 7028 and 08001.
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
            "jdbc:obvivio:sqlserver://localhost\\A:" + server.getPort(), StandInServer.DEFAULT_USER, "x"));
        assertEquals(7028, e.getErrorCode());
        assertEquals("08001", e.getSQLState());
        // An unknown encryptionMethod value gives 7024.
        e = assertThrows(SQLException.class, () -> connect(";encryptionMethod=Bogus"));
        assertEquals(7024, e.getErrorCode());
        int port;
        // Opening and then closing a ServerSocket leaves a port with nothing listening on it, so
        // the connection attempt fails with 08001.
        try (ServerSocket closed = new ServerSocket(0))
        {
            port = closed.getLocalPort();
        }
        e = assertThrows(SQLException.class,
            () -> DriverManager.getConnection("jdbc:obvivio:sqlserver://localhost:" + port, "sa", "x"));
        assertEquals("08001", e.getSQLState());
    }
}
