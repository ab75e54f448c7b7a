/*
 * Checks scrolling and updating result sets on connections that seed their own tables: open makes
 * t with four rows and seven makes f with seven rows. The tests move the cursor and read
 * positions, row numbers and values. They also update, delete and insert through the result set,
 * then read the table back with a plain statement to see what reached it. The connection options
 * and the result set type choose the path: selectMethod=cursor, scrollable types, and
 * useServerSideUpdatableCursors with lockingMode=optimistic.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Scrollable and updatable result sets through server cursors. */
class CursorTest extends ServerFixture
{
    /**
     * Creates t in the named database and fills ids 1 to 4 with names a to d. The caller owns and
     * closes the returned connection.
     */
    private static Connection open(String name, String properties) throws Exception
    {
        Connection c = connect(";databaseName=" + name + properties);
        try (Statement st = c.createStatement())
        {
            st.execute("create table t (id int primary key, name varchar(20))");
            st.execute("insert into t values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')");
        }
        return c;
    }

    /** Seven rows of four columns: id, name, qty (10 + id) and state ('raw'). */
    private static Connection seven(String name, String properties) throws Exception
    {
        Connection c = connect(";databaseName=" + name + properties);
        try (Statement st = c.createStatement();
             PreparedStatement ps = c.prepareStatement("insert into f values (?, ?, ?, ?)"))
        {
            st.execute("create table f (id int primary key, name varchar(20), qty int, state varchar(10))");
            // Runs one executeUpdate per row through the prepared insert, so f holds ids 1 to 7
            // with qty 11 to 17.
            for (int i = 1; i <= 7; i++)
            {
                ps.setInt(1, i);
                ps.setString(2, "n" + i);
                ps.setInt(3, 10 + i);
                ps.setString(4, "raw");
                ps.executeUpdate();
            }
        }
        return c;
    }

    /**
     * Reading a column when there is no current row, before the first or after the last, must fail
     * with error 6042.
     */
    private static void noCurrentRow(ResultSet rs)
    {
        assertEquals(6042, assertThrows(SQLException.class, () -> rs.getInt(1)).getErrorCode());
    }

