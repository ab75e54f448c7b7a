package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.DateData;
import com.obvivio.jdbc.sqlserver.DateTimeData;
import com.obvivio.jdbc.sqlserver.DateTimeValue2;
import com.obvivio.jdbc.sqlserver.DecimalValue;
import com.obvivio.jdbc.sqlserver.FixedFourByteData;
import com.obvivio.jdbc.sqlserver.FixedEightByteData;
import com.obvivio.jdbc.sqlserver.GuidData;
import com.obvivio.jdbc.sqlserver.SQLServerImplConnection;
import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserver.TimeData;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.ColumnMeta;
import com.obvivio.jdbc.sqlserverbase.ColumnSet;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;
import com.obvivio.jdbc.sqlserverbase.ObjectValue;
import com.obvivio.jdbc.sqlserverbase.TdsBuffer;
import com.obvivio.jdbc.sqlserverbase.ValueSink;
import com.obvivio.sqlserverutil.DataException;
import com.obvivio.sqlserverutil.DecimalHolder;
import com.obvivio.sqlserverutil.ParameterList;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * An RPC request (packet type 0x03): one call for each parameter set, the sets separated by the
 * batch flag. Output parameters take the values of the RETURNVALUE tokens in order, and the
 * parameter given to addOutputParam takes the RETURNSTATUS.
 */
public abstract class TdsRpcCommand extends TdsCommand
{
    ColumnSet paramSets;
    /** The TdsParameter of each parameter sent, in order. */
    final ParameterList params = new ParameterList();
    /** 1-based number of the first marker sent as a parameter. */
    int firstParam = 1;
    int precision = 38;
    /** Whether strings go as NVARCHAR; else as VARCHAR in the connection's code page. */
    private boolean nvarcharStrings = true;
    private ColumnMeta returnParam;
    private final ArrayDeque<ColumnMeta> outputs = new ArrayDeque<>();
    /** The length a stream parameter's setter gave, for writeParam. */
    private int streamLength;

    protected TdsRpcCommand(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer)
    {
        super(connection, reader, writer);
    }

    public void setPrecision(int precision)
    {
        this.precision = precision;
    }

    public void addOutputParam(ColumnMeta param)
    {
        returnParam = param;
        // The statement registers it once the reply is read, so a RETURNSTATUS already seen is taken now.
        if (returnStatusSeen)
            param.value = new ObjectValue().create(0, null, returnStatus);
    }

    /**
     * Takes the parameter sets, one per batch row; the first set with a value gives each
     * parameter's declared type.
     */
    public void bindParams(ColumnSet paramSets, int maxPrecision, boolean nvarcharStrings, int describeOutputMode, int stringOutputType)
    {
        this.paramSets = paramSets;
        precision = maxPrecision;
        this.nvarcharStrings = nvarcharStrings;
        params.clear();
        ColumnSet row = paramSets == null || paramSets.size() == 0 ? null : (ColumnSet)paramSets.column(0);
        for (int i = firstParam; row != null && i <= row.count(); i++)
        {
            TdsParameter p = new TdsParameter();
            // one declaration serves every set: the longest value and the largest scale of them all
            ColumnSet first = row;
            boolean max = false;
            int scale = 0;
            for (int r = 0; r < paramSets.size(); r++)
            {
                first = value(first, i) == null ? (ColumnSet)paramSets.column(r) : first;
                max |= needsMax(value((ColumnSet)paramSets.column(r), i));
                scale = Math.max(scale, scale((ColumnSet)paramSets.column(r), i));
            }
            int kind = paramKind(value(first, i) == null ? row : first, i);
            p.precision = max ? 65535 : precision;
            p.typeName = typeName(kind, precision, scale, max);
            params.add(p);
        }
    }

    /** The type a kind is declared as (in sp_executesql's declaration, INSERT BULK's column list). */
    public static String typeName(int kind, int precision, int scale, boolean max)
    {
        return kind == 'b' ? "bit" : kind == 'l' ? "bigint" : kind == 'i' ? "int" : kind == 'f' ? "float"
            : kind == 'd' ? "decimal(" + precision + "," + scale + ")" : kind == 'x' ? (max ? "varbinary(max)" : "varbinary(8000)")
            : kind == 'T' ? "datetime2(7)" : kind == 'D' ? "date" : kind == 't' ? "time(7)"
            : kind == 'a' ? (max ? "varchar(max)" : "varchar(8000)") : max ? "nvarchar(max)" : "nvarchar(4000)";
    }

    public ParameterList getParams()
    {
        return params;
    }

