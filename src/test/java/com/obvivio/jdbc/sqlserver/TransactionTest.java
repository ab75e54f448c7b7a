package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;

import stubs.StandInOptions;
import stubs.StandInServer;

/** Transactions, isolation levels, the catalog and the session user through DriverManager. */
class TransactionTest extends ServerFixture
{
    /**
     * Lists the ids of t in ascending order, joined by single spaces and trimmed: rows 3 and 1
     * give "1 3", and an empty table gives "".
     */
    private static String ids(Statement st) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = st.executeQuery("SELECT id FROM t ORDER BY id"))
        {
            while (rs.next())
            {
                sb.append(rs.getInt(1)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @ParameterizedTest
    @ValueSource(strings = {"implicit", "explicit"})
    void commitRollbackAndSavepoint(String mode) throws Exception
    {
        // The database name carries the mode, so the implicit and explicit runs each create their
        // own table t.
        try (Connection c = connect(";databaseName=tx_" + mode + ";transactionMode=" + mode);
             Statement st = c.createStatement())
        {
            st.execute("CREATE TABLE t (id INT)");
            c.setAutoCommit(false);
            // Row 1 is committed and row 2 rolled back; row 3 stays pending when the savepoint is
            // taken.
            st.execute("INSERT INTO t VALUES (1)");
            c.commit();
            st.execute("INSERT INTO t VALUES (2)");
            c.rollback();
            st.execute("INSERT INTO t VALUES (3)");
            Savepoint sp = c.setSavepoint();
            st.execute("INSERT INTO t VALUES (4)");
            // Rolling back to sp undoes only row 4, which was inserted after the savepoint; row 3
            // is kept.
            c.rollback(sp);
            c.releaseSavepoint(sp);
            st.execute("INSERT INTO t VALUES (5)");
            // Turning autocommit back on commits the pending rows 3 and 5, and row 6 is then
            // committed on its own. The second connection, opened without transactionMode, sees "1
            // 3 5 6".
            c.setAutoCommit(true);
            st.execute("INSERT INTO t VALUES (6)");
            try (Connection other = connect(";databaseName=tx_" + mode); Statement st2 = other.createStatement())
            {
                assertEquals("1 3 5 6", ids(st2));
            }
        }
    }

    /** A level set in a transaction commits it, and the work after it is still in a transaction. */
    @ParameterizedTest
    @ValueSource(strings = {"implicit", "explicit"})
    void isolationInTransaction(String mode) throws Exception
    {
        try (Connection c = connect(";databaseName=iso_" + mode + ";transactionMode=" + mode);
             Statement st = c.createStatement())
        {
            st.execute("CREATE TABLE t (id INT)");
            c.setAutoCommit(false);
            st.execute("INSERT INTO t VALUES (1)");
            // Setting the level commits row 1, so the rollback below drops only row 2, and the
            // level set is still in force afterwards.
            c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            st.execute("INSERT INTO t VALUES (2)");
            c.rollback();
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
            c.setAutoCommit(true);
            assertEquals("1", ids(st));
        }
    }

    /** A level that is no isolation constant, and a savepoint in autocommit, are refused before anything is sent. */
    @ParameterizedTest
    @ValueSource(strings = {"implicit", "explicit"})
    void refusedLevelAndSavepoint(String mode) throws Exception
    {
        try (Connection c = connect(";databaseName=ref_" + mode + ";transactionMode=" + mode);
             Statement st = c.createStatement())
        {
            st.execute("CREATE TABLE t (id INT)");
            // 3 lies between READ_COMMITTED (2) and REPEATABLE_READ (4) and is no isolation
            // constant, so it is refused with 6061. A savepoint in autocommit is refused with
            // 6062.
            assertEquals(6061, assertThrows(SQLException.class, () -> c.setTransactionIsolation(3)).getErrorCode());
            assertEquals(6062, assertThrows(SQLException.class, c::setSavepoint).getErrorCode());
            st.execute("INSERT INTO t VALUES (1)");
            c.setAutoCommit(false);
            st.execute("INSERT INTO t VALUES (2)");
            assertEquals(6061, assertThrows(SQLException.class, () -> c.setTransactionIsolation(3)).getErrorCode());
            c.rollback();
            // The refused level left the default READ_COMMITTED in place. Row 1 was autocommitted
            // and row 2 rolled back, so a fresh connection reads "1".
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        }
        try (Connection c = connect(";databaseName=ref_" + mode); Statement st = c.createStatement())
        {
            assertEquals("1", ids(st));
        }
    }

    /** Each level, SNAPSHOT (16) too, goes as SET TRANSACTION ISOLATION LEVEL; before version 9 SNAPSHOT is 7023. */
    @Test
    void isolationLevels() throws Exception
    {
        try (Connection c = connect(";databaseName=iso"))
        {
            // 1, 2, 4 and 8 are the JDBC constants READ_UNCOMMITTED through SERIALIZABLE, and 16
            // is SNAPSHOT; each must read back as it was set.
            for (int level : new int[] {1, 2, 4, 8, 16})
            {
                c.setTransactionIsolation(level);
                assertEquals(level, c.getTransactionIsolation());
            }
        }
        try (StandInServer old = StandInServer.start(0, StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD,
                StandInOptions.parse("--version=8"));
             Connection c = DriverManager.getConnection("jdbc:obvivio:sqlserver://localhost:" + old.getPort()
                 + ";snapshotSerializable=true", StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD))
        {
            for (int level : new int[] {Connection.TRANSACTION_SERIALIZABLE, 16})
            {
                assertEquals(7023, assertThrows(SQLException.class, () -> c.setTransactionIsolation(level)).getErrorCode());
            }
        }
    }

    @Test
    void catalogAndExecuteAs() throws Exception
    {
        try (Connection c = connect(";databaseName=cat");
             Statement st = c.createStatement())
        {
            // getCatalog reports the databaseName given in the URL.
            assertEquals("cat", c.getCatalog());
            c.setCatalog("cat2");
            assertEquals("cat2", c.getCatalog());
            String login = c.getMetaData().getUserName();
            st.execute("CREATE USER bob PASSWORD 'pw'"); // logins of the stand-in's HSQLDB
            st.execute("CREATE USER ann PASSWORD 'pw'");
            BaseConnection bc = c.unwrap(BaseConnection.class);
            Properties p = new Properties();
            // executeAs for bob with CURRENT_DATABASE cat moves the catalog from cat2 back to cat.
            // The user name comes back upper-cased.
            p.setProperty("CURRENT_DATABASE", "cat");
            bc.executeAs("bob", p);
            assertEquals("BOB cat", c.getMetaData().getUserName() + " " + c.getCatalog());
            p = new Properties();
            p.setProperty("REVERT_USER", "false");
            // With REVERT_USER set to false, the switch to ann keeps the catalog cat.
            bc.executeAs("ann", p);
            assertEquals("ANN cat", c.getMetaData().getUserName() + " " + c.getCatalog());
            // A single revert is expected to restore both the original login and cat2, the catalog
            // from before the first executeAs.
            bc.revert();
            assertEquals(login + " cat2", c.getMetaData().getUserName() + " " + c.getCatalog());
        }
    }
}
