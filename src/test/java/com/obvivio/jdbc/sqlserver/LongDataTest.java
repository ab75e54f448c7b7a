/*
 * Writes 3 MiB values through each pair of prepared-statement setters and reads them back through
 * result-set getters, for max, text-pointer and xml column types. The values come from seeded
 * Random generators, so text and bytes rebuild the exact expected value when it is checked.
 * roundTrip writes five rows through different setters and reads each row back. The other tests
 * cover client-side scrolling, reading with the long-data cache turned off, streams left unread,
 * streams shorter than their declared length, and xml.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Random;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

/** Long data of a few megabytes written through each setter and read back through each getter, both forms. */
class LongDataTest extends ServerFixture
{
    /**
     * 3 << 20 = 3,145,728 is the length in chars of each text value and in bytes of each binary
     * value.
     */
    private static final int SIZE = 3 << 20;

    /**
     * The same seed always gives the same string. With ascii set, the chars are a to z; otherwise
     * they run from 0x20 to 0x301F, many of them beyond a single byte.
     */
    private static String text(int seed, boolean ascii)
    {
        Random r = new Random(seed);
        StringBuilder sb = new StringBuilder(SIZE);
        while (sb.length() < SIZE)
        {
            sb.append(ascii ? (char) ('a' + r.nextInt(26)) : (char) (0x20 + r.nextInt(0x3000)));
        }
        return sb.toString();
    }

