/*
 * Negotiates PRELOGIN before login. negotiate writes a five-option table and its data, then
 * flushes it. It then walks the reply's option table for the ENCRYPTION offset and stores the byte
 * found there in encryptionLevel. Stream failures come back as SQLExceptions from the connection's
 * error factory.
 */
package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserverbase.ErrorSink;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * The PRELOGIN exchange (packet type 0x12): offers an encryption setting and the instance name,
 * and reads the server's encryption setting.
 */
public final class TdsLogin
{
    private final TdsConnection conn;
    private final TdsDataReader input;
    private final TdsPacketWriter output;
    private final byte encryption;
    private final String instanceName;
    /** The server's ENCRYPTION option: 0 off, 1 on, 2 not supported, 3 required. */
    public int encryptionLevel;

    public TdsLogin(TdsConnection conn, TdsDataReader input, TdsPacketWriter output, byte encryption, String instanceName)
    {
        this.conn = conn;
        this.input = input;
        this.output = output;
        this.encryption = encryption;
        this.instanceName = instanceName;
    }

    public void negotiate(ErrorSink errors) throws SQLException
    {
        // A null instance name is sent as just its zero terminator, which makes INSTOPT one byte
        // long.
        byte[] instance = (instanceName == null ? "" : instanceName).getBytes();
        // Options VERSION, ENCRYPTION, INSTOPT, THREADID and MARS, each with a big-endian offset
        // and length, then the terminator and the option data.
        int[] lengths = {6, 1, instance.length + 1, 4, 1};
        try
        {
            output.packetType = 0x12;
            // The data starts after five 5-byte entries and the terminator, at 26. With a 4-byte
            // instance name, the options sit at 26, 32, 33, 38 and 42.
            int offset = lengths.length * 5 + 1;
            for (int i = 0; i < lengths.length; i++)
            {
                output.writeByte(i);
                output.writeShortBigEndian(offset);
                output.writeShortBigEndian(lengths[i]);
                offset += lengths[i];
            }
            output.writeByte(0xFF);
            output.writeBytes(new byte[6]);
            output.writeByte(encryption);
            output.writeBytes(instance);
            output.writeByte(0);
            output.writeInt(0);
            output.writeByte(0);
            output.flush();

            input.ensureAvailable();
            // Counts the bytes consumed: each entry is 5 bytes, and the starting 1 stands for the
            // 0xFF terminator read last. With five entries this reaches 26.
            int position = 1;
            int encryptionOffset = -1;
            // The position bound stops the walk after at most 51 entries if no terminator comes.
            for (byte token = input.readByte(); token != (byte)0xFF && position < 256; token = input.readByte())
            {
                // Only the offset is kept; the option's length is read past.
                int optionOffset = input.readShortBE() & 0xFFFF;
                input.readShortBE();
                position += 5;
                if (token == 1)
                {
                    encryptionOffset = optionOffset;
                }
            }
            if (encryptionOffset < 0)
            {
                throw conn.errorFactory.createException(7003, new String[] {"PRELOGIN"}, "08006");
            }
            // Moves to the ENCRYPTION byte: with the table ending at 26 and the option at 32, the
            // six VERSION bytes are skipped.
            input.skip(encryptionOffset - position);
            encryptionLevel = input.readByte();
            input.reset();
        }
        catch (DataException e)
        {
            throw conn.errorFactory.create(e);
        }
    }
}
