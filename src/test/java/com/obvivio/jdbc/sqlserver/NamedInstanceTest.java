/*
 * Checks that the driver resolves a named instance written as host\instance by starting a second
 * server registered as PRIMARY\INST1, whose route points at the fixture's server. Instance names
 * match regardless of case, and an unknown name fails. A port beside an instance name needs
 * allowPortWithNamedInstance. ReadOnly intent is redirected to the routed server with a warning,
 * while ReadWrite stays on PRIMARY.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandInOptions;
import stubs.StandInServer;

/** Named instances through the browser service, and read-only intent routed to the fixture's stand-in. */
class NamedInstanceTest extends ServerFixture
{
    /**
     * Shared by every test in the class; it is opened once in startPrimary and closed once in
     * stopPrimary.
     */
    private static StandInServer primary;

    @BeforeAll
    static void startPrimary() throws Exception
    {
        // The route carries the fixture's port, so that server must already be running; JUnit runs
        // the superclass's @BeforeAll before this one.
        primary = StandInServer.start(0, StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD,
            StandInOptions.parse("--name=PRIMARY", "--instance=INST1", "--route=127.0.0.1:" + server.getPort()));
    }

    @AfterAll
    static void stopPrimary() throws Exception
    {
        primary.close();
    }

    private static Connection open(String server, String properties) throws SQLException
    {
        // The server part goes into the URL as given. The properties string is appended after
        // databaseName=inst, so a non-empty one must start with ';'.
        return DriverManager.getConnection("jdbc:obvivio:sqlserver://" + server + ";databaseName=inst" + properties,
            StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD);
    }

    private static String serverName(Connection c) throws SQLException
    {
        // Listing c in the try closes the passed connection as well, so each call uses up the
        // connection it is given.
        try (c; ResultSet rs = c.createStatement().executeQuery("SELECT @@SERVERNAME"))
        {
            // The query yields one row, so next() is called without checking its result.
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void connectsByInstanceName() throws Exception
    {
        // The lower-case "inst1" still reaches INST1, so the instance name is matched without
        // regard to case.
        assertEquals("PRIMARY\\INST1", serverName(open("127.0.0.1\\inst1", "")));
        SQLException e = assertThrows(SQLException.class, () -> open("127.0.0.1\\NOSUCH", ""));
        assertEquals(7014, e.getErrorCode());
        assertEquals("08001", e.getSQLState());
    }

    @Test
    void portBesideInstanceNeedsAllowing() throws Exception
    {
        String withPort = "127.0.0.1\\INST1:" + server.getPort();
        // Without allowPortWithNamedInstance, giving both a port and an instance name fails with
        // code 7028 before any query is sent.
        assertEquals(7028, assertThrows(SQLException.class, () -> open(withPort, "")).getErrorCode());
        assertEquals("PRIMARY\\INST1", serverName(open(withPort, ";allowPortWithNamedInstance=true")));
    }

    @Test
    void readOnlyIntentFollowsRouting() throws Exception
    {
        Connection c = open("127.0.0.1\\INST1", ";applicationIntent=ReadOnly");
        // The redirect shows only as a warning with code 7019 on the connection; the connection
        // itself opens normally.
        assertEquals(7019, c.getWarnings().getErrorCode());
        // serverName closes c, so the routed connection is checked and released in one step.
        assertEquals("STANDIN", serverName(c));
        assertEquals("PRIMARY\\INST1", serverName(open("127.0.0.1\\INST1", ";applicationIntent=ReadWrite")));
    }
}
