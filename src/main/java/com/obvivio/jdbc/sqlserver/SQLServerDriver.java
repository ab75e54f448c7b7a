/*
 * Registers an instance with the base driver when the class loads; main prints the driver's
 * information and writes any failure's message to standard error.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseDriver;

public class SQLServerDriver extends BaseDriver
{
    private static String footprint = "$Revision: #1 $";

    static
    {
        register(new SQLServerDriver());
    }

    public SQLServerDriver()
    {
    }

    public static void main(String[] argv)
    {
        try
        {
            printInfo(new SQLServerDriver());
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
        }
    }
}
