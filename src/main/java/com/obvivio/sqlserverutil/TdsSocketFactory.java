/*
 * Opens a connection's TCP socket, sets its options and can layer TLS over it; callers go through
 * createSocket, configureSocket and then, if encrypting, createSecureSocket. Trust managers come
 * from the caller or else from the trust store options, or accept everything when validation is
 * off. Host name checking is turned on only when validating.
 */
package com.obvivio.sqlserverutil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Opens the sockets of a connection. The options are the connection properties trustStore,
 * trustStorePassword, validateServerCertificate and hostNameInCertificate.
 */
public final class TdsSocketFactory
{
    /**
     * Connects at once; the options are not read here.
     */
    public static Socket createSocket(String host, int port, Properties options) throws Exception
    {
        return new Socket(host, port);
    }

    public static void configureSocket(Socket socket, Properties options, int bufferSize, int timeout) throws Exception
    {
        // Small packets go out without delay; the timeout, in milliseconds, limits each blocking
        // read, with 0 meaning none.
        socket.setTcpNoDelay(true);
        socket.setSendBufferSize(bufferSize);
        socket.setReceiveBufferSize(bufferSize);
        socket.setSoTimeout(timeout);
    }

    /**
     * Runs the TLS handshake over socket and returns the TLS socket layered on it.
     *
     * @param trustManagers the trust managers to use, or null for those the options give
     */
    public static Socket createSecureSocket(String host, int port, Socket socket, boolean autoClose,
        TrustManager[] trustManagers, Properties options) throws Exception
    {
        // Only "false", in any case, turns validation off; "False" disables it, a missing value or
        // "no" keeps it on.
        boolean validate = !"false".equalsIgnoreCase(options.getProperty("validateServerCertificate", "true"));
        if (trustManagers == null)
        {
            // Trust managers from the caller are used as given, whatever validate says.
            trustManagers = validate ? loadTrustManagers(options) : new TrustManager[] {new TrustAll()};
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers send no client certificate; the null random takes the default source.
        context.init(null, trustManagers, null);
        String certificateHost = options.getProperty("hostNameInCertificate", "");
        // hostNameInCertificate, when set, replaces the connection host as the name the handshake
        // sends and checks; with autoClose the plain socket closes with the TLS one.
        SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(socket,
            certificateHost.length() > 0 ? certificateHost : host, port, autoClose);
        if (validate)
        {
            SSLParameters parameters = secure.getSSLParameters();
            // HTTPS identification makes the handshake match the certificate's names against that
            // host.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(parameters);
        }
        // Running the handshake here makes certificate failures surface from this call, not from
        // the first read.
        secure.startHandshake();
        return secure;
    }

    private static TrustManager[] loadTrustManagers(Properties options) throws Exception
    {
        String path = options.getProperty("trustStore", "");
        KeyStore store = null;
        // Without a trustStore the store stays null, and the factory then uses the JDK's default
        // trust store.
        if (path.length() > 0)
        {
            String password = options.getProperty("trustStorePassword", "");
            store = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(path))
            {
                // An empty password loads the store without one.
                store.load(in, password.length() > 0 ? password.toCharArray() : null);
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return factory.getTrustManagers();
    }

    /**
     * Accepts any server certificate, for validateServerCertificate=false.
     */
    private static final class TrustAll implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        /**
         * Returning without an exception accepts any chain.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
