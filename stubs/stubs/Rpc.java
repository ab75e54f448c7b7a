/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): RPC requests
 * (packet type 3). Reads each call's procedure name or ProcID and its parameters, runs
 * sp_executesql, sp_prepare, sp_prepexec, sp_execute and sp_unprepare on HSQLDB prepared
 * statements (@P1 markers become ?), the server cursors' procedures through Cursors, and other
 * names as HSQLDB procedures; answers with the results, RETURNSTATUS, a RETURNVALUE per output
 * parameter and DONEPROC.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rpc
{
    private static final String[] PROCS = {"", "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
        "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose",
        "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};
    private static final Charset CP1252 = Charset.forName("windows-1252");

    /** One RPC parameter: its name, status (1 = output), TYPE_INFO bytes as sent, and value. */
    static final class Param
    {
        String name;
        int status;
        byte[] typeInfo;
        Object value;
    }

    private final ClientSession session;
    private final Map<Integer, String[]> prepared = new HashMap<>();
    private final Cursors cursors;
    private int handles;
    /** The request being read and the position in it (Bulk reads a bulk load message with them too). */
    byte[] p;
    int at;

    Rpc(ClientSession session)
    {
        this.session = session;
        cursors = new Cursors(session);
    }

    /** Runs the calls of one RPC request, the payload's ALL_HEADERS ending at start. */
    void request(byte[] payload, int start) throws IOException
    {
        p = payload;
        at = start;
        while (at < p.length && !session.cancelled)
        {
            String proc;
            List<Param> params = new ArrayList<>();
            try
            {
                int len = u16();
                proc = len == 0xFFFF ? PROCS[u16()] : text(len * 2, StandardCharsets.UTF_16LE);
                u16();
                while (at < p.length && (p[at] & 0xFF) != 0xFF && (p[at] & 0xFF) != 0xFE && (p[at] & 0xFF) != 0x80)
                {
                    params.add(param());
                }
                at++;
            }
            catch (RuntimeException e)
            {
                session.writer.error(8009, 16, "The stand-in could not read the RPC request: " + e);
                return;
            }
            try
            {
                call(proc, params);
            }
            catch (RuntimeException e)
            {
                session.writer.inProc(false);
                session.writer.error(50000, 16, "The stand-in failed on " + proc + ": " + e);
            }
        }
    }

    private void call(String proc, List<Param> ps) throws IOException
    {
        String name = proc.replaceFirst("(?i)^(?:\\[?\\w*\\]?\\.)?(?:\\[?(?:sys|dbo)\\]?)?\\.", "").toLowerCase();
        TokenWriter w = session.writer;
        w.errorSeen = false;
        w.inProc(true);
        int status = 0;
        try
        {
            switch (name)
            {
                case "sp_executesql":
                    run(string(ps, 0), ps.size() > 1 ? string(ps, 1) : "", ps.subList(Math.min(2, ps.size()), ps.size()));
                    break;
                case "sp_prepare": case "sp_prepexec":
                    // Nothing is compiled or checked at sp_prepare, unlike SQL Server, which
                    // compiles the statement there. An error in the text shows only when the
                    // statement runs, at sp_prepexec or the first sp_execute. Handles count up
                    // from 1 per session and are never reused.
                    prepared.put(++handles, new String[] {string(ps, 1), string(ps, 2)});
                    ps.get(0).value = handles;
                    if (name.equals("sp_prepexec"))
                    {
                        run(string(ps, 2), string(ps, 1), ps.subList(3, ps.size()));
                    }
                    break;
                // Only these four cursor procedures are passed to Cursors. sp_cursorprepare,
                // sp_cursorexecute, sp_cursorprepexec, sp_cursorunprepare, sp_cursoroption and
                // sp_prepexecrpc are listed in PROCS but have no case, so they reach the default
                // branch.
                case "sp_cursoropen": case "sp_cursorfetch": case "sp_cursor": case "sp_cursorclose":
                    cursors.call(name, ps);
                    break;
                case "sp_execute": case "sp_unprepare":
                    int handle = ((Number) ps.get(0).value).intValue();
                    String[] stmt = name.equals("sp_execute") ? prepared.get(handle) : prepared.remove(handle);
                    if (stmt == null)
                    {
                        throw new SQLException("Could not find prepared statement with handle " + handle + ".", "S0001", 8179);
                    }
                    if (name.equals("sp_execute"))
                    {
                        run(stmt[1], stmt[0], ps.subList(1, ps.size()));
                    }
                    break;
                default:
                    if (name.startsWith("sp_") && !name.matches(Catalog.PROCEDURES_SERVED))
                    {
                        throw new SQLException("The stand-in does not run " + proc, "42000", 2812);
                    }
                    StringBuilder sql = new StringBuilder("EXEC ").append(proc);
                    StringBuilder decl = new StringBuilder();
                    for (int i = 1; i <= ps.size(); i++)
                    {
                        String n = ps.get(i - 1).name.isEmpty() ? "@P" + i : ps.get(i - 1).name;
                        sql.append(i > 1 ? ", " : " ").append(n).append((ps.get(i - 1).status & 1) != 0 ? " OUTPUT" : "");
                        // Each name is declared with the type x, which matches no decimal(p,s), so
                        // Bound does not rescale any decimal passed to such a procedure.
                        decl.append(i > 1 ? "," : "").append(n).append(" x");
                    }
                    status = run(sql.toString(), decl.toString(), ps);
            }
        }
        catch (SQLException | RuntimeException e)
        {
            // Every error goes out at severity 16, with number 50000 where the exception carries
            // none, whereas SQL Server gives its own errors their own severities.
            w.error(e instanceof SQLException && ((SQLException) e).getErrorCode() > 0
                ? ((SQLException) e).getErrorCode() : 50000, 16, String.valueOf(e.getMessage()));
        }
        w.inProc(false);
        w.returnStatus(status);
        for (int i = 0; i < ps.size(); i++)
        {
            Param x = ps.get(i);
            if ((x.status & 1) != 0)
            {
                w.returnValue(i, x.name, x.typeInfo, x.value);
            }
        }
        // 0x80 ends one call's results where more calls of a batched RPC follow
        w.doneProc((w.errorSeen ? TokenWriter.DONE_ERROR : 0) | (at < p.length ? 0x80 : 0), 0xE0);
    }

    /** Runs the statements of text with the values bound to the declared names; gives the return status. */
    private int run(String text, String decl, List<Param> values) throws IOException
    {
        Bound b = new Bound(decl, values);
        session.params = b;
        try
        {
            for (String s : SqlText.split(text))
            {
                if (session.cancelled)
                {
                    break;
                }
                if (!s.isBlank())
                {
                    session.statement(s.trim());
                }
            }
        }
        finally
        {
            session.params = null;
        }
        return b.status;
    }

    private static String string(List<Param> ps, int i)
    {
        return ps.size() <= i || ps.get(i).value == null ? "" : ps.get(i).value.toString();
    }

    // ---- reading the request ----

    int u16()
    {
        at += 2;
        return (p[at - 2] & 0xFF) | (p[at - 1] & 0xFF) << 8;
    }

    private String text(int bytes, Charset cs)
    {
        at += bytes;
        return new String(p, at - bytes, bytes, cs);
    }

    /** The n-byte little-endian number at v[from]. */
    static long le(byte[] v, int from, int n)
    {
        long x = 0;
        for (int k = n - 1; k >= 0; k--)
        {
            x = x << 8 | (v[from + k] & 0xFF);
        }
        return x;
    }

    private Param param()
    {
        Param x = new Param();
        x.name = text((p[at++] & 0xFF) * 2, StandardCharsets.UTF_16LE);
        x.status = p[at++];
        x.typeInfo = typeInfo();
        x.value = value(x.typeInfo);
        return x;
    }

    /** The TYPE_INFO at p[at]: the type byte, then what its type carries (nothing for a fixed-length type). */
    byte[] typeInfo()
    {
        int from = at;
        int type = p[at++] & 0xFF;
        switch (type)
        {
            case 0x1F: case 0x30: case 0x32: case 0x34: case 0x38: case 0x3B: case 0x7A: case 0x3A:
            case 0x7F: case 0x3E: case 0x3C: case 0x3D: case 0x28:
                break;
            case 0x26: case 0x68: case 0x6D: case 0x6E: case 0x6F: case 0x24: case 0x29: case 0x2A: case 0x2B: case 0xF1:
                at++;
                break;
            case 0x6A: case 0x6C: at += 3; break;
            case 0xA5: case 0xAD: at += 2; break;
            case 0xA7: case 0xAF: case 0xE7: case 0xEF: at += 7; break;
            case 0x22: at += 4; break;
            case 0x23: case 0x63: at += 9; break;
            default: throw new IllegalStateException("parameter type 0x" + Integer.toHexString(type));
        }
        return Arrays.copyOfRange(p, from, at);
    }

    /** The value at p[at] of the TYPE_INFO ti: an RPC parameter's, or a column's in a bulk load ROW. */
    Object value(byte[] ti)
    {
        int type = ti[0] & 0xFF;
        int len = ti.length > 1 || type == 0x28 ? -1 : type == 0x1F ? 0 : type == 0x30 || type == 0x32 ? 1
            : type == 0x34 ? 2 : type == 0x38 || type == 0x3B || type == 0x7A || type == 0x3A ? 4 : 8;
        byte[] v;
        boolean plp = type == 0xF1 || (type >= 0xA5 && le(ti, 1, 2) == 0xFFFF);
        if (plp)
        {
            long total = le(p, at, 8);
            at += 8;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int n; total != -1 && (n = (int) le(p, at, 4)) != 0; at += n)
            {
                at += 4;
                data.write(p, at, n);
            }
            at += total == -1 ? 0 : 4;
            v = total == -1 ? null : data.toByteArray();
        }
        else
        {
            boolean text = type == 0x22 || type == 0x23 || type == 0x63, known = len >= 0;
            if (!known)
            {
                len = type >= 0xA5 ? u16() : text ? (int) le(p, (at += 4) - 4, 4) : p[at++] & 0xFF;
            }
            boolean isNull = type == 0x1F || !known && (type >= 0xA5 ? len == 0xFFFF : text ? len == -1 : len == 0);
            v = isNull ? null : Arrays.copyOfRange(p, at, at + len);
            at += isNull ? 0 : len;
        }
        return v == null ? null : decode(type, ti, v);
    }

    private static Object decode(int type, byte[] ti, byte[] v)
    {
        int n = v.length;
        switch (type)
        {
            case 0x30: case 0x34: case 0x38: case 0x26: case 0x7F:
                long x = le(v, 0, n);
                return n == 8 ? (Object) x : (Object) (n == 4 ? (int) x : n == 2 ? (short) x : (int) x);
            case 0x32: case 0x68:
                return v[0] != 0;
            case 0x3B: case 0x3E: case 0x6D:
                return n == 4 ? Float.intBitsToFloat((int) le(v, 0, 4)) : Double.longBitsToDouble(le(v, 0, 8));
            case 0x3C: case 0x7A: case 0x6E:
                return BigDecimal.valueOf(n == 4 ? (int) le(v, 0, 4) : (long) (int) le(v, 0, 4) << 32 | le(v, 4, 4), 4);
            case 0x6A: case 0x6C:
                byte[] mag = new byte[n - 1];
                for (int k = 1; k < n; k++)
                {
                    mag[n - 1 - k] = v[k];
                }
                return new BigDecimal(new BigInteger(v[0] == 0 ? -1 : 1, mag), ti[3]);
            case 0x3A: case 0x3D: case 0x6F:
                LocalDateTime base = LocalDate.of(1900, 1, 1).atStartOfDay();
                return n == 4 ? base.plusDays(le(v, 0, 2)).plusMinutes(le(v, 2, 2))
                    : base.plusDays((int) le(v, 0, 4)).plusNanos(Math.round(le(v, 4, 4) * (1e9 / 300)));
            case 0x28:
                return LocalDate.of(1, 1, 1).plusDays(le(v, 0, 3));
            case 0x29: case 0x2A: case 0x2B:
                int tl = n - (type == 0x29 ? 0 : type == 0x2A ? 3 : 5);
                LocalTime t = LocalTime.ofNanoOfDay(le(v, 0, tl) * (long) Math.pow(10, 9 - ti[1]));
                if (type == 0x29)
                {
                    return t;
                }
                LocalDateTime dt = LocalDate.of(1, 1, 1).plusDays(le(v, tl, 3)).atTime(t);
                return type == 0x2A ? dt : dt.atOffset(ZoneOffset.UTC)
                    .withOffsetSameInstant(ZoneOffset.ofTotalSeconds((short) le(v, tl + 3, 2) * 60));
            case 0x24:
                return new UUID(le(v, 0, 4) << 32 | le(v, 4, 2) << 16 | le(v, 6, 2),
                    new BigInteger(1, Arrays.copyOfRange(v, 8, 16)).longValue()).toString().toUpperCase();
            case 0xE7: case 0xEF: case 0x63: case 0xF1:
                return new String(v, StandardCharsets.UTF_16LE);
            case 0xA7: case 0xAF: case 0x23:
                return new String(v, CP1252);
            default:
                return v;
        }
    }

    /**
     * The values of one statement's run: the declared names ("@P1 int,@P2 nvarchar(4000) OUTPUT")
     * in order, bound to the parameters given by name or else by position.
     */
    static final class Bound
    {
        final Map<String, Param> byName = new HashMap<>();
        /** The parameter of each ? in the statement prepared last; null for a procedure's return status. */
        final List<Param> markers = new ArrayList<>();
        int status;

        Bound(String decl, List<Param> values)
        {
            int i = 0;
            for (String d : SqlText.splitList(decl))
            {
                String n = d.trim().split("\\s+", 2)[0].toUpperCase();
                if (n.startsWith("@"))
                {
                    Param v = i < values.size() && values.get(i).name.isEmpty() ? values.get(i) : null;
                    for (Param x : values)
                    {
                        v = x.name.equalsIgnoreCase(n) ? x : v;
                    }
                    // the server converts the value to the declared type: a decimal takes the declared scale
                    Matcher sc = Pattern.compile("(?i)^\\S+\\s+decimal\\(\\d+,(\\d+)\\)").matcher(d.trim());
                    if (v != null && v.value instanceof BigDecimal && sc.find())
                    {
                        v.value = ((BigDecimal) v.value).setScale(Integer.parseInt(sc.group(1)), RoundingMode.HALF_UP);
                    }
                    byName.put(n, v);
                    i++;
                }
            }
        }

        /** sql with each declared @name as ?, remembering which parameter goes where; OUTPUT after one is dropped. */
        String markers(String sql)
        {
            markers.clear();
            StringBuilder sb = new StringBuilder();
            for (int i = 0, j; i < sql.length(); i = j)
            {
                j = SqlText.skip(sql, i);
                if (sql.charAt(i) == '@' && (i == 0 || sql.charAt(i - 1) != '@'))
                {
                    while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || "_@#$".indexOf(sql.charAt(j)) >= 0))
                    {
                        j++;
                    }
                    String n = sql.substring(i, j).toUpperCase();
                    if (byName.containsKey(n))
                    {
                        markers.add(byName.get(n));
                        sb.append('?');
                        Matcher m = Pattern.compile("(?i)\\s+OUT(?:PUT)?\\b").matcher(sql);
                        if (m.find(j) && m.start() == j)
                        {
                            j = m.end();
                        }
                        continue;
                    }
                }
                sb.append(sql, i, j);
            }
            return sb.toString();
        }

        void bind(PreparedStatement ps) throws SQLException
        {
            for (int k = 1; k <= markers.size(); k++)
            {
                Param x = markers.get(k - 1);
                if (x != null && (x.status & 1) != 0 && ps instanceof CallableStatement)
                {
                    ((CallableStatement) ps).registerOutParameter(k, Types.OTHER);
                }
                if (x == null)
                {
                    ((CallableStatement) ps).registerOutParameter(k, Types.INTEGER);
                }
                else if (x.value == null)
                {
                    // a pure OUT parameter of an HSQLDB procedure takes no value
                    if (!(ps instanceof CallableStatement)
                        || ps.getParameterMetaData().getParameterMode(k) != ParameterMetaData.parameterModeOut)
                    {
                        ps.setNull(k, Types.NULL);
                    }
                }
                else if (x.value instanceof LocalDate || x.value instanceof LocalDateTime || x.value instanceof LocalTime)
                {
                    // as text, which HSQLDB reads in the proleptic calendar the wire uses; seconds always (toString drops :00)
                    ps.setObject(k, x.value instanceof LocalDate ? x.value.toString() : x.value instanceof LocalTime
                        ? DateTimeFormatter.ISO_LOCAL_TIME.format((LocalTime) x.value)
                        : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((LocalDateTime) x.value).replace('T', ' '));
                }
                else
                {
                    ps.setObject(k, x.value);
                }
            }
        }

        void outputs(CallableStatement cs) throws SQLException
        {
            for (int k = 1; k <= markers.size(); k++)
            {
                Param x = markers.get(k - 1);
                if (x == null)
                {
                    status = cs.getInt(k);
                }
                else if ((x.status & 1) != 0)
                {
                    // a uniqueidentifier or datetimeoffset parameter answers in its own type, which the driver never declares
                    ParameterMetaData pm = cs.getParameterMetaData();
                    x.typeInfo = "UUID".equalsIgnoreCase(pm.getParameterTypeName(k)) ? new byte[] {0x24, 16}
                        : pm.getParameterType(k) == Types.TIMESTAMP_WITH_TIMEZONE ? new byte[] {0x2B, (byte) pm.getScale(k)} : x.typeInfo;
                    Object v = cs.getObject(k);
                    x.value = v instanceof Clob || x.typeInfo[0] == 0x24 ? cs.getString(k)
                        : v instanceof Blob ? cs.getBytes(k) : v;
                }
            }
        }
    }
}