    /** The declaration of the parameters, as sp_executesql takes it: "@P1 int,@P2 nvarchar(4000) OUTPUT". */
    final String declareParams(ColumnSet row)
    {
        StringBuilder b = new StringBuilder();
        for (int i = firstParam; row != null && i <= row.count(); i++)
        {
            b.append(i > firstParam ? ",@P" : "@P").append(i).append(' ').append(((TdsParameter)params.get(i - firstParam)).typeName);
            if (row.meta(i) != null)
            {
                b.append(" OUTPUT");
            }
        }
        return b.toString();
    }

    /** Writes the procedure's name or id, its option flags and the parameters before the markers'. */
    protected abstract void writeCall(ColumnSet row) throws DataException, SQLException;

    @Override
    protected void writeRequest() throws DataException, SQLException
    {
        packet.packetType = 3;
        outputs.clear();
        // a statement run again sends the parameter sets bound now, declared as they are now
        if (statement != null && statement.paramSets != paramSets)
            bindParams(statement.paramSets, precision, nvarcharStrings, 0, 0);
        int rows = paramSets == null || paramSets.size() == 0 ? 1 : paramSets.size();
        for (int r = 0; r < rows; r++)
        {
            if (r > 0)
            {
                packet.writeByte(conn.getTdsVersion() > 2 ? 0xFF : 0x80);
            }
            ColumnSet row = rows == 1 && (paramSets == null || paramSets.size() == 0) ? null : (ColumnSet)paramSets.column(r);
            writeCall(row);
            for (int i = firstParam; row != null && i <= row.count(); i++)
            {
                ColumnMeta out = row.meta(i);
                if (out != null)
                {
                    outputs.add(out);
                }
                streamLength = row.param(i) == null ? 0 : row.param(i).length;
                writeParam(value(row, i), paramKind(row, i), scale(row, i), (TdsParameter)params.get(i - firstParam), out != null);
            }
        }
    }

    final void writeProcId(int id) throws DataException
    {
        packet.writeShort(0xFFFF);
        packet.writeShort(id);
        packet.writeShort(0);
    }

    private static Object value(ColumnSet row, int i)
    {
        ColumnMeta m = row.param(i);
        return m == null ? null : m.value;
    }

    private static int scale(ColumnSet row, int i)
    {
        Object v = value(row, i);
        ColumnMeta m = row.param(i) != null ? row.param(i) : row.meta(i);
        return v instanceof BigDecimal ? Math.max(((BigDecimal)v).scale(), 0) : m == null ? 0 : m.scale;
    }

    /** The wire type a parameter goes as: from its value's class, or from its JDBC type when null. */
    private static int kind(ColumnSet row, int i)
    {
        ColumnMeta m = row.param(i) != null ? row.param(i) : row.meta(i);
        return kind(value(row, i), m == null ? 0 : m.jdbcType);
    }

    /** The wire type a parameter goes as, with 'a' (VARCHAR) for a string when strings do not go as NVARCHAR. */
    private int paramKind(ColumnSet row, int i)
    {
        int kind = kind(row, i);
        return kind == 's' && !nvarcharStrings && !(value(row, i) instanceof Reader) ? 'a' : kind;
    }

    /**
     * The wire type of a value: 'b' BITN, 'l' and 'i' INTN of 8 and 4 bytes, 'f' FLTN, 'd' DECIMALN,
     * 'x' BIGVARBINARY (also a binary stream), 'T' DATETIME2N, 'D' DATEN, 't' TIMEN and 's' NVARCHAR (also a
     * Reader, or an ASCII stream bound as LONGVARCHAR); a null value goes by its JDBC type.
     */
    public static int kind(Object v, int jdbcType)
    {
        int t = v != null ? 0 : jdbcType;
        if (v instanceof Boolean || t == Types.BIT || t == Types.BOOLEAN)
            return 'b';
        if (v instanceof Long || t == Types.BIGINT)
            return 'l';
        if (v instanceof Integer || v instanceof Short || v instanceof Byte || t == Types.INTEGER || t == Types.SMALLINT || t == Types.TINYINT)
            return 'i';
        if (v instanceof Double || v instanceof Float || t == Types.FLOAT || t == Types.REAL || t == Types.DOUBLE)
            return 'f';
        if (v instanceof BigDecimal || t == Types.NUMERIC || t == Types.DECIMAL)
            return 'd';
        if (v instanceof byte[] || v instanceof InputStream && jdbcType != Types.LONGVARCHAR || t == Types.BINARY || t == Types.VARBINARY || t == Types.LONGVARBINARY || t == Types.BLOB)
            return 'x';
        if (v instanceof Timestamp || t == Types.TIMESTAMP)
            return 'T';
        if (v instanceof Date || t == Types.DATE)
            return 'D';
        if (v instanceof Time || t == Types.TIME)
            return 't';
        return 's';
    }

    /** Whether a value goes as a MAX type: longer than nvarchar(4000) or varbinary(8000), or a stream. */
    private static boolean needsMax(Object v)
    {
        return v instanceof String && ((String)v).length() > 4000 || v instanceof byte[] && ((byte[])v).length > 8000
            || v instanceof Reader || v instanceof InputStream;
    }

