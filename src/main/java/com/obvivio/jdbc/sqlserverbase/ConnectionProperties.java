package com.obvivio.jdbc.sqlserverbase;

import java.util.Locale;
import java.util.Properties;

/**
 * The connection properties from the URL, the Properties given and the defaults; names are
 * looked up without regard to case.
 */
public class ConnectionProperties extends Properties
{
    @Override
    public String getProperty(String name)
    {
        return super.getProperty(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized Object setProperty(String name, String value)
    {
        return put(name.toLowerCase(Locale.ROOT), value);
    }

    public boolean hasPassword()
    {
        String password = getProperty("password");
        return password != null && password.length() > 0;
    }

    public char[] getPassword()
    {
        String password = getProperty("password");
        return password == null ? null : password.toCharArray();
    }

    public char[] getUser()
    {
        String user = getProperty("user");
        return user == null ? null : user.toCharArray();
    }

    /**
     * The socket and SSL settings (trustStore, validateServerCertificate...) are read from these
     * properties.
     */
    public Properties getSocketOptions()
    {
        return this;
    }

    /**
     * Whether the packet channel traces what it writes; not a connection property.
     */
    public boolean getChannelOption()
    {
        return false;
    }

    /**
     * Whether metadata reports nvarchar(max) columns as LONGVARCHAR rather than LONGNVARCHAR.
     */
    public boolean mapNvarcharToLongVarchar()
    {
        return "true".equalsIgnoreCase(getProperty("mapNvarcharToLongVarchar"));
    }

    /**
     * 0: metadata reports procedure names without their ";n" number.
     */
    public int getProcedureNameMode()
    {
        return 0;
    }
}