    @Test
    void scrollingCursorsGiveOnlyTheirCurrentRow() throws Exception
    {
        try (Connection c = seven("cur6", ""))
        {
            // a server cursor, rows held on the client (updatable without server cursors), forward only
            int[][] kinds = {{ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY},
                {ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE}, {ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY}};
            for (int[] k : kinds)
            {
                try (Statement st = c.createStatement(k[0], k[1]); ResultSet rs = st.executeQuery("select id from f order by id"))
                {
                    // Before the first next there is no current row yet.
                    noCurrentRow(rs);
                    assertTrue(rs.next());
                    // There are seven rows, so absolute(8) fails and leaves a scrollable cursor
                    // after the last row, and the loop below then reads nothing. A forward-only
                    // result set skips this and the loop reads rows 2 to 7.
                    if (k[0] != ResultSet.TYPE_FORWARD_ONLY)
                        assertFalse(rs.absolute(8));
                    while (rs.next())
                    {
                    }
                    // After the end there is again no current row.
                    noCurrentRow(rs);
                }
            }
            try (Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY))
            {
                // maxRows 5 also caps a scrollable result: last() lands on the fifth row, id 5,
                // not on 7.
                st.setMaxRows(5);
                ResultSet rs = st.executeQuery("select id from f order by id");
                assertTrue(rs.last());
                assertEquals(5, rs.getRow());
                assertEquals(5, rs.getInt(1));
            }
        }
    }

    @Test
    void updatableRowsKeepTheirOwnValues() throws Exception
    {
        try (Connection c = seven("cur7", ";useServerSideUpdatableCursors=true;lockingMode=optimistic"))
        {
            try (Statement st = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                 ResultSet rs = st.executeQuery("select id, name, qty, state from f"))
            {
                // Without ORDER BY this relies on the rows coming back in insert order, so row 3
                // has qty 13.
                assertTrue(rs.absolute(3));
                rs.updateInt(3, 999);
                // refreshRow rereads the row and drops the pending 999, so qty stays at 10 + 3 =
                // 13.
                rs.refreshRow();
                assertEquals(13, rs.getInt(3));
            }
            // forward only in blocks of 3: each row read, changed and written back; row 5 deleted, a row inserted at 2
            try (Statement st = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE))
            {
                st.setFetchSize(3);
                ResultSet rs = st.executeQuery("select id, name, qty, state from f");
                // f has four columns, so indexes 0 and 5 fall outside 1..4 and give 07009 even
                // before any row is current.
                assertEquals("07009", assertThrows(SQLException.class, () -> rs.updateInt(0, 1)).getSQLState());
                assertEquals("07009", assertThrows(SQLException.class, () -> rs.updateString(5, "x")).getSQLState());
                StringBuilder b = new StringBuilder();
                while (rs.next())
                {
                    int id = rs.getInt(1);
                    // Records each row as it is read, before its update, so the expected string
                    // holds the original raw values.
                    b.append(id).append(rs.getString(4)).append(rs.getInt(3)).append(' ');
                    if (id == 5)
                    {
                        // continue skips the update for the row that was just deleted.
                        rs.deleteRow();
                        continue;
                    }
                    // qty grows by 100, so 14 becomes 114, and state becomes ripe for id 4 and
                    // done for every other row.
                    rs.updateInt(3, rs.getInt(3) + 100);
                    rs.updateString(4, id == 4 ? "ripe" : "done");
                    rs.updateRow();
                    if (id == 2)
                    {
                        // After row 2 is updated, inserts row 8, then returns to the current row
                        // so the loop goes on with row 3.
                        rs.moveToInsertRow();
                        rs.updateInt(1, 8);
                        rs.updateString(2, "n8");
                        rs.updateInt(3, 18);
                        rs.updateString(4, "new");
                        rs.insertRow();
                        rs.moveToCurrentRow();
                    }
                }
                // Seven rows are read, each with its original values; the inserted row 8 does not
                // come back in this pass.
                assertEquals("1raw11 2raw12 3raw13 4raw14 5raw15 6raw16 7raw17 ", b.toString());
            }
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select id, qty, state from f order by id"))
            {
                StringBuilder b = new StringBuilder();
                while (rs.next())
                    b.append(rs.getInt(1)).append(rs.getString(3)).append(rs.getInt(2)).append(' ');
                // Read back in id order, row 5 is gone, the other rows from 1 to 7 carry their
                // updates, and row 8 has its inserted values.
                assertEquals("1done111 2done112 3done113 4ripe114 6done116 7done117 8new18 ", b.toString());
            }
            // a read-only statement's result set on this connection: no updates
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select id, name from f"))
            {
                // A default statement stays read only, even on this connection.
                assertEquals(ResultSet.CONCUR_READ_ONLY, rs.getConcurrency());
                assertTrue(rs.next());
                assertThrows(SQLException.class, () -> rs.updateString(2, "x"));
            }
        }
    }

    @Test
    void scrollsInEveryDirection() throws Exception
    {
        try (Connection c = open("cur1", "");
             Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
             ResultSet rs = st.executeQuery("select id, name from t order by id"))
        {
            assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
            assertEquals(2, rs.getMetaData().getColumnCount());
            assertTrue(rs.isBeforeFirst());
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.isFirst());
            // last() moves from row 1 to row 4, and previous then goes back to row 3.
            assertTrue(rs.last());
            assertEquals("d", rs.getString(2));
            assertTrue(rs.isLast());
            assertEquals(4, rs.getRow());
            assertTrue(rs.previous());
            assertEquals(3, rs.getInt(1));
            assertTrue(rs.absolute(2));
            assertEquals("b", rs.getString(2));
            assertTrue(rs.relative(1));
            assertEquals(3, rs.getRow());
            // absolute(-1) counts from the end, so it reaches row 4.
            assertTrue(rs.absolute(-1));
            assertEquals(4, rs.getInt(1));
            assertTrue(rs.first());
            assertEquals("a", rs.getString(2));
            // out of range: false, and the cursor stands before the first or after the last row
            assertFalse(rs.previous());
            assertTrue(rs.isBeforeFirst());
            assertEquals(0, rs.getRow());
            // With four rows, absolute(9) goes past the end.
            assertFalse(rs.absolute(9));
            assertTrue(rs.isAfterLast());
            assertEquals(0, rs.getRow());
            // From after the last row, position 5, relative(-2) reaches row 3.
            assertTrue(rs.relative(-2));
            assertEquals(3, rs.getInt(1));
            // From row 3, relative(-5) would reach -2, so the cursor stands before the first row.
            assertFalse(rs.relative(-5));
            assertTrue(rs.isBeforeFirst());
            rs.afterLast();
            assertTrue(rs.previous());
            assertEquals(4, rs.getInt(1));
            rs.beforeFirst();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void scrollsOnTheClientWithoutServerCursor() throws Exception
    {
        // updatable without useServerSideUpdatableCursors: no server cursor, the rows are held
        try (Connection c = open("cur4", "");
             Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
             ResultSet rs = st.executeQuery("select id from t order by id"))
        {
            // last, absolute and previous work on the held rows just as on a server cursor.
            assertTrue(rs.last());
            assertEquals(4, rs.getInt(1));
            assertTrue(rs.absolute(2));
            assertTrue(rs.previous());
            assertEquals(1, rs.getRow());
            assertFalse(rs.previous());
            assertTrue(rs.isBeforeFirst());
        }
    }

    /** In implicit transactions the cursor's open and fetch begin one, so other statements leave the cursor open. */
    @Test
    void cursorStaysOpenWhileOtherStatementsRunInATransaction() throws Exception
    {
        try (Connection c = open("cur5", ""); Statement st = c.createStatement();
             Statement s1 = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY))
        {
            // Autocommit is off and each fetch asks for one row, so the other statement's work
            // falls between fetches.
            c.setAutoCommit(false);
            s1.setFetchSize(1);
            ResultSet rs = s1.executeQuery("select id from t order by id");
            assertTrue(rs.next());
            st.executeUpdate("insert into t values (5, 'e')");
            // The commit ends the transaction, and the next fetch must still find the cursor open.
            c.commit();
            assertTrue(rs.next());
            st.executeUpdate("delete from t where id = 5");
            assertTrue(rs.next());
            // Deleting row 5 does not disturb the cursor, which moves on to row 3.
            assertEquals(3, rs.getInt(1));
            // Rolls back the delete, so row 5 stays in t.
            c.rollback();
        }
    }

    @Test
    void forwardCursorReadsInFetchBlocks() throws Exception
    {
        try (Connection c = open("cur2", ";selectMethod=cursor");
             PreparedStatement st = c.prepareStatement("select id from t where id > ? order by id"))
        {
            // With a fetch size of 3, the four rows come as a block of three and then one.
            st.setFetchSize(3);
            // id > 0 matches every row.
            st.setInt(1, 0);
            try (ResultSet rs = st.executeQuery())
            {
                int n = 0;
                while (rs.next())
                    assertEquals(++n, rs.getInt(1));
                assertEquals(4, n);
            }
            // maxRows 2 on the reused statement stops the cursor after two rows.
            st.setMaxRows(2);
            try (ResultSet rs = st.executeQuery())
            {
                assertTrue(rs.next() && rs.next());
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void updatesDeletesAndInsertsThroughTheResultSet() throws Exception
    {
        try (Connection c = open("cur3", ";useServerSideUpdatableCursors=true;lockingMode=optimistic"))
        {
            // no ORDER BY: the stand-in's HSQLDB updates only plain single-table queries
            try (Statement st = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                 ResultSet rs = st.executeQuery("select id, name from t"))
            {
                // Without ORDER BY the second row is id 2, which gets both its key and its name
                // changed.
                assertTrue(rs.absolute(2));
                rs.updateLong(1, 20);
                rs.updateString(2, "B");
                rs.updateRow();
                // The updated row shows its new name at once.
                assertEquals("B", rs.getString(2));
                assertTrue(rs.next());
                assertEquals("c", rs.getString(2));
                // Deletes row 3, then inserts 5 e. first() returns to row 1, and refreshing it
                // still gives a.
                rs.deleteRow();
                rs.moveToInsertRow();
                rs.updateInt(1, 5);
                rs.updateString(2, "e");
                rs.insertRow();
                assertTrue(rs.first());
                rs.refreshRow();
                assertEquals("a", rs.getString(2));
            }
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("select id, name from t order by id"))
            {
                StringBuilder b = new StringBuilder();
                while (rs.next())
                    b.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
                // In id order the changed key 20 comes last, and row 3 is gone.
                assertEquals("1a 4d 5e 20B ", b.toString());
            }
        }
    }
}
