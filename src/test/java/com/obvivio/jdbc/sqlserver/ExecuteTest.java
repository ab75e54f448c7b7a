/*
 * Exercises statement execution and result reading: each test connects to its own database named
 * in the URL suffix, runs SQL through a Statement or PreparedStatement, and checks rows, update
 * counts, metadata, warnings and errors as JDBC reports them. The tests cover typed getters by
 * index and label, metadata for each column type, multi-statement batches walked with
 * getMoreResults, generated keys and row limits, and dates under a changed default zone. Several
 * tests also check that a failed statement or batch leaves the statement usable. Connections and
 * statements close through try-with-resources, and the test that changes the default time zone
 * restores it in a finally block.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Statement.execute and the ResultSet getters against the stand-in SQL Server. */
class ExecuteTest extends ServerFixture
{
    @Test
    void readsEachTypeByIndexAndLabel() throws Exception
    {
        // Each test passes its own databaseName to connect, so each one creates its tables in a
        // separate database.
        try (Connection c = connect(";databaseName=exec"); Statement st = c.createStatement())
        {
            // There are sixteen columns, one for each SQL type under test; only i is declared not
            // null, which the nullability checks below rely on.
            st.execute("create table types (i int not null, si smallint, ti tinyint, bi bigint, b bit, d decimal(10,2),"
                + " f float, c char(5), vc varchar(20), nv nvarchar(20), bn binary(2), vb varbinary(10), dt date,"
                + " tm time, ts datetime2(3), g uniqueidentifier)");
            // The first row fills every column: bi is beyond the int range, nv holds a non-ASCII
            // character and dt is a leap day.
            assertEquals(1, st.executeUpdate("insert into types values (-7, 300, 100, 9000000000, 1, 12.34, 2.5,"
                + " 'ab', '42', N'h\u00e9', 0x0102, 0x0A0B0C, '2024-02-29', '13:14:15', '2024-02-29 13:14:15.123',"
                + " '6f9619ff-8b86-d011-b42d-00c04fc964ff')"));
            // The second row sets only i, so columns 2 to 16 are NULL; because of order by i desc
            // it is read first, since 0 > -7.
            assertEquals(1, st.executeUpdate("insert into types (i) values (0)"));
            // t.* gives the 16 table columns and the alias adds a 17th, whose label is expected to
            // come back upper-cased.
            ResultSet rs = st.executeQuery("select t.*, i as label from types t order by i desc");

            ResultSetMetaData md = rs.getMetaData();
            assertEquals(17, md.getColumnCount());
            assertEquals("LABEL", md.getColumnLabel(17));
            // These are the expected types of columns 1 to 16: nvarchar reports VARCHAR, both time
            // and datetime2 report TIMESTAMP when fetchTWFSasTime is not set, and uniqueidentifier
            // reports CHAR.
            int[] types = {Types.INTEGER, Types.SMALLINT, Types.TINYINT, Types.BIGINT, Types.BIT, Types.DECIMAL,
                Types.FLOAT, Types.CHAR, Types.VARCHAR, Types.VARCHAR, Types.BINARY, Types.VARBINARY, Types.DATE,
                Types.TIMESTAMP, Types.TIMESTAMP, Types.CHAR};
            for (int k = 1; k <= types.length; k++)
            {
                // The column name is the failure message, so a mismatch names the column it
                // happened in.
                assertEquals(types[k - 1], md.getColumnType(k), md.getColumnName(k));
            }
            assertEquals("decimal", md.getColumnTypeName(6));
            assertEquals("uniqueidentifier", md.getColumnTypeName(16));
            // decimal(10,2) gives precision 10 and scale 2, varchar(20) gives precision 20 and int
            // gives precision 10. Display sizes add room for a sign: int is 10 + 1 = 11, and
            // decimal is 10 digits + sign + point = 12.
            assertEquals(10, md.getPrecision(6));
            assertEquals(2, md.getScale(6));
            assertEquals(20, md.getPrecision(9));
            assertEquals(10, md.getPrecision(1));
            assertEquals(11, md.getColumnDisplaySize(1));
            assertEquals(12, md.getColumnDisplaySize(6));
            // Only i, declared not null, reports columnNoNulls.
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));

            assertTrue(rs.next());
            assertEquals(0, rs.getInt("i"));
            // A NULL smallint reads as 0 through getShort, and wasNull is what tells it apart from
            // a stored 0.
            assertEquals(0, rs.getShort(2));
            assertTrue(rs.wasNull());
            // Columns 2 to 16 are NULL in this row; column 17 is skipped because it repeats i,
            // which is 0.
            for (int k = 2; k <= 16; k++)
            {
                assertNull(rs.getObject(k), md.getColumnName(k));
                assertNull(rs.getString(k));
            }

