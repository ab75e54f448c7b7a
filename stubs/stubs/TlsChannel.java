/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): the
 * connection's byte streams, plain or TLS (the JDK's SSLEngine in server mode). As MS-TDS says,
 * the TLS handshake travels inside PRELOGIN (0x12) packets; afterwards the TLS records go bare
 * over TCP, for the whole connection, or only until LOGIN7 has been read when the login alone is
 * encrypted. TLS 1.2 only: with TDS 7.x a TLS 1.3 server's tickets would come after the client
 * has stopped reading PRELOGIN packets.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

final class TlsChannel
{
    private final InputStream rawIn;
    private final OutputStream rawOut;
    private volatile SSLEngine engine;
    private ByteBuffer netIn;
    private ByteBuffer appIn;
    private boolean loginOnly;

    /** What the session reads: plaintext TDS packets. */
    final InputStream in = new InputStream()
    {
        @Override
        public int read() throws IOException
        {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            if (engine == null)
            {
                return rawIn.read(b, off, len);
            }
            while (!appIn.hasRemaining())
            {
                unwrap(engine, false);
            }
            int n = Math.min(len, appIn.remaining());
            appIn.get(b, off, n);
            return n;
        }
    };

    /** What the session writes: plaintext TDS packets. */
    final OutputStream out = new OutputStream()
    {
        @Override
        public void write(int b) throws IOException
        {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            if (engine == null)
            {
                rawOut.write(b, off, len);
            }
            else
            {
                wrap(engine, ByteBuffer.wrap(b, off, len), rawOut);
            }
        }

        @Override
        public void flush() throws IOException
        {
            rawOut.flush();
        }
    };

    TlsChannel(Socket socket) throws IOException
    {
        rawIn = socket.getInputStream();
        rawOut = socket.getOutputStream();
    }

    /** Runs the TLS handshake in PRELOGIN packets; then TLS is on until the login if loginOnly. */
    void handshake(SSLContext context, boolean loginOnly) throws IOException
    {
        SSLEngine e = context.createSSLEngine();
        e.setUseClientMode(false);
        e.setEnabledProtocols(new String[] {"TLSv1.2"});
        netIn = ByteBuffer.allocate(e.getSession().getPacketBufferSize()).flip();
        appIn = ByteBuffer.allocate(e.getSession().getApplicationBufferSize()).flip();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        e.beginHandshake();
        HandshakeStatus hs;
        while ((hs = e.getHandshakeStatus()) != HandshakeStatus.NOT_HANDSHAKING && hs != HandshakeStatus.FINISHED)
        {
            if (hs == HandshakeStatus.NEED_TASK)
            {
                for (Runnable r; (r = e.getDelegatedTask()) != null; )
                {
                    r.run();
                }
            }
            else if (hs == HandshakeStatus.NEED_WRAP)
            {
                wrap(e, ByteBuffer.allocate(0), pending);
            }
            else
            {
                preLoginPackets(pending);
                unwrap(e, true);
            }
        }
        preLoginPackets(pending);
        this.loginOnly = loginOnly;
        engine = e;
    }

    /** Called once LOGIN7 is read: where only the login was to be encrypted, TLS ends here. */
    void loginRead()
    {
        if (loginOnly)
        {
            engine = null;
        }
    }

    boolean encrypted()
    {
        return engine != null;
    }

    /** Sends what the handshake wrote as one message of PRELOGIN packets. */
    private void preLoginPackets(ByteArrayOutputStream pending) throws IOException
    {
        byte[] data = pending.toByteArray();
        pending.reset();
        for (int off = 0, id = 1; off < data.length; off += 4088, id++)
        {
            int len = Math.min(4088, data.length - off);
            rawOut.write(new byte[] {0x12, (byte) (off + len == data.length ? 1 : 0), (byte) ((len + 8) >> 8),
                (byte) (len + 8), 0, 0, (byte) id, 0});
            rawOut.write(data, off, len);
        }
        rawOut.flush();
    }

    private static void wrap(SSLEngine e, ByteBuffer src, OutputStream to) throws IOException
    {
        ByteBuffer net = ByteBuffer.allocate(e.getSession().getPacketBufferSize());
        do
        {
            net.clear();
            SSLEngineResult r = e.wrap(src, net);
            if (r.getStatus() != SSLEngineResult.Status.OK)
            {
                throw new SSLException("TLS wrap: " + r.getStatus());
            }
            to.write(net.array(), 0, net.position());
        }
        while (src.hasRemaining());
    }

    /** Unwraps one TLS record into appIn, reading it first when netIn does not hold it whole. */
    private void unwrap(SSLEngine e, boolean packets) throws IOException
    {
        appIn.compact();
        try
        {
            while (true)
            {
                SSLEngineResult r = e.unwrap(netIn, appIn);
                if (r.getStatus() == SSLEngineResult.Status.OK)
                {
                    return;
                }
                if (r.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW)
                {
                    throw new SSLException("TLS unwrap: " + r.getStatus());
                }
                fill(packets);
            }
        }
        finally
        {
            appIn.flip();
        }
    }

    /**
     * Reads more TLS bytes: the payload of one PRELOGIN packet during the handshake, else exactly
     * one TLS record, so that no plaintext that follows a login-only TLS is taken.
     */
    private void fill(boolean packets) throws IOException
    {
        int len;
        if (packets)
        {
            byte[] header = readFully(8);
            len = ((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8;
        }
        else
        {
            byte[] header = readFully(5);
            netIn.compact().put(header).flip();
            len = (header[3] & 0xFF) << 8 | header[4] & 0xFF;
        }
        if (netIn.capacity() - netIn.remaining() < len)
        {
            netIn = ByteBuffer.allocate(netIn.remaining() + len).put(netIn).flip();
        }
        netIn.compact().put(readFully(len)).flip();
    }

    private byte[] readFully(int n) throws IOException
    {
        byte[] b = rawIn.readNBytes(n);
        if (b.length < n)
        {
            throw new EOFException();
        }
        return b;
    }
}
