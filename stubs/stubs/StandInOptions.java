/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): the
 * options that follow PORT USER PASSWORD on the command line, or that a test sets before start.
 *
 *   --name=NAME                 what @@SERVERNAME gives (STANDIN), followed by \INSTANCE if one is set
 *   --instance=NAME             the instance name, announced by the browser service
 *   --browser-port=N            the browser service's UDP port (1434)
 *   --route=HOST:PORT           logins with read-only intent are routed there
 *   --encrypt=off|on|req|none   the server's encryption setting, as in PRELOGIN (none)
 *   --keystore=PATH, --keystore-password=PW   the key and certificate for TLS
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInOptions
{
    /** PRELOGIN encryption settings: login only unless asked, on, required, not supported. */
    public static final int ENCRYPT_OFF = 0, ENCRYPT_ON = 1, ENCRYPT_NOT_SUP = 2, ENCRYPT_REQ = 3;

    public String name = "STANDIN";
    public String instance;
    public int browserPort = 1434;
    public String routeHost;
    public int routePort;
    public int encryption = ENCRYPT_NOT_SUP;
    public String keyStore;
    public String keyStorePassword = "";
    /** The major version LOGINACK announces (--version=8 for a server older than 9, 7 for SQL Server 7). */
    public int major = 10;
    private SSLContext context;

    /** Options from flags such as "--instance=A" or "--route=127.0.0.1:1500". */
    public static StandInOptions parse(String... flags)
    {
        StandInOptions o = new StandInOptions();
        for (String f : flags)
        {
            String key = f.substring(0, Math.max(0, f.indexOf('='))), v = f.substring(f.indexOf('=') + 1);
            switch (key)
            {
                case "--name": o.name = v; break;
                case "--instance": o.instance = v; break;
                case "--browser-port": o.browserPort = Integer.parseInt(v); break;
                case "--route":
                    o.routeHost = v.substring(0, v.lastIndexOf(':'));
                    o.routePort = Integer.parseInt(v.substring(v.lastIndexOf(':') + 1));
                    break;
                case "--encrypt": o.encryption = List.of("off", "on", "none", "req").indexOf(v.toLowerCase()); break;
                case "--keystore": o.keyStore = v; break;
                case "--keystore-password": o.keyStorePassword = v; break;
                case "--version": o.major = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("unknown option " + f);
            }
            if (o.encryption < 0)
            {
                throw new IllegalArgumentException("unknown option " + f);
            }
        }
        return o;
    }

    /** @@SERVERNAME of this stand-in, as an SQL value. */
    String serverLiteral()
    {
        String s = instance == null ? name : name + "\\" + instance;
        return "CAST('" + s.replace("'", "''") + "' AS VARCHAR(128))";
    }

    /**
     * The PRELOGIN ENCRYPTION answer to the client's, after MS-TDS: with the setting off only the
     * login is encrypted when the client asks 0, and all when it asks 1; with on or req all is;
     * a client that cannot encrypt is told 3 (required) and the connection ends.
     */
    int answer(int client)
    {
        if (encryption == ENCRYPT_NOT_SUP || client == ENCRYPT_NOT_SUP && encryption == ENCRYPT_OFF)
        {
            return ENCRYPT_NOT_SUP;
        }
        if (client == ENCRYPT_NOT_SUP)
        {
            return ENCRYPT_REQ;
        }
        return encryption == ENCRYPT_OFF ? (client == ENCRYPT_OFF ? ENCRYPT_OFF : ENCRYPT_ON) : encryption;
    }

    /** The server's TLS context from the key store, made once. */
    synchronized SSLContext sslContext() throws IOException
    {
        if (context == null)
        {
            if (keyStore == null)
            {
                throw new IOException("encryption without --keystore");
            }
            try (InputStream in = new FileInputStream(keyStore))
            {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(in, keyStorePassword.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, keyStorePassword.toCharArray());
                context = SSLContext.getInstance("TLSv1.2");
                context.init(kmf.getKeyManagers(), null, null);
            }
            catch (GeneralSecurityException e)
            {
                throw new IOException(e);
            }
        }
        return context;
    }
}
