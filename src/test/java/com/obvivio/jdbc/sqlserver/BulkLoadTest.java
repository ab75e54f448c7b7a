/*
 * Checks bulk loading through the driver's extension and through JDBC batching, using tables built
 * with the COLUMNS layout. Each test opens its connections with the fixture's connect or url,
 * fills or loads a dst table, and then compares that table's whole content through rows, so one
 * string comparison checks ids, text, nulls and decimal scale at once. The batch test also starts
 * its own version 7 server, which refuses the bulk request, and still expects the rows to be
 * inserted one by one. The last test checks that a refused bulk copy leaves no row behind, while a
 * statement with a literal still inserts.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.hsqldb.jdbc.JDBCDriver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.obvivio.jdbc.extensions.DDBulkLoad;
import com.obvivio.jdbc.extensions.DDBulkLoadFactory;
import com.obvivio.jdbc.sqlserverbase.BaseMessages;

import stubs.StandInOptions;
import stubs.StandInServer;

/** Bulk load through DDBulkLoad, and a prepared INSERT batch sent as a bulk copy. */
class BulkLoadTest extends ServerFixture
{
    /**
     * Shared column layout: id is NOT NULL, which the failing bulk copy relies on, and amount
     * keeps two decimal places, so 1.5 reads back as 1.50.
     */
    private static final String COLUMNS = " (id INT NOT NULL, name VARCHAR(20), amount DECIMAL(10,2))";

