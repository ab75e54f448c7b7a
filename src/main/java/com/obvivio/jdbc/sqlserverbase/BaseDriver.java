/*
 * Recognises this driver's URLs, opens connections and lists the connection properties. connect
 * and getPropertyInfo both run the URL through parseUrl, which merges the caller's Properties with
 * the URL's own settings into one ConnectionProperties. connect wraps a new
 * SQLServerImplConnection in a BaseConnection with those properties. getPropertyInfo asks a fresh
 * implementation to describe its properties and fills in the values that were given. register puts
 * an instance into DriverManager.
 */
package com.obvivio.jdbc.sqlserverbase;

import static com.obvivio.jdbc.sqlserverbase.BaseStatement.unsupported;

import com.obvivio.jdbc.sqlserver.SQLServerImplConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver of this driver: accepts URLs of the form
 * jdbc:obvivio:sqlserver://host[\instance][:port][;name=value]...
 */
public abstract class BaseDriver implements Driver
{
    public static final String URL_PREFIX = "jdbc:obvivio:sqlserver://";
    public static final String DRIVER_NAME = "Obvivio JDBC driver for SQL Server";
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;

    /**
     * Turns the checked SQLException from DriverManager into an unchecked IllegalStateException,
     * keeping it as the cause, so callers need not handle SQLException.
     */
    protected static void register(BaseDriver driver)
    {
        try
        {
            DriverManager.registerDriver(driver);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    protected static void printInfo(BaseDriver driver) throws Exception
    {
        System.out.println(DRIVER_NAME + " " + driver.getMajorVersion() + "." + driver.getMinorVersion());
    }

    public boolean acceptsURL(String url) throws SQLException
    {
        return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            // Returning null for a foreign URL lets DriverManager go on to other drivers, as the
            // Driver contract asks.
            return null;
        }
        return new BaseConnection(new SQLServerImplConnection(), parseUrl(url, info));
    }

    /**
     * The properties of url, host[\instance][:port][;name=value]... after the prefix, with those of
     * info that url does not set.
     */
    private static ConnectionProperties parseUrl(String url, Properties info)
    {
        ConnectionProperties properties = new ConnectionProperties();
        if (info != null)
        {
            for (String name : info.stringPropertyNames())
            {
                // Entries from info go in first, so settings from the URL, which are set
                // afterwards, win over them.
                properties.setProperty(name, info.getProperty(name));
            }
        }
        // Example: for db1\inst:1433;user=sa the first part db1\inst:1433 yields portNumber 1433
        // and serverName db1\inst, and the next part sets user to sa.
        String[] parts = url.substring(URL_PREFIX.length()).split(";");
        String server = parts[0];
        // The port is taken from the last colon. With no colon no portNumber is set here, and any
        // portNumber from info stays.
        int colon = server.lastIndexOf(':');
        if (colon >= 0)
        {
            properties.setProperty("portNumber", server.substring(colon + 1));
            server = server.substring(0, colon);
        }
        if (server.length() > 0)
        {
            properties.setProperty("serverName", server);
        }
        for (int i = 1; i < parts.length; i++)
        {
            int eq = parts[i].indexOf('=');
            // A part with no = or starting with = is skipped. Names are trimmed, but values are
            // kept as written.
            if (eq > 0)
            {
                properties.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
            }
        }
        return properties;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        // For a URL this driver does not accept, info is ignored as well, and only the described
        // values come back.
        ConnectionProperties given = acceptsURL(url) ? parseUrl(url, info) : new ConnectionProperties();
        PropertyCollector collector = new PropertyCollector();
        SqlServerConnectionBase impl = new SQLServerImplConnection();
        impl.describeProperties(collector);
        for (DriverPropertyInfo p : collector.properties)
        {
            // Only the properties the implementation describes are reported; a name set in the URL
            // but not described is dropped.
            if (given.getProperty(p.name) != null)
            {
                p.value = given.getProperty(p.name);
            }
        }
        return collector.properties.toArray(new DriverPropertyInfo[0]);
    }

    public int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    public int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw unsupported(); }
}
