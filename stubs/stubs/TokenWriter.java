/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): writes one
 * TDS reply message as tokens, cut into packets of at most 4096 bytes, the last one with status EOM.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.UUID;

public class TokenWriter
{
    /**
     * Every packet here is cut at 4096 bytes, because send uses this constant. SQL Server instead
     * uses the packet size agreed at login.
     */
    public static final int PACKET_SIZE = 4096;
    public static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;
    public static final int CMD_SELECT = 0xC1;
    /** Latin1_General_CI_AS: LCID 1033, sort id 52 (code page 1252). */
    public static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    /**
     * ERROR and INFO tokens always name the server STANDIN, whatever --name sets. SQL Server puts
     * its own server name there.
     */
    static final String SERVER_NAME = "STANDIN";

    // column kinds for rows
    static final int K_INT = 1, K_BIT = 2, K_DEC = 3, K_FLT = 4, K_NSTR = 5, K_PLPSTR = 6, K_BIN = 7, K_PLPBIN = 8,
        K_DATE = 9, K_TIME = 10, K_DT2 = 11, K_DTO = 12, K_GUID = 13, K_TEXT = 14, K_IMAGE = 15, K_PLPVAR = 16,
        K_SDT = 17;
    /** SQL Server's text, ntext, image, xml and smalldatetime as HSQLDB domains, so that a column remembers its declared type. */
    private static final String[] TYPES = {"TEXT AS CLOB", "NTEXT AS CLOB", "IMAGE AS BLOB", "XML AS CLOB",
        "\"VARCHAR(MAX)\" AS VARCHAR(2147483647)", "SMALLDATETIME AS TIMESTAMP(0)"};
    private static final String DOMAIN = "SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? "
        + "AND TABLE_NAME = ? AND COLUMN_NAME = ? AND DOMAIN_SCHEMA = TABLE_SCHEMA";
    private static final LocalDate DAY_ONE = LocalDate.of(1, 1, 1);

    private final OutputStream out;
    private final byte[] buf = new byte[PACKET_SIZE];
    private int pos = 8;
    private int packetId = 1;
    private byte[] heldDone;
    private int doneType = 0xFD;
    /** Set by an ERROR token, so that DONEPROC can carry DONE_ERROR. */
    boolean errorSeen;

    public TokenWriter(OutputStream out)
    {
        this.out = out;
    }

    // ---- primitives ----

    public void b(int v) throws IOException
    {
        if (pos == PACKET_SIZE)
        {
            send(0);
        }
        buf[pos++] = (byte) v;
    }

    public void u16(int v) throws IOException
    {
        b(v);
        b(v >> 8);
    }

    public void u32(long v) throws IOException
    {
        u16((int) v);
        u16((int) (v >> 16));
    }

    public void u64(long v) throws IOException
    {
        u32(v);
        u32(v >>> 32);
    }

    public void bytes(byte[] v) throws IOException
    {
        for (byte x : v)
        {
            b(x);
        }
    }