            assertTrue(rs.next());
            assertEquals(-7, rs.getInt(1));
            assertEquals("-7", rs.getString("i"));
            assertFalse(rs.wasNull());
            assertEquals(300, rs.getShort("si"));
            assertEquals(100, rs.getByte("ti"));
            assertEquals(9000000000L, rs.getLong("bi"));
            // 9000000000 is above Integer.MAX_VALUE, so getInt raises SQLState 22003 instead of
            // truncating, while getObject still gives a Long.
            assertEquals("22003", assertThrows(SQLException.class, () -> rs.getInt("bi")).getSQLState());
            assertEquals(Long.valueOf(9000000000L), rs.getObject("bi"));
            assertTrue(rs.getBoolean("b"));
            assertEquals(Boolean.TRUE, rs.getObject("b"));
            assertEquals(new BigDecimal("12.34"), rs.getObject("d"));
            // getInt on decimal 12.34 drops the fraction and gives 12.
            assertEquals(12, rs.getInt("d"));
            assertEquals(2.5, rs.getDouble("f"));
            assertEquals(Double.valueOf(2.5), rs.getObject("f"));
            // char(5) pads 'ab' with three spaces to its declared width.
            assertEquals("ab   ", rs.getString("c"));
            // The varchar text '42' converts to the int 42.
            assertEquals(42, rs.getInt("vc"));
            assertEquals("h\u00e9", rs.getObject("nv"));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes("bn"));
            assertArrayEquals(new byte[] {10, 11, 12}, (byte[]) rs.getObject("vb"));
            assertEquals(Date.valueOf("2024-02-29"), rs.getObject("dt"));
            assertEquals(Time.valueOf("13:14:15"), rs.getTime("tm"));
            // a time read in a calendar's zone: 13:14:15 at GMT+9 is 04:14:15 UTC
            assertEquals(15255000L, rs.getTime("tm", Calendar.getInstance(TimeZone.getTimeZone("GMT+9"))).getTime());
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123"), rs.getObject("ts"));
            // getTimestamp by index 15 must agree with getObject by label.
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123"), rs.getTimestamp(15));
            // uniqueidentifier comes back as an upper-case String, not as a UUID object.
            assertEquals("6F9619FF-8B86-D011-B42D-00C04FC964FF", rs.getObject("g"));
            // The lower-case 'label' finds the column whose label was reported as LABEL.
            assertEquals(-7, rs.getInt("label"));
            assertFalse(rs.next());
        }
    }

    @Test
    void timeAsTimeWhenAsked() throws Exception
    {
        // fetchTWFSasTime=true makes a time column report Types.TIME and read as java.sql.Time;
        // without it, the first test sees TIMESTAMP.
        try (Connection c = connect(";databaseName=exec2;fetchTWFSasTime=true"); Statement st = c.createStatement())
        {
            // The one-row values table gives exactly one row to select the cast constant from.
            ResultSet rs = st.executeQuery("select cast('13:14:15' as time) t from (values (1)) v(x)");
            assertEquals(Types.TIME, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            assertEquals(Time.valueOf("13:14:15"), rs.getObject(1));
        }
    }

    @Test
    void batchGivesCountsAndResults() throws Exception
    {
        try (Connection c = connect(";databaseName=exec3"); Statement st = c.createStatement())
        {
            st.execute("create table n (x int)");
            // The batch has five statements: two inserts, a select, an update and a count. execute
            // returns false because the first result is an update count.
            assertFalse(st.execute("insert into n values (1); insert into n values (2); select x from n order by x;"
                + " update n set x = x + 1; select count(*) from n"));
            // Results arrive in order: count 1, count 1, the two-row select, an update count of 2
            // (both rows changed), then the count query.
            assertEquals(1, st.getUpdateCount());
            assertFalse(st.getMoreResults());
            assertEquals(1, st.getUpdateCount());
            assertTrue(st.getMoreResults());
            ResultSet rs = st.getResultSet();
            assertTrue(rs.next());
            assertTrue(rs.next());
            // The rows are ordered 1 then 2, so the second row holds 2.
            assertEquals(2, rs.getInt(1));
            assertFalse(st.getMoreResults());
            assertEquals(2, st.getUpdateCount());
            assertTrue(st.getMoreResults());
            rs = st.getResultSet();
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertFalse(st.getMoreResults());
            // Once no results are left, getMoreResults is false and getUpdateCount is -1, the JDBC
            // end marker.
            assertEquals(-1, st.getUpdateCount());
        }
    }

    @Test
    void rowLimitKeysAndMetadata() throws Exception
    {
        try (Connection c = connect(";databaseName=exec7"); Statement st = c.createStatement())
        {
            st.execute("create table k (id int identity, v varchar(10))");
            st.execute("insert into k (v) values ('a'); insert into k (v) values ('b')");
            // The identity column numbers the rows 1, 2 and 3, so the key returned for this third
            // insert is 3.
            assertEquals(1, st.executeUpdate("insert into k (v) values ('c')", Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(3, keys.getInt(1));
            // setMaxRows(2) caps the three-row table at two rows.
            st.setMaxRows(2);
            assertEquals(2, count(st.executeQuery("select v from k")));
            try (PreparedStatement ps = c.prepareStatement("select id, v from k where id = ?"))
            {
                // The prepared statement describes its columns before it runs, and the name v
                // comes back as V.
                assertEquals("V", ps.getMetaData().getColumnName(2));
            }
            // a failed describe leaves the session out of FMTONLY, so queries still give rows
            assertThrows(SQLException.class, () -> c.prepareStatement("select * from missing").getMetaData());
            assertEquals(2, count(st.executeQuery("select v from k")));
        }
    }

    @Test
    void datesAndTimesKeepTheirDayAndHour() throws Exception
    {
        // The default zone is JVM-wide, so it is saved here and put back in finally.
        TimeZone zone = TimeZone.getDefault();
        // 02:30 on 2021-03-14 is skipped by New York's clocks
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try (Connection c = connect(";databaseName=exec8"); Statement st = c.createStatement())
        {
            // s is a smalldatetime and t a datetime2(0); t and o both hold the wall time 02:30,
            // which the default zone skips.
            st.execute("create table sd (s smalldatetime, t datetime2(0), o timestamp(0) with time zone)");
            st.execute("insert into sd values ('2021-03-14 13:45:00', '2021-03-14 02:30:00', '2021-03-14 02:30:00+00:00')");
            ResultSet rs = st.executeQuery("select s, t, o from sd");
            assertTrue(rs.next());
            // The date is read once with the default zone and once with a non-lenient calendar,
            // which refuses out-of-range fields.
            assertEquals(Date.valueOf("2021-03-14"), rs.getDate(1));
            Calendar strict = Calendar.getInstance();
            strict.setLenient(false);
            assertEquals(Date.valueOf("2021-03-14"), rs.getDate(1, strict));
            assertEquals(Time.valueOf("13:45:00"), rs.getTime(1));
            // getString must keep the stored 02:30 even though that local hour does not exist in
            // New York.
            assertEquals("2021-03-14 02:30:00", rs.getString(2));
            // The zoned column prints with a .0 fraction, while the datetime2(0) column has none.
            assertEquals("2021-03-14 02:30:00.0", rs.getString(3));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Advances to the end and returns how many rows remained; the result set is left after its
     * last row and is not closed.
     */
    private static int count(ResultSet rs) throws SQLException
    {
        int n = 0;
        while (rs.next())
        {
            n++;
        }
        return n;
    }

    @Test
    void badSqlFailsAndTheStatementGoesOn() throws Exception
    {
        try (Connection c = connect(";databaseName=exec4"); Statement st = c.createStatement())
        {
            // Selecting from an absent table gives error 208 and SQLState 42S02, with the table
            // name upper-cased in the message.
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select * from missing"));
            assertEquals(208, e.getErrorCode());
            assertEquals("42S02", e.getSQLState());
            assertTrue(e.getMessage().contains("MISSING"), e.getMessage());
            // executeUpdate refuses a statement that returns rows.
            assertThrows(SQLException.class, () -> st.executeUpdate("select 6 from (values (1)) v(x)"));
            ResultSet rs = st.executeQuery("select 5 from (values (1)) v(x)");
            // Reading before next() fails because there is no current row; after next(), column 2
            // fails because the select has only one column.
            assertThrows(SQLException.class, () -> rs.getInt(1));
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
            assertThrows(SQLException.class, () -> rs.getInt(2));
            // The first result is a row set, so execute returns true. The error from the second
            // statement surfaces on the first getMoreResults, and the next call moves on to the
            // third select.
            assertTrue(st.execute("select 7 from (values (1)) v(x); select * from missing; select 8 from (values (1)) v(x)"));
            assertThrows(SQLException.class, st::getMoreResults);
            assertTrue(st.getMoreResults());
            // After the failed batch, the same statement still runs a new query.
            ResultSet last = st.executeQuery("select 9 from (values (1)) v(x)");
            assertTrue(last.next());
            assertEquals(9, last.getInt(1));
        }
    }

    @Test
    void errorInBatchIsThrownOnceAndReadingGoesOn() throws Exception
    {
        try (Connection c = connect(";databaseName=exec8"); Statement st = c.createStatement())
        {
            st.execute("create table u (x int primary key)");
            st.execute("insert into u values (1)");
            // The middle insert repeats key 1 under the primary key, so it fails between the two
            // selects.
            String batch = "select x from u; insert into u values (1); select x + 1 from u";
            assertTrue(st.execute(batch));
            ResultSet first = st.getResultSet();
            // Moving past the first result closes it and throws the insert error (2627); the next
            // call then reaches the final select.
            assertEquals(2627, assertThrows(SQLException.class, st::getMoreResults).getErrorCode());
            assertTrue(first.isClosed());
            assertTrue(st.getMoreResults());
            ResultSet rs = st.getResultSet();
            assertTrue(rs.next());
            // x + 1 over the single row holding 1 gives 2.
            assertEquals(2, rs.getInt(1));

            // On the second run the first result is read row by row instead, so the error comes
            // from next(); it is thrown only once, and the next call just returns false.
            assertTrue(st.execute(batch));
            ResultSet again = st.getResultSet();
            assertTrue(again.next());
            assertEquals(2627, assertThrows(SQLException.class, again::next).getErrorCode());
            assertFalse(again.next());
            assertTrue(st.getMoreResults());
            assertTrue(st.getResultSet().next());

            // The same batch is run as a prepared statement with the key as a parameter set to 1;
            // the error still comes from getMoreResults, and after the last select the update
            // count of -1 ends the results.
            PreparedStatement ps = c.prepareStatement(batch.replace("values (1)", "values (?)"));
            ps.setInt(1, 1);
            assertTrue(ps.execute());
            assertEquals(2627, assertThrows(SQLException.class, ps::getMoreResults).getErrorCode());
            assertTrue(ps.getMoreResults());
            assertFalse(ps.getMoreResults());
            assertEquals(-1, ps.getUpdateCount());
        }
    }

    @Test
    void metaDataGivesColumnFlagsAndClasses() throws Exception
    {
        try (Connection c = connect(";databaseName=exec9"); Statement st = c.createStatement())
        {
            st.execute("create table m (id int identity, v varchar(10), d decimal(5,2))");
            ResultSetMetaData md = st.executeQuery("select id, v, d from m").getMetaData();
            // Only the identity column reports auto-increment; the varchar reports that it is not
            // case-sensitive and that it is writable.
            assertTrue(md.isAutoIncrement(1));
            assertFalse(md.isAutoIncrement(2));
            assertFalse(md.isCurrency(3));
            assertFalse(md.isCaseSensitive(2));
            assertFalse(md.isReadOnly(2));
            assertTrue(md.isWritable(2));
            assertTrue(md.isDefinitelyWritable(2));
            // The class names match the getObject types that the first test reads.
            assertEquals("java.lang.Integer", md.getColumnClassName(1));
            assertEquals("java.lang.String", md.getColumnClassName(2));
            assertEquals("java.math.BigDecimal", md.getColumnClassName(3));
            // Column 99 is past the three selected columns and gives SQLState 07009.
            assertEquals("07009", assertThrows(SQLException.class, () -> md.getColumnType(99)).getSQLState());
        }
    }

    @Test
    void messageTextReadsAsWritten() throws Exception
    {
        try (Connection c = connect(";databaseName=exec10"); Statement st = c.createStatement())
        {
            // A one-second timeout against a five-second wait cancels the statement, which gives
            // error 6078; the message must end with the expected text, apostrophe included.
            st.setQueryTimeout(1);
            SQLException e = assertThrows(SQLException.class, () -> st.execute("WAITFOR DELAY '00:00:05'"));
            assertEquals(6078, e.getErrorCode());
            assertTrue(e.getMessage().endsWith("cancelled at the user's request."), e.getMessage());
        }
    }

    @Test
    void useGivesWarning() throws Exception
    {
        try (Connection c = connect(";databaseName=exec5"); Statement st = c.createStatement())
        {
            // Switching database leaves warning 5701 on the statement and updates the connection's
            // catalog.
            st.execute("use exec6");
            SQLWarning w = st.getWarnings();
            assertEquals(5701, w.getErrorCode());
            assertTrue(w.getMessage().contains("Changed database context to 'exec6'."), w.getMessage());
            assertEquals("exec6", c.getCatalog());
            st.execute("create table w (x int)");
            // The next execute clears the earlier warning, so getWarnings is null.
            assertNull(st.getWarnings());
        }
    }
}
