/*
 * Checks three ways a running statement is stopped: Statement.cancel from another thread, a query
 * timeout, and enableCancelTimeout when the cancel is never answered. It also checks that two
 * result sets on one connection can be read in turn. The last test places relay between the driver
 * and the fixture's server. Relay copies the server's bytes back untouched and forwards the
 * client's packets except attention packets, so the server never sees the cancel.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/** Cancel, query timeout and interleaved results on one connection. */
class CancelTest extends ServerFixture
{
    /**
     * Proves the statement, and so its connection, still works by reading the single value 7.
     */
    private static void assertRuns(Statement s) throws SQLException
    {
        try (ResultSet rs = s.executeQuery("select 7 from (values(0))"))
        {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
    }

    @Test
    void cancelFromAnotherThread() throws Exception
    {
        try (Connection c = connect(";databaseName=cancel"); Statement s = c.createStatement())
        {
            // a cancel while nothing runs changes nothing
            assertRuns(s);
            s.cancel();
            assertRuns(s);
            // cancels until interrupted: one that comes before the statement runs does nothing
            Thread t = new Thread(() ->
            {
                try
                {
                    while (true)
                    {
                        Thread.sleep(300);
                        s.cancel();
                    }
                }
                catch (InterruptedException | SQLException e)
                {
                }
            });
            t.start();
            long start = System.nanoTime();
            SQLException e = assertThrows(SQLException.class, () -> s.execute("WAITFOR DELAY '00:00:30'"));
            // The delay is 30 seconds, so finishing in under 10 seconds shows the cancel cut it
            // short.
            assertTrue(System.nanoTime() - start < 10_000_000_000L);
            assertEquals("HY008", e.getSQLState());
            assertEquals(6078, e.getErrorCode(), e.getMessage());
            // The interrupt ends the loop through the InterruptedException catch, and join waits
            // for that, so no further cancel can reach the next statement.
            t.interrupt();
            t.join();
            // A fresh statement must still run on the same connection after the cancel.
            assertRuns(c.createStatement());
        }
    }

    @Test
    void queryTimeout() throws Exception
    {
        try (Connection c = connect(";databaseName=cancel"); Statement s = c.createStatement())
        {
            // A one second timeout against a 30 second delay. Afterwards the same statement is
            // used again.
            s.setQueryTimeout(1);
            long start = System.nanoTime();
            SQLException e = assertThrows(SQLException.class, () -> s.execute("WAITFOR DELAY '00:00:30'"));
            assertTrue(System.nanoTime() - start < 10_000_000_000L);
            assertEquals("HY008", e.getSQLState());
            assertRuns(s);
        }
    }

    @Test
    void interleavedResults() throws Exception
    {
        String rows = "select x, 'row ' || x from unnest(sequence_array(1, 3000, 1)) as t(x)";
        try (Connection c = connect(";databaseName=cancel"); Statement s1 = c.createStatement();
            Statement s2 = c.createStatement(); ResultSet r1 = s1.executeQuery(rows))
        {
            // r1 stays open on its first row while r2 runs on the same connection and is read to
            // the end.
            assertTrue(r1.next());
            assertEquals(1, r1.getInt(1));
            try (ResultSet r2 = s2.executeQuery(rows))
            {
                int n = 0;
                while (r2.next())
                    assertEquals(++n, r2.getInt(1));
                assertEquals(3000, n);
            }
            // Starts at 1 because row 1 was read before r2 ran, so r1 must resume at row 2.
            int n = 1;
            while (r1.next())
                assertEquals("row " + ++n, r1.getString(2));
            assertEquals(3000, n);
        }
    }

    /** A server that never answers the cancel: the attention packets are dropped on the way. */
    @Test
    void enableCancelTimeoutClosesAnUnansweredCancel() throws Exception
    {
        // Port 0 picks a free port for the relay to listen on.
        try (ServerSocket proxy = new ServerSocket(0))
        {
            new Thread(() -> relay(proxy)).start();
            String url = "jdbc:obvivio:sqlserver://localhost:" + proxy.getLocalPort() + ";enableCancelTimeout=true";
            // The connection is lost (its socket closed), so it is not closed here.
            Statement s = DriverManager.getConnection(url, StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD)
                .createStatement();
            s.setQueryTimeout(1);
            long start = System.nanoTime();
            SQLException e = assertThrows(SQLException.class, () -> s.execute("WAITFOR DELAY '00:00:08'"));
            // Under 5 seconds, while the delay is 8, shows the driver stopped waiting for the
            // unanswered cancel rather than for the delay. The 08 class marks a connection error.
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
            assertTrue(e.getSQLState().startsWith("08"), e.getSQLState());
        }
    }

    private static void relay(ServerSocket proxy)
    {
        // Serves one client only. server connects to the fixture's server port, and both sockets
        // close once an IOException, such as end of stream, ends the loop.
        try (Socket client = proxy.accept(); Socket server = new Socket("localhost", ServerFixture.server.getPort()))
        {
            // Server to client runs on its own thread as a plain byte copy, so the loop below
            // handles only client to server.
            new Thread(() ->
            {
                try
                {
                    server.getInputStream().transferTo(client.getOutputStream());
                }
                catch (IOException e)
                {
                }
            }).start();
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] header = new byte[8];
            while (true)
            {
                in.readFully(header);
                // Bytes 2 and 3 hold the packet length, big-endian, including the 8-byte header.
                // For example 0x01 and 0x00 give 256, so 248 more bytes are read.
                byte[] packet = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
                in.readFully(packet);
                // Packets of type 6, the attention packets carrying the cancel, are read off the
                // stream but never forwarded.
                if (header[0] != 6)
                {
                    server.getOutputStream().write(header);
                    server.getOutputStream().write(packet);
                }
            }
        }
        catch (IOException e)
        {
        }
    }
}
