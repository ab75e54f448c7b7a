/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): the browser
 * service (SQL Server Resolution Protocol, MS-SQLR) on a loopback UDP port. Every stand-in with an
 * instance name registers it with the listener of its browser port, so that several stand-ins in
 * one JVM share one port. CLNT_UCAST_INST (0x04 + name) gets SVR_RESP (0x05, USHORT length, text)
 * for that instance, CLNT_BCAST_EX/CLNT_UCAST_EX (0x02/0x03) all of them; an unknown instance gets
 * no answer.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BrowserService implements Runnable
{
    private static final Map<Integer, BrowserService> LISTENERS = new HashMap<>();

    private final DatagramSocket socket;
    /** Upper-case instance name to its answer text. */
    private final Map<String, String> instances = new ConcurrentHashMap<>();

    private BrowserService(int port) throws IOException
    {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this, "stand-in browser " + port);
        t.setDaemon(true);
        t.start();
    }

    static synchronized void register(int port, String server, String instance, int tcpPort) throws IOException
    {
        BrowserService b = LISTENERS.get(port);
        if (b == null)
        {
            LISTENERS.put(port, b = new BrowserService(port));
        }
        b.instances.put(instance.toUpperCase(), "ServerName;" + server + ";InstanceName;" + instance
            + ";IsClustered;No;Version;10.50.1600.1;tcp;" + tcpPort + ";;");
    }

    static synchronized void unregister(int port, String instance)
    {
        BrowserService b = LISTENERS.get(port);
        if (b != null && b.instances.remove(instance.toUpperCase()) != null && b.instances.isEmpty())
        {
            LISTENERS.remove(port);
            b.socket.close();
        }
    }

    @Override
    public void run()
    {
        byte[] buf = new byte[1024];
        while (!socket.isClosed())
        {
            try
            {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String text = null;
                if (buf[0] == 4 && p.getLength() > 1)
                {
                    String name = new String(buf, 1, p.getLength() - 1, StandardCharsets.ISO_8859_1);
                    text = instances.get(name.replace("\0", "").toUpperCase());
                }
                else if ((buf[0] == 2 || buf[0] == 3) && !instances.isEmpty())
                {
                    text = String.join("", instances.values());
                }
                if (text != null)
                {
                    byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
                    byte[] r = new byte[t.length + 3];
                    r[0] = 5;
                    r[1] = (byte) t.length;
                    r[2] = (byte) (t.length >> 8);
                    System.arraycopy(t, 0, r, 3, t.length);
                    socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                }
            }
            catch (IOException e)
            {
                // closed, or one bad exchange
            }
        }
    }
}
