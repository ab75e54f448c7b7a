/*
 * Builds a reply by hand: a column metadata token, two row tokens and a closing token. The reply
 * is split into 64-byte packets and served over a loopback socket. A TdsDataReader wraps that
 * socket, borrowing the packet size and codec of a real logged-in connection, and a TdsBaseRequest
 * reads the tokens. Each column is checked first against an expected string and then in its null
 * form.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

import com.obvivio.jdbc.sqlserver.tds.TdsBaseRequest;
import com.obvivio.jdbc.sqlserver.tds.TdsConnection;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.DataValue;
import com.obvivio.jdbc.sqlserverbase.ErrorFactory;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;

/**
 * Wire bytes of the types the stand-in does not send, through TdsDataReader and TdsTokenReader. The
 * stand-in only gives the logged-in connection these need; the bytes read come from a loopback socket.
 */
class TdsWireTest extends ServerFixture
{
    /** A tiny little-endian byte builder. */
    static final class B extends ByteArrayOutputStream
    {
        /**
         * Each int is written as its low byte only.
         */
        B b(int... v) { for (int x : v) write(x); return this; }
        /**
         * i16(-300) writes 0xD4 then 0xFE, low byte first.
         */
        B i16(int v) { return b(v & 255, (v >> 8) & 255); }
        B i32(long v) { return i16((int) v).i16((int) (v >> 16)); }
        /**
         * The low 32 bits are written first, matching i16 and i32.
         */
        B i64(long v) { return i32(v).i32(v >> 32); }
        /**
         * Each char is written as two little-endian bytes, with no terminator.
         */
        B u(String s) { for (char ch : s.toCharArray()) i16(ch); return this; }
        /**
         * The one-byte prefix counts chars, not bytes.
         */
        B name(String s) { return b(s.length()).u(s); }
        B add(B o) { write(o.toByteArray(), 0, o.size()); return this; }
    }

    /**
     * These five bytes are written after the character column's maximum length in its type info.
     */
    static final int[] COLL = { 0x09, 0x04, 0xD0, 0x00, 0x34 };