    public void ucs2(String s) throws IOException
    {
        bytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    public void bVarchar(String s) throws IOException
    {
        b(s.length());
        ucs2(s);
    }

    public void usVarchar(String s) throws IOException
    {
        u16(s.length());
        ucs2(s);
    }

    private void send(int status) throws IOException
    {
        buf[0] = 4;
        buf[1] = (byte) status;
        buf[2] = (byte) (pos >> 8);
        buf[3] = (byte) pos;
        buf[4] = buf[5] = 0;
        buf[6] = (byte) packetId;
        buf[7] = 0;
        packetId = (packetId + 1) & 0xFF;
        out.write(buf, 0, pos);
        pos = 8;
    }

    /** Writes the held DONE (without DONE_MORE) and sends the last packet with status EOM. */
    public void endMessage() throws IOException
    {
        writeHeld(0);
        send(1);
        out.flush();
        packetId = 1;
    }

    /** Ends a message cut short by an attention: a DONE with the attention bit closes it. */
    public void endAttention() throws IOException
    {
        hold(0xFD, DONE_ATTN, 0, 0);
        endMessage();
    }

    // ---- tokens ----

    /** A DONE is held until the next token shows whether DONE_MORE belongs on it. */
    public void done(int status, int curCmd, long count) throws IOException
    {
        hold(doneType, status, curCmd, count);
    }

    /** While a procedure runs, its statements end with DONEINPROC instead of DONE. */
    void inProc(boolean on)
    {
        doneType = on ? 0xFF : 0xFD;
    }

    /** DONEPROC (0xFE), held like DONE. */
    void doneProc(int status, int curCmd) throws IOException
    {
        hold(0xFE, status, curCmd, 0);
    }

    private void hold(int token, int status, int curCmd, long count) throws IOException
    {
        writeHeld(DONE_MORE);
        heldDone = new byte[] {(byte) token, (byte) status, (byte) (status >> 8), (byte) curCmd, (byte) (curCmd >> 8),
            (byte) count, (byte) (count >> 8), (byte) (count >> 16), (byte) (count >> 24), (byte) (count >> 32),
            (byte) (count >> 40), (byte) (count >> 48), (byte) (count >> 56)};
    }

    private void writeHeld(int more) throws IOException
    {
        if (heldDone != null)
        {
            heldDone[1] |= more;
            byte[] d = heldDone;
            heldDone = null;
            bytes(d);
        }
    }

    public void loginAck(String progName, int major, int minor, int build) throws IOException
    {
        writeHeld(DONE_MORE);
        b(0xAD);
        u16(1 + 4 + 1 + progName.length() * 2 + 4);
        b(1);
        // The TDS version in LOGINACK is always 7.3 (0x730B0003), whatever version the client's
        // LOGIN7 asked for. SQL Server answers an older client with that client's lower TDS
        // version.
        bytes(new byte[] {0x73, 0x0B, 0x00, 0x03});
        bVarchar(progName);
        b(major);
        b(minor);
        b(build >> 8);
        b(build);
    }

    /** ENVCHANGE with B_VARCHAR new and old values (database 1, language 2, packet size 4). */
    public void envChange(int type, String newValue, String oldValue) throws IOException
    {
        writeHeld(DONE_MORE);
        b(0xE3);
        u16(1 + 1 + newValue.length() * 2 + 1 + oldValue.length() * 2);
        b(type);
        bVarchar(newValue);
        bVarchar(oldValue);
    }

    public void envCollation() throws IOException
    {
        writeHeld(DONE_MORE);
        b(0xE3);
        u16(1 + 1 + COLLATION.length + 1);
        b(7);
        b(COLLATION.length);
        bytes(COLLATION);
        b(0);
    }

    /** ENVCHANGE 20, routing: protocol 0 (TCP), port and server; the old value is empty. */
    void envRouting(String server, int port) throws IOException
    {
        writeHeld(DONE_MORE);
        b(0xE3);
        u16(1 + 2 + 5 + server.length() * 2 + 2);
        b(20);
        u16(5 + server.length() * 2);
        b(0);
        u16(port);
        usVarchar(server);
        u16(0);
    }

    /** ERROR (0xAA) or INFO (0xAB) token. */
    public void message(boolean error, int number, int state, int severity, String text, int line) throws IOException
    {
        writeHeld(DONE_MORE);
        if (text.length() > 4000)
        {
            text = text.substring(0, 4000);
        }
        errorSeen |= error;
        b(error ? 0xAA : 0xAB);
        u16(4 + 1 + 1 + 2 + text.length() * 2 + 1 + SERVER_NAME.length() * 2 + 1 + 4);
        u32(number);
        b(state);
        b(severity);
        usVarchar(text);
        bVarchar(SERVER_NAME);
        // The procedure name is always empty here. SQL Server names the procedure when the message
        // comes from inside one.
        bVarchar("");
        u32(line);
    }

    /** An ERROR token and the DONE with DONE_ERROR that closes the failed statement. */
    void error(int number, int severity, String text) throws IOException
    {
        message(true, number, 1, severity, text, 1);
        done(DONE_ERROR, 0, 0);
    }

    /** ENVCHANGE with B_VARBYTE values (transaction begin 8, commit 9, rollback 10). */
    void envChange(int type, long newValue, long oldValue) throws IOException
    {
        writeHeld(DONE_MORE);
        b(0xE3);
        u16(1 + 2 + (newValue != 0 ? 8 : 0) + (oldValue != 0 ? 8 : 0));
        b(type);
        for (long v : new long[] {newValue, oldValue})
        {
            b(v != 0 ? 8 : 0);
            if (v != 0)
            {
                u64(v);
            }
        }
    }

    void returnStatus(int value) throws IOException
    {
        writeHeld(DONE_MORE);
        b(0x79);
        u32(value);
    }

    /** RETURNVALUE (0xAC) of an output parameter, in the TYPE_INFO the client declared it with. */
    void returnValue(int ordinal, String name, byte[] typeInfo, Object v) throws IOException
    {
        writeHeld(DONE_MORE);
        int f = typeInfo[0];
        if (typeInfo.length == 1 && f != 0x28)
        {
            // a fixed-length type goes back as its nullable form, as SQL Server sends it
            typeInfo = new byte[] {(byte) (f == 0x32 ? 0x68 : f == 0x3B || f == 0x3E ? 0x6D : f == 0x3C || f == 0x7A ? 0x6E
                : f == 0x3D || f == 0x3A ? 0x6F : 0x26), (byte) (f == 0x30 || f == 0x32 ? 1 : f == 0x34 ? 2
                : f == 0x38 || f == 0x3B || f == 0x7A || f == 0x3A ? 4 : 8)};
        }
        b(0xAC);
        u16(ordinal);
        bVarchar(name);
        b(1);
        u32(0);
        u16(1);
        bytes(typeInfo);
        int type = typeInfo[0] & 0xFF, len = typeInfo.length > 1 ? typeInfo[1] & 0xFF : 0;
        if (v == null && type != 0xE7 && type != 0xEF && type != 0xA7 && type != 0xAF && type != 0xA5 && type != 0xAD)
        {
            b(0);
            return;
        }
        switch (type)
        {
            case 0x26: case 0x68: case 0x6E:
                long n = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : type == 0x6E
                    ? new BigDecimal(v.toString()).movePointRight(4).longValue() : ((Number) v).longValue();
                b(len);
                if (len == 8 && type == 0x6E)
                {
                    n = n >>> 32 | n << 32;
                }
                for (int k = 0; k < len; k++)
                {
                    b((int) (n >> (8 * k)));
                }
                break;
            case 0x6D:
                b(len);
                if (len == 4)
                {
                    u32(Float.floatToIntBits(((Number) v).floatValue()));
                }
                else
                {
                    u64(Double.doubleToLongBits(((Number) v).doubleValue()));
                }
                break;
            case 0x6A: case 0x6C:
                decimal(new BigDecimal(v.toString()).setScale(typeInfo[3], RoundingMode.HALF_UP), typeInfo[3], len);
                break;
            case 0x24:
                UUID u = UUID.fromString(v.toString());
                guid(ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
                    .putLong(u.getLeastSignificantBits()).array());
                break;
            case 0x28:
                b(3);
                date(v instanceof LocalDate ? (LocalDate) v : LocalDate.parse(v.toString()));
                break;
            case 0x29:
                b(timeLength(len));
                time(v instanceof LocalTime ? (LocalTime) v : LocalTime.parse(v.toString()), len);
                break;
            case 0x2A: case 0x6F:
                LocalDateTime t = v instanceof LocalDateTime ? (LocalDateTime) v
                    : v instanceof Timestamp ? ((Timestamp) v).toLocalDateTime()
                    : LocalDateTime.parse(v.toString().replace(' ', 'T'));
                long days = t.toLocalDate().toEpochDay() - LocalDate.of(1900, 1, 1).toEpochDay();
                if (type == 0x6F)
                {
                    b(len);
                    if (len == 4)
                    {
                        u16((int) days);
                        u16(t.toLocalTime().toSecondOfDay() / 60);
                        break;
                    }
                    u32(days);
                    u32(Math.round(t.toLocalTime().toNanoOfDay() * 3e-7));
                    break;
                }
                dateTime2(t, len);
                break;
            case 0x2B:
                dateTimeOffset(v instanceof OffsetDateTime ? (OffsetDateTime) v : OffsetDateTime.parse(v.toString()), len);
                break;
            default:
                boolean text = type == 0xE7 || type == 0xEF || type == 0xA7 || type == 0xAF;
                boolean plp = ((typeInfo[1] & 0xFF) | (typeInfo[2] & 0xFF) << 8) == 0xFFFF;
                byte[] data = v == null ? null : !text ? (byte[]) v : v.toString().getBytes(
                    type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252"));
                // as the server converts it to the declared type: cut to the declared length
                int max = (typeInfo[1] & 0xFF) | (typeInfo[2] & 0xFF) << 8;
                value(plp, plp || data == null || data.length <= max ? data : Arrays.copyOf(data, max));
        }
    }

    // ---- result sets ----

    /** Creates the domains of {@link #TYPES} in the session's current schema. */
    static void createTypes(Statement st) throws SQLException
    {
        for (String t : TYPES)
        {
            st.execute("CREATE DOMAIN " + t);
        }
    }

    /** The domain a result column's table column was declared with, or null. */
    private static String domain(Connection db, ResultSetMetaData md, int i) throws SQLException
    {
        try (PreparedStatement ps = db.prepareStatement(DOMAIN))
        {
            ps.setString(1, md.getSchemaName(i));
            ps.setString(2, md.getTableName(i));
            ps.setString(3, md.getColumnName(i));
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Writes COLMETADATA for the columns; returns the kind of each column for {@link #row}. A column
     * declared text, ntext, image, xml or smalldatetime in db goes as that type.
     */
    public int[][] colMetadata(ResultSetMetaData md, Connection db) throws IOException, SQLException
    {
        writeHeld(DONE_MORE);
        int n = md.getColumnCount();
        int[][] cols = new int[n][];
        b(0x81);
        u16(n);
        for (int i = 1; i <= n; i++)
        {
            int type = md.getColumnType(i);
            long prec = md.getPrecision(i);
            int scale = Math.max(0, md.getScale(i));
            int kind;
            int len = 0;
            u32(0);
            u16((md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1) | 0x08
                | (md.isAutoIncrement(i) ? 0x10 : 0));
            String domain = type != Types.CLOB && type != Types.BLOB && type != Types.TIMESTAMP
                && (type != Types.VARCHAR || prec <= 4000) ? null : domain(db, md, i);
            if ("UUID".equalsIgnoreCase(md.getColumnTypeName(i)))
            {
                type = Types.OTHER;
                kind = K_GUID;
                b(0x24);
                b(16);
            }
            else if ("XML".equals(domain))
            {
                kind = K_PLPSTR;
                b(0xF1);
                b(0);
            }
            else if ("VARCHAR(MAX)".equals(domain))
            {
                kind = K_PLPVAR;
                b(0xA7);
                u16(0xFFFF);
                bytes(COLLATION);
            }
            else if ("SMALLDATETIME".equals(domain))
            {
                kind = K_SDT;
                b(0x6F);
                b(4);
            }
            else if (domain != null && domain.matches("N?TEXT|IMAGE"))
            {
                // text pointer form: the maximum length, the collation of text and ntext, the table name
                kind = domain.equals("IMAGE") ? K_IMAGE : K_TEXT;
                len = domain.equals("NTEXT") ? 1 : 0;
                b(domain.equals("IMAGE") ? 0x22 : len == 1 ? 0x63 : 0x23);
                u32(len == 1 ? 0x7FFFFFFE : 0x7FFFFFFF);
                if (kind == K_TEXT)
                {
                    bytes(COLLATION);
                }
                b(1);
                usVarchar(md.getTableName(i));
            }
            else
            {
                switch (type)
                {
                    case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                        kind = K_INT;
                        len = type == Types.TINYINT ? 1 : type == Types.SMALLINT ? 2 : type == Types.INTEGER ? 4 : 8;
                        b(0x26);
                        b(len);
                        break;
                    case Types.BIT: case Types.BOOLEAN:
                        kind = K_BIT;
                        b(0x68);
                        b(1);
                        break;
                    case Types.DECIMAL: case Types.NUMERIC:
                        kind = K_DEC;
                        prec = Math.max(1, Math.min(38, prec));
                        scale = (int) Math.min(scale, prec);
                        len = prec <= 9 ? 5 : prec <= 19 ? 9 : prec <= 28 ? 13 : 17;
                        b(type == Types.DECIMAL ? 0x6A : 0x6C);
                        b(len);
                        b((int) prec);
                        b(scale);
                        break;
                    case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                        kind = K_FLT;
                        // REAL goes out as FLTN with length 8, the same as FLOAT, so the client
                        // sees a float column. SQL Server sends real as FLTN with length 4.
                        b(0x6D);
                        b(8);
                        break;
                    case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                        kind = prec > 0 && prec <= 8000 && type != Types.BLOB ? K_BIN : K_PLPBIN;
                        b(type == Types.BINARY && kind == K_BIN ? 0xAD : 0xA5);
                        u16(kind == K_BIN ? (int) prec : 0xFFFF);
                        len = type == Types.BINARY ? (int) prec : 0;
                        break;
                    case Types.DATE:
                        kind = K_DATE;
                        b(0x28);
                        break;
                    case Types.TIME:
                        kind = K_TIME;
                        scale = Math.min(7, scale);
                        b(0x29);
                        b(scale);
                        break;
                    case Types.TIMESTAMP:
                        kind = K_DT2;
                        scale = Math.min(7, scale);
                        b(0x2A);
                        b(scale);
                        break;
                    case Types.TIMESTAMP_WITH_TIMEZONE:
                        kind = K_DTO;
                        scale = Math.min(7, scale);
                        b(0x2B);
                        b(scale);
                        break;
                    // CHAR and VARCHAR columns go out here as NCHAR or NVARCHAR (0xEF, 0xE7) in
                    // UTF-16, with each declared character counted as two bytes. SQL Server sends
                    // char and varchar as BIGCHAR or BIGVARCHAR in the column's code page, one
                    // byte per character under Latin1_General.
                    default:
                        // CHAR, VARCHAR, CLOB and anything else go out as Unicode text
                        boolean fixed = type == Types.CHAR || type == Types.NCHAR;
                        kind = prec > 0 && prec <= 4000 && type != Types.CLOB && type != Types.NCLOB ? K_NSTR : K_PLPSTR;
                        b(fixed && kind == K_NSTR ? 0xEF : 0xE7);
                        u16(kind == K_NSTR ? (int) prec * 2 : 0xFFFF);
                        // Every text column carries the fixed Latin1_General_CI_AS collation. SQL
                        // Server sends each column's own collation.
                        bytes(COLLATION);
                        len = fixed ? (int) prec : 0;
                }
            }
            bVarchar(md.getColumnLabel(i));
            cols[i - 1] = new int[] {kind, len, scale};
        }
        return cols;
    }

    /** Writes one ROW of the result set's current row. */
    public void row(ResultSet rs, int[][] cols) throws IOException, SQLException
    {
        b(0xD1);
        for (int i = 0; i < cols.length; i++)
        {
            int kind = cols[i][0], len = cols[i][1], scale = cols[i][2];
            int c = i + 1;
            switch (kind)
            {
                case K_INT:
                    long v = rs.getLong(c);
                    if (rs.wasNull())
                    {
                        b(0);
                        break;
                    }
                    b(len);
                    for (int k = 0; k < len; k++)
                    {
                        b((int) (v >> (8 * k)));
                    }
                    break;
                case K_BIT:
                    boolean z = rs.getBoolean(c);
                    if (rs.wasNull())
                    {
                        b(0);
                        break;
                    }
                    b(1);
                    b(z ? 1 : 0);
                    break;
                case K_DEC:
                    BigDecimal d = rs.getBigDecimal(c);
                    if (d == null)
                    {
                        b(0);
                        break;
                    }
                    decimal(d, scale, len);
                    break;
                case K_FLT:
                    double f = rs.getDouble(c);
                    if (rs.wasNull())
                    {
                        b(0);
                        break;
                    }
                    b(8);
                    u64(Double.doubleToLongBits(f));
                    break;
                case K_NSTR: case K_PLPSTR: case K_PLPVAR:
                    String s = rs.getString(c);
                    if (s != null && len > 0 && s.length() < len)
                    {
                        s = s + " ".repeat(len - s.length());
                    }
                    value(kind != K_NSTR, s == null ? null : s.getBytes(kind == K_PLPVAR
                        ? Charset.forName("windows-1252") : StandardCharsets.UTF_16LE));
                    break;
                case K_TEXT: case K_IMAGE:
                    // text pointer (16 bytes), timestamp (8 bytes), then the 4-byte length and the data
                    String ts = kind == K_TEXT ? rs.getString(c) : null;
                    byte[] tp = kind == K_IMAGE ? rs.getBytes(c) : ts == null ? null
                        : ts.getBytes(len == 1 ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252"));
                    if (tp == null)
                    {
                        b(0);
                        break;
                    }
                    b(16);
                    // The 16-byte text pointer and the 8-byte timestamp are all zero bytes here.
                    // SQL Server sends a real pointer and timestamp for each text, ntext or image
                    // value.
                    bytes(new byte[24]);
                    u32(tp.length);
                    bytes(tp);
                    break;
                case K_BIN: case K_PLPBIN:
                    byte[] x = rs.getBytes(c);
                    if (x != null && len > x.length)
                    {
                        x = Arrays.copyOf(x, len);
                    }
                    value(kind == K_PLPBIN, x);
                    break;
                case K_DATE:
                    LocalDate ld = rs.getObject(c, LocalDate.class);
                    if (ld == null)
                    {
                        b(0);
                        break;
                    }
                    b(3);
                    date(ld);
                    break;
                case K_TIME:
                    LocalTime lt = rs.getObject(c, LocalTime.class);
                    if (lt == null)
                    {
                        b(0);
                        break;
                    }
                    b(timeLength(scale));
                    time(lt, scale);
                    break;
                case K_DT2:
                    LocalDateTime ldt = rs.getObject(c, LocalDateTime.class);
                    if (ldt == null)
                    {
                        b(0);
                        break;
                    }
                    dateTime2(ldt, scale);
                    break;
                case K_SDT:
                    // days since 1900-01-01, then minutes since midnight
                    LocalDateTime sdt = rs.getObject(c, LocalDateTime.class);
                    b(sdt == null ? 0 : 4);
                    if (sdt != null)
                    {
                        u16((int) (sdt.toLocalDate().toEpochDay() - LocalDate.of(1900, 1, 1).toEpochDay()));
                        u16(sdt.getHour() * 60 + sdt.getMinute());
                    }
                    break;
                case K_DTO:
                    OffsetDateTime odt = rs.getObject(c, OffsetDateTime.class);
                    if (odt == null)
                    {
                        b(0);
                        break;
                    }
                    dateTimeOffset(odt, scale);
                    break;
                default: // K_GUID
                    byte[] g = rs.getBytes(c);
                    if (g == null)
                    {
                        b(0);
                        break;
                    }
                    guid(g);
            }
        }
    }

    /** USHORT-length value (0xFFFF = NULL) or PLP value (one chunk, then the terminator). */
    private void value(boolean plp, byte[] data) throws IOException
    {
        if (!plp)
        {
            u16(data == null ? 0xFFFF : data.length);
        }
        else
        {
            u64(data == null ? -1L : data.length);
            if (data == null)
            {
                return;
            }
            if (data.length > 0)
            {
                u32(data.length);
            }
        }
        if (data != null)
        {
            bytes(data);
            if (plp)
            {
                u32(0);
            }
        }
    }

    /** A DECIMALN value of len bytes: the sign of d, then its magnitude at the scale, least significant byte first. */
    private void decimal(BigDecimal d, int scale, int len) throws IOException
    {
        byte[] mag = d.setScale(scale, RoundingMode.HALF_UP).unscaledValue().abs().toByteArray();
        b(len);
        b(d.signum() < 0 ? 0 : 1);
        for (int k = 0; k < len - 1; k++)
        {
            b(k < mag.length ? mag[mag.length - 1 - k] : 0);
        }
    }

    /** A GUID's length and 16 bytes; wire order has the first three groups little-endian. */
    private void guid(byte[] g) throws IOException
    {
        b(16);
        bytes(new byte[] {g[3], g[2], g[1], g[0], g[5], g[4], g[7], g[6]});
        bytes(Arrays.copyOfRange(g, 8, 16));
    }

    private void dateTime2(LocalDateTime t, int scale) throws IOException
    {
        b(timeLength(scale) + 3);
        time(t.toLocalTime(), scale);
        date(t.toLocalDate());
    }

    /** DATETIMEOFFSET: the time and date in UTC, then the offset in minutes. */
    private void dateTimeOffset(OffsetDateTime o, int scale) throws IOException
    {
        LocalDateTime utc = o.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        b(timeLength(scale) + 5);
        time(utc.toLocalTime(), scale);
        date(utc.toLocalDate());
        u16(o.getOffset().getTotalSeconds() / 60);
    }

    private static int timeLength(int scale)
    {
        return scale <= 2 ? 3 : scale <= 4 ? 4 : 5;
    }

    private void time(LocalTime t, int scale) throws IOException
    {
        long units = t.toNanoOfDay() / (long) Math.pow(10, 9 - scale);
        for (int k = 0; k < timeLength(scale); k++)
        {
            b((int) (units >> (8 * k)));
        }
    }

    private void date(LocalDate d) throws IOException
    {
        long days = d.toEpochDay() - DAY_ONE.toEpochDay();
        b((int) days);
        b((int) (days >> 8));
        b((int) (days >> 16));
    }
}