    /** Writes one unnamed parameter: status, TYPE_INFO and value. */
    final void writeParam(Object v, int kind, int scale, TdsParameter p, boolean output) throws DataException, SQLException
    {
        packet.writeByte(0);
        packet.writeByte(output ? 1 : 0);
        boolean max = p.precision == 65535 || needsMax(v);
        writeTypeInfo(packet, conn.getCollation(), kind, precision, scale, max);
        if (v instanceof Reader || v instanceof InputStream)
            packet.writePlpBody(v, streamLength, kind == 's');
        else if (kind == 'a' && v != null)
        {
            int[] length = new int[1];
            byte[] encoded = conn.charsetHandler.encodeString(v.toString(), length);
            writeValue(packet, Arrays.copyOf(encoded, length[0]), 'x', scale, max, conn.connection);
        }
        else
            writeValue(packet, v, kind, scale, max, conn.connection);
    }

    /** Writes the TYPE_INFO of a kind; max makes NVARCHAR and BIGVARBINARY MAX types. */
    public static void writeTypeInfo(TdsPacketWriter packet, byte[] collation, int kind, int precision, int scale, boolean max) throws DataException
    {
        if (kind == 'd')
        {
            packet.writeByte(0x6A);
            packet.writeByte(17);
            packet.writeByte(precision);
            packet.writeByte(scale);
        }
        else if (kind == 's' || kind == 'x' || kind == 'a')
        {
            packet.writeByte(kind == 'x' ? 0xA5 : kind == 'a' ? 0xA7 : 0xE7);
            packet.writeShort(max ? 0xFFFF : 8000);
            if (kind != 'x')
                packet.writeBytes(collation != null && collation.length == 5 ? collation : new byte[5]);
        }
        else if (kind == 'T' || kind == 'D' || kind == 't')
        {
            packet.writeByte(kind == 'T' ? 0x2A : kind == 'D' ? 0x28 : 0x29);
            if (kind != 'D')
                packet.writeByte(7);
        }
        else
        {
            packet.writeByte(kind == 'b' ? 0x68 : kind == 'f' ? 0x6D : 0x26);
            packet.writeByte(kind == 'b' ? 1 : kind == 'i' ? 4 : 8);
        }
    }

    /** Writes a value of a kind as its TYPE_INFO (written with the same kind, scale and max) says. */
    public static void writeValue(TdsPacketWriter packet, Object v, int kind, int scale, boolean max, BaseConnection connection) throws DataException, SQLException
    {
        if (kind == 'b' || kind == 'l' || kind == 'i' || kind == 'f')
        {
            int len = kind == 'b' ? 1 : kind == 'i' ? 4 : 8;
            packet.writeByte(v == null ? 0 : len);
            if (v != null && !(v instanceof Number) && !(v instanceof Boolean))
                v = new BigDecimal(v.toString());
            if (v instanceof Boolean)
                packet.writeByte((Boolean)v ? 1 : 0);
            else if (v != null && kind == 'b')
                packet.writeByte(((Number)v).intValue() != 0 ? 1 : 0);
            else if (v != null && kind == 'f')
                packet.writeDouble(((Number)v).doubleValue());
            else if (v != null && kind == 'l')
                packet.writeLong(((Number)v).longValue());
            else if (v != null)
                packet.writeInt(((Number)v).intValue());
        }
        else if (kind == 'd')
        {
            if (v == null)
            {
                packet.writeByte(0);
                return;
            }
            DecimalValue d = new DecimalValue(connection, 17, 38, scale);
            d.setBigDecimal((v instanceof BigDecimal ? (BigDecimal)v : new BigDecimal(v.toString())).setScale(scale, RoundingMode.HALF_UP));
            packet.writeByte(17);
            packet.writeBytes(d.data);
        }
        else if (kind == 'T' || kind == 'D' || kind == 't')
        {
            // time in 100 ns units since midnight (5 bytes), then days since 0001-01-01 (3 bytes)
            int len = v == null ? 0 : kind == 'T' ? 8 : kind == 'D' ? 3 : 5;
            packet.writeByte(len);
            LocalDateTime dt = v == null ? null : kind == 'T' ? ((Timestamp)v).toLocalDateTime()
                : kind == 'D' ? ((Date)v).toLocalDate().atStartOfDay() : ((Time)v).toLocalTime().atDate(LocalDate.of(1, 1, 1));
            long days = dt == null ? 0 : ChronoUnit.DAYS.between(LocalDate.of(1, 1, 1), dt.toLocalDate());
            long bits = kind == 'D' ? days : dt == null ? 0 : dt.toLocalTime().toNanoOfDay() / 100 | days << 40;
            for (int i = 0; i < len; i++)
                packet.writeByte((int)(bits >> 8 * i));
        }
        else if (v == null)
        {
            if (max)
                packet.writeLong(-1L);
            else
                packet.writeShort(0xFFFF);
        }
        else if (max)
        {
            packet.writePlpBody(kind == 'x' ? v : v.toString(), kind == 'x' ? ((byte[])v).length : 0, kind != 'x');
        }
        else if (kind == 'x')
        {
            packet.writeShort(((byte[])v).length);
            packet.writeBytes((byte[])v);
        }
        else
        {
            packet.writeStringByteLength(v.toString());
        }
    }

