/*
 * Exercises PreparedStatement, CallableStatement, batches and JDBC escapes against the fixture's
 * server, with each test naming its own databaseName. Values go in through the typed setters and
 * come back through a ResultSet or output parameters, so every assertion checks a full round trip
 * of encoding and decoding. Procedures are written in both T-SQL form and SQL-standard form
 * (in/out parameters, begin atomic). Failures are checked by their vendor codes and SQLStates, not
 * by their messages.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class PreparedCallableTest extends ServerFixture
{
    @Test
    void preparedParametersOfEachType() throws Exception
    {
        try (Connection c = connect(";databaseName=prep"); Statement st = c.createStatement())
        {
            // There are twelve columns, one for each setter family used below; column n takes the
            // setNull case and column o the setObject case.
            st.execute("create table p (i int, l bigint, d decimal(10,2), s varchar(20), b varbinary(10), dt date,"
                + " tm time, ts datetime2, f bit, x float, n int, o varchar(20))");
            PreparedStatement ps = c.prepareStatement("insert into p values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // Every value is derived from k, so row 2 can be predicted exactly: bigint
            // 20000000000, decimal 2.25, bytes {1,2}, date 2020-01-02 and time 10:11:12.
            for (int k = 1; k <= 3; k++)
            {
                // Clearing between rows means all twelve markers are set again on each pass; none
                // carries over from the previous row.
                ps.clearParameters();
                ps.setInt(1, k);
                ps.setLong(2, 10000000000L * k);
                ps.setBigDecimal(3, new BigDecimal(k + ".25"));
                ps.setString(4, "row " + k);
                ps.setBytes(5, new byte[] {1, (byte) k});
                ps.setDate(6, Date.valueOf("2020-01-0" + k));
                ps.setTime(7, Time.valueOf("10:11:1" + k));
                ps.setTimestamp(8, Timestamp.valueOf("2021-02-03 04:05:06.5"));
                // Odd k gives true, so row 2 reads back false.
                ps.setBoolean(9, k % 2 == 1);
                // k/4.0 gives 0.25, 0.5 and 0.75. These are exact binary fractions, so row 2's 0.5
                // can be compared without a tolerance.
                ps.setDouble(10, k / 4.0);
                ps.setNull(11, Types.INTEGER);
                ps.setObject(12, "obj" + k);
                assertEquals(1, ps.executeUpdate());
            }
            PreparedStatement q = c.prepareStatement("select * from p where i = ?");
            q.setInt(1, 2);
            ResultSet rs = q.executeQuery();
            assertTrue(rs.next());
            assertEquals(20000000000L, rs.getLong(2));
            assertEquals(new BigDecimal("2.25"), rs.getBigDecimal(3));
            assertEquals("row 2", rs.getString(4));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes(5));
            assertEquals(Date.valueOf("2020-01-02"), rs.getDate(6));
            assertEquals(Time.valueOf("10:11:12"), rs.getTime(7));
            assertEquals(Timestamp.valueOf("2021-02-03 04:05:06.5"), rs.getTimestamp(8));
            assertFalse(rs.getBoolean(9));
            assertEquals(0.5, rs.getDouble(10));
            // getInt returns 0 for SQL NULL; only wasNull tells a NULL apart from a real zero.
            rs.getInt(11);
            assertTrue(rs.wasNull());
            assertEquals("obj2", rs.getString(12));
            // A String is bound to the int comparison, and "3" still finds row 3, so the value is
            // converted for the comparison.
            q.setString(1, "3");
            rs = q.executeQuery();
            assertTrue(rs.next());
            assertEquals("row 3", rs.getString(4));
            // a timestamp goes as datetime2(7): seven fraction digits, not its text's nine
            q = c.prepareStatement("select ?");
            q.setTimestamp(1, Timestamp.valueOf("2021-02-03 04:05:06.123456789"));
            rs = q.executeQuery();
            assertTrue(rs.next());
            // The expected .1234567 rather than .1234568 shows that the extra digits are cut off,
            // not rounded.
            assertEquals(Timestamp.valueOf("2021-02-03 04:05:06.1234567"), rs.getTimestamp(1));
            // a re-run and a batch declare the scale their values need, not the first run's
            ps = c.prepareStatement("insert into p (i, d) values (?, ?)");
            // The first run sends 4.5, which has scale 1. If that scale stuck to later runs, the
            // batch's 4.25 would lose its second decimal.
            ps.setInt(1, 4);
            ps.setBigDecimal(2, new BigDecimal("4.5"));
            ps.executeUpdate();
            // The batch opens with a NULL, so the scale for this parameter cannot be taken from
            // the first batch member.
            ps.setNull(2, Types.DECIMAL);
            ps.addBatch();
            ps.setBigDecimal(2, new BigDecimal("4.25"));
            ps.addBatch();
            ps.executeBatch();
            // "is not null" drops the batch's NULL row, and ordering by d puts 4.25 before 4.5, so
            // the first row read is the batch's value.
            rs = st.executeQuery("select d from p where i = 4 and d is not null order by d");
            assertTrue(rs.next());
            assertEquals(new BigDecimal("4.25"), rs.getBigDecimal(1));
            // whole minutes keep their seconds on the way to the server
            ps = c.prepareStatement("insert into p (i, tm, ts) values (5, ?, ?)");
            // Both values have zero seconds. Reading back exactly 10:00:00 and 04:05:00 shows that
            // nothing was shifted or dropped on the way.
            ps.setTime(1, Time.valueOf("10:00:00"));
            ps.setTimestamp(2, Timestamp.valueOf("2021-02-03 04:05:00"));
            ps.executeUpdate();
            rs = st.executeQuery("select tm, ts from p where i = 5");
            assertTrue(rs.next());
            assertEquals(Time.valueOf("10:00:00"), rs.getTime(1));
            assertEquals(Timestamp.valueOf("2021-02-03 04:05:00"), rs.getTimestamp(2));
            ps = c.prepareStatement("insert into p (i, d) values (?, ?)");
            ps.setInt(1, 6);
            // 1E+39 has 40 integer digits, more than decimal(10,2) or any SQL Server decimal can
            // hold, and the update fails with code 7013.
            ps.setBigDecimal(2, new BigDecimal("1E+39"));
            assertEquals(7013, assertThrows(SQLException.class, ps::executeUpdate).getErrorCode());
        }
    }

    @Test
    void stringsGoInTheCodePageWhenNotAsUnicode() throws Exception
    {
        // The same check runs twice, first with sendStringParametersAsUnicode=true and then with
        // false.
        for (String unicode : new String[] {"true", "false"})
        {
            try (Connection c = connect(";databaseName=uni;sendStringParametersAsUnicode=" + unicode))
            {
                // Both markers are cast to nvarchar, so the result is Unicode in both runs; only
                // the way the parameter is sent differs.
                PreparedStatement ps = c.prepareStatement("select cast(? as nvarchar(10)), cast(? as nvarchar(10))");
                ps.setString(1, "caf\u00e9 \u03a9");
                // A null String travels as SQL NULL and reads back as null in both modes.
                ps.setString(2, null);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                // When strings are not sent as Unicode, é survives but Ω becomes '?'. The code
                // page therefore holds é and not Ω.
                assertEquals(unicode.equals("true") ? "caf\u00e9 \u03a9" : "caf\u00e9 ?", rs.getString(1));
                assertNull(rs.getString(2));
            }
        }
    }

    @Test
    void callableOutputAndReturnValue() throws Exception
    {
        try (Connection c = connect(";databaseName=call"); Statement st = c.createStatement())
        {
            // addp sets @b to a + b and returns a * 2. With inputs 3 and 4, @b comes back as 7.
            st.execute("create procedure addp @a int, @b int output as set @b = @a + @b; return @a * 2");
            CallableStatement cs = c.prepareCall("{call addp(?, ?)}");
            cs.setInt(1, 3);
            cs.setInt(2, 4);
            // Registering index 2 after setting it makes it an in-out parameter: it carries 4 in
            // and 7 out.
            cs.registerOutParameter(2, Types.INTEGER);
            cs.execute();
            assertEquals(7, cs.getInt(2));
            // A leading "? =" shifts every index by one: index 1 is the return value and addp's
            // parameters become 2 and 3. With 5 and 1, the call returns 10 and @b comes back as 6.
            cs = c.prepareCall("{? = call addp(?, ?)}");
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 5);
            cs.setInt(3, 1);
            cs.registerOutParameter(3, Types.INTEGER);
            cs.execute();
            assertEquals(10, cs.getInt(1));
            assertEquals(6, cs.getInt(3));
            // The 4 is a literal in the call text, so the only marker left for addp is @b at index
            // 2. The call returns 8 and @b comes back as 4 + 1 = 5.
            cs = c.prepareCall("{? = call addp(4, ?)}");
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 1);
            cs.registerOutParameter(2, Types.INTEGER);
            cs.execute();
            assertEquals(8, cs.getInt(1));
            assertEquals(5, cs.getInt(2));
            // np has no output parameter. Its return value is 1 + char_length('abc') = 4.
            st.execute("create procedure np @a int, @b varchar(20) as return @a + char_length(@b)");
            cs = c.prepareCall("{? = call np(?, ?)}");
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 1);
            cs.setString(3, "abc");
            cs.execute();
            assertEquals(4, cs.getInt(1));
            // This procedure uses the SQL-standard form. Its outputs are bound by position: b = 5
            // * 3 = 15, and d is the date, which getObject returns as a java.sql.Date.
            st.execute("create procedure hp(in a int, out b int, out d date) modifies sql data begin atomic"
                + " set b = a * 3; set d = date '2020-01-02'; end");
            cs = c.prepareCall("{call hp(?, ?, ?)}");
            cs.setInt(1, 5);
            cs.registerOutParameter(2, Types.INTEGER);
            cs.registerOutParameter(3, Types.DATE);
            cs.execute();
            assertEquals(15, cs.getInt(2));
            assertEquals(Date.valueOf("2020-01-02"), cs.getDate(3));
            assertEquals(Date.valueOf("2020-01-02"), cs.getObject(3));
            st.execute("create procedure lp @s varchar(20000) output as set @s = concat(@s, 'x')");
            cs = c.prepareCall("{call lp(?)}");
            // The 9000-character input round-trips whole: the output has 9001 characters, with the
            // 'x' appended.
            cs.setString(1, "a".repeat(9000));
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.execute();
            assertEquals("a".repeat(9000) + "x", cs.getString(1));
        }
        // the parameter loader's MAX mark sends a short value as a MAX type, so a long output comes back whole
        try (Connection c = connect(";databaseName=call;describeOutputParameters=describeIfString"); Statement st = c.createStatement())
        {
            st.execute("create procedure rp @s varchar(20000) output as set @s = concat(@s, repeat('y', 5000))");
            CallableStatement cs = c.prepareCall("{call rp(?)}");
            cs.setString(1, "a");
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.execute();
            // The input is one character and the output 1 + 5000 = 5001; getting all of it back
            // depends on the MAX declaration.
            assertEquals(5001, cs.getString(1).length());
            // text with no exec: the loader stops at its end
            st.execute("create table ne (v varchar(10))");
            // An insert prepared as a call, with an output registered on its only marker, leaves
            // the parameter loader no exec to find.
            CallableStatement ne = c.prepareCall("insert into ne values (?)");
            ne.setString(1, "a");
            ne.registerOutParameter(1, Types.VARCHAR);
            // assertTimeoutPreemptively runs the update on another thread and fails after 20
            // seconds if it never returns; otherwise the update must report one row.
            assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ne.executeUpdate()));
        }
    }

    @Test
    void outputsOfTypesTheDriverDoesNotSend() throws Exception
    {
        // HSQLDB declares no money, smallmoney, datetime, smalldatetime or sql_variant, and its real is a double
        try (Connection c = connect(";databaseName=outs"); Statement st = c.createStatement())
        {
            // A uuid and a time-zoned timestamp come back as outputs. They are registered as CHAR
            // and VARCHAR, so both are read as strings.
            st.execute("create procedure tp(out g uuid, out o timestamp(3) with time zone) modifies sql data begin atomic"
                + " set g = uuid('6f2a0c1e-0b5d-4c5e-9a7b-1d2e3f405162'); set o = timestamp '2021-02-03 04:05:06.789+02:00'; end");
            CallableStatement cs = c.prepareCall("{call tp(?, ?)}");
            cs.registerOutParameter(1, Types.CHAR);
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.execute();
            // The uuid is set in lower case but read in upper-case hex with dashes.
            assertEquals("6F2A0C1E-0B5D-4C5E-9A7B-1D2E3F405162", cs.getString(1));
            // The text form has three fraction digits and a space before the offset.
            assertEquals("2021-02-03 04:05:06.789 +02:00", cs.getString(2));
        }
    }

    @Test
    void parameterMistakes() throws Exception
    {
        try (Connection c = connect(";databaseName=mist"); Statement st = c.createStatement())
        {
            // There are two markers and only the first is set, so executing fails with 07002.
            PreparedStatement ps = c.prepareStatement("select ?, ?");
            ps.setInt(1, 1);
            assertEquals("07002", assertThrows(SQLException.class, ps::executeQuery).getSQLState());
            // Indexes 3 and 0 lie outside the two markers, and the setter itself rejects them with
            // 07009 before anything runs.
            assertEquals("07009", assertThrows(SQLException.class, () -> ps.setInt(3, 1)).getSQLState());
            assertEquals("07009", assertThrows(SQLException.class, () -> ps.setInt(0, 1)).getSQLState());
            // a marker in a plain Statement has no value
            assertEquals("07002", assertThrows(SQLException.class, () -> st.execute("select {fn ucase(?)}")).getSQLState());
        }
    }

    @Test
    void batchesWithCounts() throws Exception
    {
        try (Connection c = connect(";databaseName=batch"); Statement st = c.createStatement())
        {
            // The primary key on id is what makes the duplicate inserts further down fail.
            st.execute("create table b (id int primary key, v varchar(10))");
            st.addBatch("insert into b values (1, 'a')");
            st.addBatch("insert into b values (2, 'b')");
            st.addBatch("update b set v = 'z'");
            // The update has no where clause and touches both rows, so the counts are 1, 1 and 2.
            assertArrayEquals(new int[] {1, 1, 2}, st.executeBatch());
            // id >= 1 matches ids 1 and 2, and id >= 2 matches only 2, giving counts {2, 1}.
            PreparedStatement ps = c.prepareStatement("update b set v = ? where id >= ?");
            ps.setString(1, "x");
            ps.setInt(2, 1);
            ps.addBatch();
            ps.setString(1, "y");
            ps.setInt(2, 2);
            ps.addBatch();
            assertArrayEquals(new int[] {2, 1}, ps.executeBatch());
            ps = c.prepareStatement("insert into b values (?, ?)");
            // Id 1 already exists, so only the middle insert fails. The third still runs, giving
            // {1, EXECUTE_FAILED, 1}.
            for (int id : new int[] {3, 1, 4})
            {
                ps.setInt(1, id);
                ps.setString(2, "n");
                ps.addBatch();
            }
            BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
            assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
            ps = c.prepareStatement("select * from b where id = ?");
            ps.setInt(1, 1);
            ps.addBatch();
            // A query in a prepared batch is refused with code 6053.
            assertEquals(6053, assertThrows(SQLException.class, ps::executeBatch).getErrorCode());
            // a Statement batch goes on past a failed member, as a prepared batch does
            st.addBatch("insert into b values (5, 'c')");
            st.addBatch("insert into b values (5, 'd')");
            st.addBatch("select * from b");
            st.addBatch("insert into b values (6, 'e')");
            e = assertThrows(BatchUpdateException.class, st::executeBatch);
            assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
            // The chained exception carries 6053, the same code as the prepared select batch
            // above.
            assertEquals(6053, e.getNextException().getErrorCode());
        }
    }

    @Test
    void escapes() throws Exception
    {
        try (Connection c = connect(";databaseName=esc"); Statement st = c.createStatement())
        {
            st.execute("create table e (id int, s varchar(20), d date, ts datetime2)");
            st.execute("create table f (id int)");
            st.execute("insert into e values (1, 'a_b', {d '2020-05-06'}, {ts '2021-01-02 03:04:05.123'})");
            // Row 1's date and three-digit timestamp translate with no warning.
            assertNull(st.getWarnings());
            st.execute("insert into e values (2, 'axb', {d '1700-01-01'}, {ts '2021-01-02 03:04:05.1234567'})");
            // Row 2's values draw warning 7008, and the join query below reads its timestamp back
            // as only .123.
            assertEquals(7008, st.getWarnings().getErrorCode());
            st.execute("insert into f values (1)");
            // The Java literal is a\_b with escape character '\', so the underscore is literal.
            // Only 'a_b' matches and 'axb' does not, which leaves one row.
            ResultSet rs = st.executeQuery("select {fn ucase(s)}, d, ts, {t '07:08:09'}, {fn convert(id, varchar)} from e"
                + " where s like 'a\\_b' {escape '\\'}");
            assertTrue(rs.next());
            assertEquals("A_B", rs.getString(1));
            assertEquals(Date.valueOf("2020-05-06"), rs.getDate(2));
            assertEquals(Timestamp.valueOf("2021-01-02 03:04:05.123"), rs.getTimestamp(3));
            assertEquals(Time.valueOf("07:08:09"), rs.getTime(4));
            assertEquals("1", rs.getString(5));
            assertFalse(rs.next());
            // e holds ids 1 and 2 and f holds only 1. The second row of the outer join therefore
            // has a NULL f.id, which getInt reports as 0 and wasNull as true.
            rs = st.executeQuery("select e.id, f.id, d, ts from {oj e left outer join f on e.id = f.id} order by e.id");
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(2));
            assertTrue(rs.wasNull());
            assertEquals(Date.valueOf("1700-01-01"), rs.getDate(3));
            assertEquals(Timestamp.valueOf("2021-01-02 03:04:05.123"), rs.getTimestamp(4));
            // an escape that cannot be translated is a syntax error
            for (String bad : new String[] {"{d 'garbage'}", "{t 'noon'}", "{fn convert(42)}", "{call p(6, 'six'}", "{ts '2024-02-29'}"})
            {
                // nativeSQL only translates the text, so the 42000 comes from the translation
                // step, not from the server.
                assertEquals("42000", assertThrows(SQLException.class, () -> c.nativeSQL("select " + bad)).getSQLState());
            }
            // Executing an untranslatable escape fails with the same SQLState as translating it
            // with nativeSQL.
            assertEquals("42000", assertThrows(SQLException.class, () -> st.execute("select {t 'noon'}")).getSQLState());
        }
    }
}
