package com.obvivio.sqlserverutil;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug trace of the packets a connection builds, to the java.util.logging logger of this package.
 */
public final class PacketTracer
{
    private static final Logger log = Logger.getLogger("com.obvivio.sqlserverutil");

    public static void trace(Socket socket, int position, String label, boolean outgoing)
    {
        if (log.isLoggable(Level.FINE))
        {
            log.fine((outgoing ? "send " : "receive ") + label + " at " + position + " on " + socket);
        }
    }
}