    @Override
    protected boolean dispatchToken(byte token, ErrorSink errors) throws SQLException
    {
        if (token == (byte)0xAC)
        {
            try
            {
                Object value = readReturnValue();
                ColumnMeta out = outputs.poll();
                if (out != null)
                    out.value = new ObjectValue().create(0, null, value);
            }
            catch (DataException e)
            {
                throw conn.errorFactory.create(e);
            }
            return true;
        }
        boolean more = super.dispatchToken(token, errors);
        if (token == (byte)0x79 && returnParam != null)
            returnParam.value = new ObjectValue().create(0, null, returnStatus);
        return more;
    }

    /**
     * Reads a RETURNVALUE token after its token byte and gives its value: its TYPE_INFO read here, the
     * value decoded by readColumnValue as a column's (a MAX type's PLP chunks here).
     */
    final Object readReturnValue() throws DataException, SQLException
    {
        input.readUnsignedShortLE();
        input.skip(input.readUnsignedByte() << 1);
        input.readByte();
        if (conn.getTdsVersion() > 2)
            input.readIntLE();
        else
            input.readUnsignedShortLE();
        input.readUnsignedShortLE();
        byte type = input.readByte();
        int t = type & 0xFF;
        int len = t == 0x62 ? input.readIntLE() : t >= 0xA5 ? input.readUnsignedShortLE()
            : t == 0x24 || t == 0x26 || t >= 0x68 && t <= 0x6F ? input.readUnsignedByte() : 0;
        int precision = t == 0x6A || t == 0x6C ? input.readUnsignedByte() : 0;
        int scale = t == 0x6A || t == 0x6C || t >= 0x29 && t <= 0x2B ? input.readUnsignedByte() : t == 0x3C || t == 0x6E || t == 0x7A ? 4 : 0;
        if (t == 0xA7 || t == 0xAF || t == 0xE7 || t == 0xEF)
            input.skip(5);
        if (t >= 0xA5 && len == 0xFFFF)
            return readPlp(t);
        ValueSink sink = getValueObject(type, len, precision, null);
        readColumnValue(0, sink, type, conn.charsetHandler, precision > 0 ? precision : len, scale, false, 0, false);
        Object v = sink.getObject();
        int kind = sink.getValueKind();
        if (v instanceof DecimalHolder)
            return ((DecimalHolder)v).toBigDecimal();
        if (v instanceof Byte && (t == 0x32 || t == 0x68))
            return (Byte)v != 0;
        if (!(v instanceof byte[]) || kind < 101)
            return v;
        // a GUID, date or time comes as its wire bytes: the class a column of its kind reads them with decodes them
        byte[] b = (byte[])v;
        SQLServerImplConnection c = (SQLServerImplConnection)conn.connection.impl;
        TdsBuffer value = kind == 101 ? new GuidData(conn.connection) : kind == 102 ? new FixedEightByteData(conn.connection)
            : kind == 103 ? new FixedFourByteData(conn.connection) : kind == 112 ? new DateData(conn.connection)
            : kind == 113 ? new TimeData(conn.connection, c.fetchTWFSasTime ? 160 : 161, sink.getScale(), b.length)
            : kind == 114 ? new DateTimeData(conn.connection, sink.getScale(), b.length)
            : new DateTimeValue2(conn.connection, c.fetchTSWTZasTimestamp ? 167 : 168, sink.getScale(), b.length);
        System.arraycopy(b, 0, value.data, 0, b.length);
        value.length = b.length;
        value.isNull = false;
        return value.getObject();
    }

    /** A MAX type's value: its total length, then chunks, the last of length 0; text as the type says. */
    private Object readPlp(int type) throws DataException
    {
        if (input.readLong() == -1L)
            return null;
        byte[] data = new byte[0];
        int len = 0;
        for (int n; (n = input.readIntLE()) > 0; len += n)
        {
            data = Arrays.copyOf(data, len + n);
            input.readBytes(data, len, n);
        }
        if (type == 0xE7 || type == 0xEF)
            return new String(data, StandardCharsets.UTF_16LE);
        return type == 0xA7 || type == 0xAF ? conn.charsetHandler.decode(data, 0, len) : data;
    }
}