    static Socket serve(byte[] bytes) throws Exception
    {
        // All bytes are written before the method returns and wait for the client to read them.
        // Closing the ServerSocket leaves the accepted socket open.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
            ss.accept().getOutputStream().write(bytes);
            return client;
        }
    }

    /** Splits a reply payload into TDS packets of 64 bytes. */
    static byte[] packets(B payload)
    {
        byte[] p = payload.toByteArray();
        B out = new B();
        // Each packet holds 56 payload bytes plus an 8-byte header, making 64. For example, 130
        // bytes split into packets of 56, 56 and 18.
        for (int off = 0, id = 1; off < p.length; off += 56, id++)
        {
            int n = Math.min(56, p.length - off);
            // The second byte is 1 only on the last packet. The length n + 8 goes in bytes 2 and
            // 3, high byte first, and packet ids count up from 1.
            out.b(4, off + n == p.length ? 1 : 0, 0, n + 8, 0, 0, id, 0);
            out.write(p, off, n);
        }
        return out.toByteArray();
    }

    static TdsConnection tds(Connection c)
    {
        // The TdsConnection is reached through BaseConnection's impl field.
        return ((SQLServerImplConnection) ((BaseConnection) c).impl).getTdsConnection();
    }

    @Test
    void replyTokensDecodeEachTypeFamily() throws Exception
    {
        // days counts from 1900-01-01 for the 4- and 8-byte date-times, and days1 counts from
        // 0001-01-01 for the 3-byte date.
        int days = (int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), LocalDate.of(2020, 1, 2));
        int days1 = (int) ChronoUnit.DAYS.between(LocalDate.of(1, 1, 1), LocalDate.of(2020, 1, 2));
        // secs is 11045. Times 300 it gives 3313500, which the expected "03:04:05.0" shows decodes
        // back to 03:04:05.
        int secs = 3 * 3600 + 4 * 60 + 5;
        // column type info, value bytes, NULL bytes, expected getString
        Object[][] table = {
            { new B().b(0x30), new B().b(200), null, "200" },
            { new B().b(0x34), new B().i16(-300), null, "-300" },
            { new B().b(0x38), new B().i32(70000), null, "70000" },
            { new B().b(0x7F), new B().i64(-5000000000L), null, "-5000000000" },
            { new B().b(0x32), new B().b(0), null, "0" },
            { new B().b(0x3B), new B().i32(Float.floatToIntBits(1.5f)), null, "1.5" },
            { new B().b(0x3E), new B().i64(Double.doubleToLongBits(-0.25)), null, "-0.25" },
            { new B().b(0x3C), new B().i32(-1).i32(-123456), null, "-12.3456" },
            { new B().b(0x7A), new B().i32(50000), null, "5.0000" },
            { new B().b(0x3D), new B().i32(days).i32(secs * 300), null, "2020-01-02 03:04:05.0" },
            { new B().b(0x3A), new B().i16(days).i16(184), null, "2020-01-02 03:04:00.0" },
            { new B().b(0x2B, 3), new B().b(9).i32(secs * 1000L + 5).i16(days1).b(days1 >> 16).i16(60), new B().b(0),
                "2020-01-02 04:04:05.005 +01:00" },
            { new B().b(0x6E, 8), new B().b(8).i32(0).i32(123456), new B().b(0), "12.3456" },
            { new B().b(0xA7).i16(20).b(COLL), new B().i16(2).b('h', 0xE9), new B().i16(0xFFFF), "h\u00e9" },
            { new B().b(0x62).i32(8009), new B().i32(6).b(0x38, 0).i32(42), new B().i32(0), "42" },
        };
        // The metadata token declares table.length columns, each named "c".
        B meta = new B().b(0x81).i16(table.length);
        B row = new B().b(0xD1);
        B nulls = new B().b(0xD1);
        for (Object[] t : table)
        {
            meta.i32(0).i16(1).add((B) t[0]).name("c");
            row.add((B) t[1]);
            // the fixed-length types have no NULL: their value again
            nulls.add((B) (t[2] == null ? t[1] : t[2]));
        }
        B reply = new B().add(meta).add(row).add(nulls);
        // The closing token lets the third readRow return false.
        reply.b(0xFD).i16(0x10).i16(0xC1).i64(2);
        try (Connection c = connect(";databaseName=wire"))
        {
            TdsConnection tc = tds(c);
            // The reader runs on the served socket; only the packet size and UCS-2 codec are taken
            // from the live connection.
            TdsDataReader in = new TdsDataReader(tc, serve(packets(reply)), tc.packetSize, tc.ucs2Codec);
            TdsBaseRequest r = new TdsBaseRequest(tc, in, null);
            ErrorSink sink = new ErrorSink();
            in.ensureAvailable();
            ErrorFactory f = new ErrorFactory();
            r.readTokens(4, sink);
            assertTrue(r.readRow(sink));
            for (int i = 0; i < table.length; i++)
            {
                // Columns are fetched by 1-based index, so table row i is column i + 1.
                DataValue v = r.fetchColumn(i + 1, 0).typeInfo;
                assertFalse(v.isNull(), "column " + i);
                // The comparison ignores case, so the case of hex digits or other text in the
                // expected strings does not matter.
                assertEquals(((String) table[i][3]).toLowerCase(), v.getString(-1, f).toLowerCase(), "column " + i);
            }
            assertTrue(r.readRow(sink));
            for (int i = 0; i < table.length; i++)
            {
                // In the second row only columns with an explicit NULL form read as null; the
                // fixed-length ones carry their value again.
                assertEquals(table[i][2] != null, r.fetchColumn(i + 1, 0).typeInfo.isNull(), "null column " + i);
            }
            assertFalse(r.readRow(sink));
        }
    }
}
