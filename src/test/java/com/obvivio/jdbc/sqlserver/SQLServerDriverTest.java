/*
 * Checks that the driver's main method prints a line ending in "SQL Server" and a two-part
 * version, and that DriverManager returns this driver for jdbc:obvivio:sqlserver URLs only.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SQLServerDriverTest
{
    @Test
    void mainPrintsNameAndVersion()
    {
        // System.out is swapped for a buffer and restored in finally, so a main that throws still
        // leaves standard output in place.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            SQLServerDriver.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // trim drops the trailing line break before the pattern is matched; the raw output is the
        // failure message.
        assertTrue(buffer.toString().trim().matches(".*SQL Server \\d+\\.\\d+"), buffer.toString());
    }

    @Test
    void driverManagerFindsTheDriverForOurUrlOnly() throws Exception
    {
        Class.forName("com.obvivio.jdbc.sqlserver.SQLServerDriver");
        assertInstanceOf(SQLServerDriver.class, DriverManager.getDriver("jdbc:obvivio:sqlserver://localhost:1433"));
        // No registered driver accepts the other prefix, so getDriver throws SQLException.
        assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:other:sqlserver://localhost"));
    }
}
