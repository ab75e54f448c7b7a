package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.SQLServerImplConnection;
import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserver.TdsStatement;
import com.obvivio.jdbc.sqlserverbase.ConnectionProperties;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * The login: a LOGIN7 message (packet type 0x10) asking for TDS 7.3B, then the reply, whose
 * LOGINACK sets the connection's TDS and server versions. With integrated authentication the SSPI
 * tokens are exchanged (packet type 0x11) until the server answers.
 */
public class TdsLoginRequest extends TdsBaseRequest
{
    private final ErrorSink warnings;
    private final String[] names;
    private final String password;
    private final String netAddress;
    /** ClientPID: hostProcess, or where it is 0 (its default) the JVM's process id. */
    private final int hostProcess;
    private byte[] sspiReply;

    public TdsLoginRequest(TdsConnection connection, TdsDataReader reader, TdsPacketWriter writer, ErrorSink warnings,
            String password, String databaseName, String applicationName, String programID, String netAddress,
            String wsid, ConnectionProperties properties)
    {
        super(connection, reader, writer);
        this.warnings = warnings;
        // With an authenticator the login proves itself: neither user name nor password goes in LOGIN7.
        this.password = password == null || connection.authenticator != null ? "" : password;
        this.netAddress = netAddress;
        this.hostProcess = Integer.parseInt(properties.getProperty("hostProcess", "0"));
        char[] user = properties.getUser();
        // HostName, UserName, Password (written apart), AppName, ServerName, Extension (unused),
        // CltIntName, Language, Database, in LOGIN7's order.
        names = new String[] {wsid, connection.authenticator != null || user == null ? "" : new String(user), null,
            applicationName, properties.getProperty("serverName"), "", programID, "", databaseName};
    }

    @Override
    protected void writeRequest() throws DataException, SQLException
    {
        byte[] sspi = conn.authenticator == null ? new byte[0] : conn.generateAuthToken(null);
        int[] lengths = new int[names.length];
        int total = 94 + sspi.length;
        for (int i = 0; i < names.length; i++)
        {
            lengths[i] = i == 2 ? password.length() : names[i] == null ? 0 : names[i].length();
            total += lengths[i] << 1;
        }
        packet.packetType = 0x10;
        packet.writeInt(total);
        packet.writeInt(0x730B0003);
        packet.writeInt(conn.packetSize);
        packet.writeInt(0);
        packet.writeInt(hostProcess != 0 ? hostProcess : (int)ProcessHandle.current().pid());
        packet.writeInt(0);
        // USE_DB, INIT_DB_FATAL and SET_LANG; INIT_LANG_FATAL, ODBC and integrated security.
        packet.writeByte(0xE0);
        packet.writeByte(sspi.length > 0 ? 0x83 : 0x03);
        // TypeFlags: read-only intent from applicationIntent=READONLY.
        packet.writeByte(((SQLServerImplConnection)conn.connection.impl).readOnlyIntent ? 0x20 : 0);
        packet.writeByte(0);
        packet.writeInt(0);
        packet.writeInt(0x0409);
        int offset = 94;
        for (int i = 0; i < names.length; i++)
        {
            packet.writeShort(offset);
            packet.writeShort(lengths[i]);
            offset += lengths[i] << 1;
        }
        for (int i = 0; i < 6; i++)
        {
            packet.writeByte(netAddress != null && netAddress.length() >= 12 ? Integer.parseInt(netAddress.substring(i * 2, i * 2 + 2), 16) : 0);
        }
        packet.writeShort(offset);
        packet.writeShort(sspi.length);
        packet.writeShort(offset + sspi.length);
        packet.writeShort(0);
        packet.writeShort(offset + sspi.length);
        packet.writeShort(0);
        packet.writeInt(0);
        for (int i = 0; i < names.length; i++)
        {
            if (i == 2)
            {
                // Each byte of the UCS-2 password has its nibbles swapped and is XORed with 0xA5.
                for (int j = 0; j < lengths[i]; j++)
                {
                    char c = password.charAt(j);
                    packet.writeByte(scramble(c & 0xFF));
                    packet.writeByte(scramble(c >> 8));
                }
            }
            else if (lengths[i] > 0)
            {
                packet.writeUnicodeChars(names[i]);
            }
        }
        packet.writeBytes(sspi);
    }

    private static int scramble(int b)
    {
        return ((b << 4 | b >> 4) & 0xFF) ^ 0xA5;
    }

    /** Logs in; the reply's errors are thrown, its warnings go to the sink given at construction. */
    @Override
    public void processResult(TdsStatement owner) throws SQLException
    {
        // Where TLS was agreed for the login alone, LOGIN7 goes over TLS and all after it plain.
        boolean loginOnly = conn.encryptedSocket != null && (conn.encryptionLevel & 1) == 0;
        try
        {
            if (loginOnly)
            {
                input.setSocket(conn.socket);
            }
            send();
            if (loginOnly)
            {
                packet.setSocket(conn.socket);
                conn.encryptedSocket = null;
            }
        }
        catch (DataException e)
        {
            throw conn.errorFactory.create(e);
        }
        readTokens(3, warnings);
        while (sspiReply != null)
        {
            try
            {
                packet.packetType = 0x11;
                packet.writeBytes(sspiReply);
                sspiReply = null;
                packet.flush();
                input.ensureAvailable();
            }
            catch (DataException e)
            {
                throw conn.errorFactory.create(e);
            }
            readTokens(3, warnings);
        }
    }

    @Override
    protected boolean dispatchToken(byte token, ErrorSink errors) throws SQLException
    {
        try
        {
            if (token == (byte)0xAD)
            {
                // LOGINACK: length, interface, TDS version (big-endian), program name, server version.
                input.readUnsignedShortLE();
                input.readByte();
                conn.setTdsVersion(input.readIntBE());
                input.skip(input.readUnsignedByte() << 1);
                conn.setMajorVersion(input.readByte());
                conn.setMinorVersion(input.readByte());
                input.skip(2);
                output.setTdsVersion(conn.getTdsVersion());
                return true;
            }
            if (token == (byte)0xED)
            {
                // The answer is sent once this message is read to its end.
                byte[] challenge = new byte[input.readUnsignedShortLE()];
                input.readBytes(challenge, 0, challenge.length);
                sspiReply = conn.generateAuthToken(challenge);
                return true;
            }
        }
        catch (DataException e)
        {
            throw conn.errorFactory.create(e);
        }
        return super.dispatchToken(token, errors);
    }
}