    private static byte[] bytes(int seed)
    {
        byte[] b = new byte[SIZE];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static String read(Reader r) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        // Reads until read returns -1 (or 0), appending only the n chars filled on each pass.
        for (int n; (n = r.read(buf)) > 0;)
        {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /** Rows 1-4 go in through the four pairs of setters, row 5 is NULL; each row is read through other getters. */
    private static void roundTrip(Connection c, String table, String textType, String binType) throws Exception
    {
        try (Statement st = c.createStatement())
        {
            // textType and binType are spliced into the DDL and later compared with the type names
            // the metadata reports.
            st.execute("create table " + table + " (id int, t " + textType + ", b " + binType + ")");
        }
        String s = text(1, false), a = text(2, true);
        byte[] b = bytes(3);
        try (PreparedStatement ps = c.prepareStatement("insert into " + table + " values (?, ?, ?)"))
        {
            for (int i = 1; i <= 5; i++)
            {
                ps.setInt(1, i);
                // Row 1 uses plain values, row 2 streams with lengths, row 3 Clob and Blob
                // objects, row 4 an ASCII stream with a length and a binary stream without one,
                // and row 5 typed NULLs.
                switch (i)
                {
                    case 1: ps.setString(2, s); ps.setBytes(3, b); break;
                    case 2: ps.setCharacterStream(2, new StringReader(s), s.length()); ps.setBinaryStream(3, new ByteArrayInputStream(b), b.length); break;
                    case 3: ps.setClob(2, new SerialClob(s.toCharArray())); ps.setBlob(3, new SerialBlob(b)); break;
                    case 4: ps.setAsciiStream(2, new ByteArrayInputStream(a.getBytes(StandardCharsets.US_ASCII)), a.length()); ps.setBinaryStream(3, new ByteArrayInputStream(b)); break;
                    default: ps.setNull(2, Types.LONGVARCHAR); ps.setNull(3, Types.LONGVARBINARY);
                }
                assertEquals(1, ps.executeUpdate());
            }
        }
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select id, t, b from " + table + " order by id"))
        {
            assertEquals(textType, rs.getMetaData().getColumnTypeName(2));
            assertEquals(binType, rs.getMetaData().getColumnTypeName(3));
            assertTrue(rs.next());
            assertEquals(s, rs.getString(2));
            assertArrayEquals(b, rs.getBytes(3));
            assertTrue(rs.next());
            assertEquals(s, read(rs.getCharacterStream(2)));
            assertArrayEquals(b, rs.getBinaryStream(3).readAllBytes());
            assertTrue(rs.next());
            // Positions start at 1, so asking for SIZE chars or bytes returns the whole value.
            assertEquals(s, rs.getClob(2).getSubString(1, SIZE));
            assertArrayEquals(b, rs.getBlob(3).getBytes(1, SIZE));
            assertTrue(rs.next());
            InputStream in = rs.getAsciiStream(2);
            assertEquals(a, new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            // For row 4 only the blob length is checked: 3,145,728 bytes.
            assertEquals(SIZE, rs.getBlob(3).length());
            assertTrue(rs.next());
            // Row 5 reads back as null through getNClob and getBinaryStream, and wasNull is set.
            assertNull(rs.getNClob(2));
            assertNull(rs.getBinaryStream(3));
            assertTrue(rs.wasNull());
        }
    }

    @Test
    void maxTypes() throws Exception
    {
        try (Connection c = connect(";databaseName=longdata"))
        {
            roundTrip(c, "plp", "nvarchar(max)", "varbinary(max)");
            // rows held for scrolling on the client (no server cursor) each keep their own values
            try (PreparedStatement ps = c.prepareStatement("update plp set b = ? where id = 4"))
            {
                ps.setBytes(1, new byte[] {7});
                ps.executeUpdate();
            }
            try (Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                 ResultSet rs = st.executeQuery("select t, b from plp order by id"))
            {
                // Moves to row 4 and then back to row 1, whose text and bytes must still be the
                // originals.
                assertTrue(rs.absolute(4));
                assertTrue(rs.first());
                assertEquals(text(1, false), rs.getString(1));
                assertArrayEquals(bytes(3), rs.getBytes(2));
            }
        }
    }

    @Test
    void textPointerTypes() throws Exception
    {
        // -1: no cache, long columns are read from the wire in column order
        try (Connection c = connect(";databaseName=longdata;longDataCacheSize=-1"))
        {
            roundTrip(c, "tp", "ntext", "image");
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select id, t, b from tp order by id"))
            {
                // Reading column 3 first moves past column 2 in wire order, so getString(2)
                // afterwards fails; the next row still reads normally.
                assertTrue(rs.next());
                assertEquals(SIZE, rs.getBytes(3).length);
                assertThrows(SQLException.class, () -> rs.getString(2));
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
        }
    }

    /** -1: a value stream left unread or read halfway is skipped when the next column or row is read. */
    @Test
    void unreadStreams() throws Exception
    {
        try (Connection c = connect(";databaseName=longdata;longDataCacheSize=-1"); Statement st = c.createStatement())
        {
            st.execute("create table us (id int, t ntext, n int)");
            try (PreparedStatement ps = c.prepareStatement("insert into us values (?, ?, ?)"))
            {
                for (int i = 1; i <= 3; i++)
                {
                    ps.setInt(1, i);
                    // Each row's t holds the first 20000 chars of a different seed's text.
                    ps.setString(2, text(i, false).substring(0, 20000));
                    ps.setInt(3, i);
                    ps.executeUpdate();
                }
            }
            // t is selected twice, so a later column repeats an earlier long one.
            try (ResultSet rs = st.executeQuery("select id, t, n, t from us order by id"))
            {
                assertTrue(rs.next());
                // The stream is opened but not read, and reading column 3 must skip past it.
                rs.getCharacterStream(2);
                assertEquals(1, rs.getInt(3));
                rs.getCharacterStream(4);
                assertTrue(rs.next());
                // Reads only 100 of the 20000 chars and leaves the rest for next() to skip.
                assertEquals(100, rs.getCharacterStream(2).read(new char[100]));
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
                // The last row's stream is left unread, and next() still returns false.
                rs.getCharacterStream(2);
                assertFalse(rs.next());
            }
        }
    }

    /** A stream shorter than its length fails the statement, whether packets went out or not; the connection goes on. */
    @Test
    void shortStream() throws Exception
    {
        try (Connection c = connect(";databaseName=longdata"); Statement st = c.createStatement();
            PreparedStatement ps = c.prepareStatement("insert into ss values (?)"))
        {
            st.execute("create table ss (b varbinary(max))");
            for (int n : new int[] {100, SIZE})
            {
                // Declares one more byte than the stream holds: 101 for 100 bytes, and SIZE + 1
                // for the large case.
                ps.setBinaryStream(1, new ByteArrayInputStream(new byte[n]), n + 1);
                assertThrows(SQLException.class, ps::executeUpdate);
                // No row was inserted, and the connection still answers queries.
                try (ResultSet rs = st.executeQuery("select count(*) from ss"))
                {
                    assertTrue(rs.next());
                    assertEquals(0, rs.getInt(1));
                }
            }
        }
    }

    /** xml through getSQLXML (XMLDescribeType's default); text and varchar(max) carry single-byte characters. */
    @Test
    void xmlAndText() throws Exception
    {
        // x wraps ASCII text in an element; a is ASCII as well, since text and varchar(max) carry
        // single-byte characters.
        String x = "<a>" + text(4, true) + "</a>", a = text(5, true);
        try (Connection c = connect(";databaseName=longdata"); Statement st = c.createStatement())
        {
            st.execute("create table xt (id int, x xml, t text, v varchar(max))");
            try (PreparedStatement ps = c.prepareStatement("insert into xt values (?, ?, ?, ?)"))
            {
                ps.setInt(1, 1);
                ps.setString(2, x);
                // The text column is written from a character stream given without a length.
                ps.setCharacterStream(3, new StringReader(a));
                ps.setString(4, a);
                ps.executeUpdate();
                ps.setInt(1, 2);
                ps.setNull(2, Types.SQLXML);
                ps.setNull(3, Types.CLOB);
                ps.setNull(4, Types.VARCHAR);
                ps.executeUpdate();
            }
            try (ResultSet rs = st.executeQuery("select x, t, v from xt order by id"))
            {
                // xml reports Types.SQLXML, while text and varchar(max) report those names.
                assertEquals(Types.SQLXML, rs.getMetaData().getColumnType(1));
                assertEquals("text", rs.getMetaData().getColumnTypeName(2));
                assertEquals("varchar(max)", rs.getMetaData().getColumnTypeName(3));
                assertTrue(rs.next());
                assertEquals(x, rs.getSQLXML(1).getString());
                assertEquals(a, rs.getClob(2).getSubString(1, SIZE));
                assertEquals(a, read(rs.getCharacterStream(3)));
                assertTrue(rs.next());
                // Row 2's three NULLs read back as null through each getter.
                assertNull(rs.getSQLXML(1));
                assertNull(rs.getString(2));
                assertNull(rs.getCharacterStream(3));
            }
        }
    }
}