    /**
     * Renders every row of the table as "id name amount;" in id order. A SQL NULL comes out as the
     * text null, and an empty table gives the empty string.
     */
    private static String rows(Statement st, String table) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = st.executeQuery("SELECT id, name, amount FROM " + table + " ORDER BY id"))
        {
            while (rs.next())
            {
                sb.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getBigDecimal(3)).append(';');
            }
        }
        return sb.toString();
    }

    /** The rows of a ResultSet go into another table, in batches of two; a server cursor source fetches as it goes. */
    @ParameterizedTest
    @ValueSource(strings = {"", ";selectMethod=cursor"})
    void loadResultSetIntoTable(String properties) throws Exception
    {
        // Appending the properties' length gives each run its own database name: bulk_load0 for
        // the empty string and bulk_load20 for ";selectMethod=cursor".
        try (Connection c = connect(";databaseName=bulk_load" + properties.length() + properties); Statement st = c.createStatement())
        {
            st.execute("CREATE TABLE src" + COLUMNS);
            st.execute("CREATE TABLE dst" + COLUMNS);
            st.execute("INSERT INTO src VALUES (1, 'one', 1.50), (2, NULL, NULL), (3, 'three', -3.25)");
            DDBulkLoad load = DDBulkLoadFactory.getInstance(c);
            load.setTableName("dst");
            // With three source rows this sends a batch of two and then a batch of one, so the
            // final partial batch must still be flushed for load to return 3.
            load.setBatchSize(2);
            try (Statement st2 = c.createStatement(); ResultSet rs = st2.executeQuery("SELECT id, name, amount FROM src"))
            {
                assertEquals(3, load.load(rs));
            }
            // Row 2 checks that a NULL name and a NULL amount survive the load as NULL.
            assertEquals("1 one 1.50;2 null null;3 three -3.25;", rows(st, "dst"));
        }
    }

    /** A null connection, a closed one and another driver's each give their error. */
    @Test
    void factoryRefusesConnections() throws Exception
    {
        Connection closed = connect(";databaseName=bulk_factory");
        closed.close();
        try (Connection other = new JDBCDriver().connect("jdbc:hsqldb:mem:bulk_other", new Properties()))
        {
            // The two arrays run in step: null expects 6164, the closed connection 6166 and the
            // HSQLDB connection 6165.
            Connection[] given = {null, closed, other};
            int[] numbers = {6164, 6166, 6165};
            for (int i = 0; i < given.length; i++)
            {
                Connection g = given[i];
                SQLException e = assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(g));
                assertEquals("HY000", e.getSQLState());
                // The message must match, word for word, the driver's catalogue text for the same
                // number.
                assertEquals(new BaseMessages().getMessage(numbers[i], null, false), e.getMessage());
            }
        }
    }

    /**
     * A batch of an INSERT with a column list and markers alone goes as a bulk copy (SUCCESS_NO_INFO each) when
     * enableBulkLoad asks for it, row by row otherwise; version 7 refuses the request with warning 6179.
     */
    @Test
    void preparedInsertBatchGoesAsBulkCopyOnRequest() throws Exception
    {
        try (StandInServer v7 = StandInServer.start(0, StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD,
                StandInOptions.parse("--version=7")))
        {
            String[] urls = {url(";databaseName=bulk_on;enableBulkLoad=true"), url(";databaseName=bulk_off"),
                "jdbc:obvivio:sqlserver://localhost:" + v7.getPort() + ";databaseName=bulk_v7;enableBulkLoad=true"};
            // Expected count for each URL. -2 is Statement.SUCCESS_NO_INFO for a bulk copy. 1 per
            // row means the batch ran as single inserts, which also covers the version 7 server
            // that refused enableBulkLoad.
            int[] counts = {-2, 1, 1};
            for (int u = 0; u < urls.length; u++)
            {
                try (Connection c = DriverManager.getConnection(urls[u], StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD);
                     Statement st = c.createStatement())
                {
                    // Only the version 7 connection (u == 2) may carry a warning, and its code
                    // must be 6179; the other two must have none.
                    assertEquals(u == 2 ? 6179 : 0, c.getWarnings() == null ? 0 : c.getWarnings().getErrorCode());
                    st.execute("CREATE TABLE dst" + COLUMNS);
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO dst (id, name, amount) VALUES (?, ?, ?)"))
                    {
                        for (int i = 1; i <= 3; i++)
                        {
                            ps.setInt(1, i);
                            ps.setString(2, "n" + i);
                            ps.setBigDecimal(3, new BigDecimal(i + ".25"));
                            ps.addBatch();
                        }
                        assertArrayEquals(new int[] {counts[u], counts[u], counts[u]}, ps.executeBatch());
                    }
                    // Whichever path ran, the same three rows must be in dst.
                    assertEquals("1 n1 1.25;2 n2 2.25;3 n3 3.25;", rows(st, "dst"));
                }
            }
        }
    }

    /** A bulk copy the server refuses gives 6176 with the server's error next; a literal keeps the normal path. */
    @Test
    void failedBulkCopyAndLiteralInsert() throws Exception
    {
        try (Connection c = connect(";databaseName=bulk_fail;enableBulkLoad=true"); Statement st = c.createStatement())
        {
            st.execute("CREATE TABLE dst" + COLUMNS);
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO dst (id, name) VALUES (?, ?)"))
            {
                // A NULL id breaks the NOT NULL constraint, so the server refuses the bulk copy.
                ps.setNull(1, Types.INTEGER);
                ps.setString(2, "x");
                ps.addBatch();
                BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
                assertEquals(6176, e.getErrorCode());
                // The server's own error, 515, is chained behind the driver's 6176 and reached
                // through getNextException.
                assertEquals(515, e.getNextException().getErrorCode());
            }
            // The literal 'lit' means not every value is a marker, so this batch runs as ordinary
            // inserts with a count of 1 each, even with enableBulkLoad on.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO dst (id, name) VALUES (?, 'lit')"))
            {
                ps.setInt(1, 7);
                ps.addBatch();
                ps.setInt(1, 8);
                ps.addBatch();
                assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
            }
            // Only rows 7 and 8 exist, so the refused bulk copy inserted nothing. amount was never
            // set and reads back as null.
            assertEquals("7 lit null;8 lit null;", rows(st, "dst"));
        }
    }
}
