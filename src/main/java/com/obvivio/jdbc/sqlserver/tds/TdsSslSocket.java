/*
 * Carries TLS handshake traffic inside PRELOGIN packets over an underlying socket, and passes
 * bytes straight through at all other times. Two volatile flags, set by the caller around the
 * handshake, decide on each call which path a read or a write takes. Reads strip each 8-byte
 * packet header and never run past the current packet's payload. Writes made during the handshake
 * collect in a buffer, and flush sends them as numbered packets. Both streams are built lazily,
 * once, over the raw socket's own streams.
 */
package com.obvivio.jdbc.sqlserver.tds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * The TCP socket that TLS runs over. During the handshake the TLS records travel inside PRELOGIN
 * packets (type 0x12): what is written goes out as packets at each flush, and the headers of the
 * packets read are stripped. Otherwise the bytes pass through.
 */
public final class TdsSslSocket extends Socket
{
    private final Socket raw;
    private volatile boolean handshakeReading;
    private volatile boolean handshakeWriting;
    private InputStream in;
    private OutputStream out;

    public TdsSslSocket(Socket raw)
    {
        this.raw = raw;
    }

    public void setHandshakeReading(boolean on)
    {
        handshakeReading = on;
    }

    public void setHandshakeWriting(boolean on)
    {
        handshakeWriting = on;
    }

    /**
     * This object was never connected through the superclass, so connection state and the read
     * timeout come from the raw socket.
     */
    @Override
    public boolean isConnected()
    {
        return raw.isConnected();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException
    {
        raw.setSoTimeout(timeout);
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException
    {
        if (in == null)
        {
            final InputStream s = raw.getInputStream();
            in = new InputStream()
            {
                /** Payload bytes left in the current PRELOGIN packet. */
                private int remaining;

                private boolean ready() throws IOException
                {
                    while (handshakeReading && remaining == 0)
                    {
                        byte[] header = s.readNBytes(8);
                        // A short read means the stream ended before a full header arrived; read
                        // then reports -1 to its caller.
                        if (header.length < 8)
                        {
                            return false;
                        }
                        // Bytes 2 and 3 hold the big-endian packet length, including the 8-byte
                        // header. For 0x01 0x00 that gives 256 - 8 = 248 payload bytes. A
                        // header-only packet gives 0, so the loop reads the next header.
                        remaining = ((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8;
                    }
                    return true;
                }

                @Override
                public int read() throws IOException
                {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException
                {
                    // Returning before ready() keeps a zero-length read from consuming a packet
                    // header.
                    if (len == 0)
                    {
                        return 0;
                    }
                    if (!ready())
                    {
                        return -1;
                    }
                    boolean wrapped = handshakeReading;
                    // Capping at remaining stops a read from running into the next packet's
                    // header. Outside the handshake, len passes unchanged.
                    int n = s.read(b, off, wrapped ? Math.min(len, remaining) : len);
                    if (wrapped && n > 0)
                    {
                        remaining -= n;
                    }
                    return n;
                }

                @Override
                public int available() throws IOException
                {
                    // During the handshake this is 0 while remaining is 0, even if the next
                    // header's bytes have already arrived.
                    return handshakeReading ? Math.min(remaining, s.available()) : s.available();
                }
            };
        }
        return in;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException
    {
        if (out == null)
        {
            final OutputStream s = raw.getOutputStream();
            out = new OutputStream()
            {
                private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

                @Override
                public void write(int b) throws IOException
                {
                    write(new byte[] {(byte)b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException
                {
                    // The flag is checked on each write, so bytes written before it is set go out
                    // at once and bytes written after it wait for flush.
                    if (handshakeWriting)
                    {
                        pending.write(b, off, len);
                    }
                    else
                    {
                        s.write(b, off, len);
                    }
                }

                /** Sends what was written during the handshake as one message of 4096-byte packets at most. */
                @Override
                public void flush() throws IOException
                {
                    byte[] data = pending.toByteArray();
                    pending.reset();
                    // 4088 payload bytes plus the 8-byte header make each packet at most 4096
                    // bytes. For 5000 pending bytes, packet 1 carries 4088 bytes with length 4096
                    // and status 0, and packet 2 carries 912 bytes with length 920 and status 1,
                    // which marks the last packet. With nothing pending the loop is skipped and
                    // only the raw flush runs.
                    for (int off = 0, packet = 1; off < data.length; off += 4088, packet++)
                    {
                        int len = Math.min(4088, data.length - off);
                        int status = off + len == data.length ? 1 : 0;
                        // Header layout: type 0x12, status, big-endian total length, two zero
                        // bytes, the packet number counting from 1, and a zero byte.
                        s.write(new byte[] {0x12, (byte)status, (byte)((len + 8) >> 8), (byte)(len + 8), 0, 0, (byte)packet, 0});
                        s.write(data, off, len);
                    }
                    s.flush();
                }
            };
        }
        return out;
    }
}
