package com.obvivio.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.StandInServer;

/**
 * Starts the stand-in SQL Server on a free loopback port for the tests of one class, and connects
 * to it through DriverManager with the driver's URL, as a user would.
 */
public abstract class ServerFixture
{
    protected static StandInServer server;

    @BeforeAll
    static void startServer() throws Exception
    {
        server = StandInServer.start(0);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        server.close();
    }

    protected static String url(String properties)
    {
        return "jdbc:obvivio:sqlserver://localhost:" + server.getPort() + properties;
    }

    protected static Connection connect(String properties) throws SQLException
    {
        return DriverManager.getConnection(url(properties), StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD);
    }

    protected static Connection connect() throws SQLException
    {
        return connect("");
    }
}
