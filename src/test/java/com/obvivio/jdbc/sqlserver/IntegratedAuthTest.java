/*
 * Checks signing in for each authenticationMethod URL property. userOf connects with the given
 * properties and credentials and returns the login the server reports for the session, and refusal
 * expects that connect to fail and returns its error code. NTLM in Java signs in both as sa and as
 * a user created by the test. Unknown users, wrong passwords, authenticationMethod=none, Kerberos
 * and the type2 method each fail with the code the tests expect.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/** authenticationMethod: NTLM in Java against the stand-in's sign-in service; the methods that cannot sign in here. */
class IntegratedAuthTest extends ServerFixture
{
    /**
     * Opens and closes its own connection; suser_sname() shows which login the server accepted, so
     * the result names the user that the NTLM exchange signed in as.
     */
    private static String userOf(String properties, String user, String password) throws SQLException
    {
        try (Connection c = DriverManager.getConnection(url(";databaseName=auth" + properties), user, password);
            ResultSet rs = c.createStatement().executeQuery("select suser_sname()"))
        {
            rs.next();
            return rs.getString(1);
        }
    }

    private static int refusal(String properties, String user, String password)
    {
        // Returns only the error code, so the tests compare refusals by number.
        return assertThrows(SQLException.class, () -> userOf(properties, user, password)).getErrorCode();
    }

    @Test
    void ntlmLogsInAsTheUserTheAnswerCarries() throws SQLException
    {
        try (Connection c = connect(); Statement st = c.createStatement())
        {
            // Creates the login that the NTLM2 case signs in as; its name reads back upper-cased.
            st.execute("CREATE USER ntlm_user PASSWORD 'Ntlm-Secret1' ADMIN");
        }
        // The stand-in refuses an integrated LOGIN7 that still carries the password.
        assertEquals("SA", userOf(";authenticationMethod=NTLMJava", "WORKGROUP\\sa", StandInServer.DEFAULT_PASSWORD));
        assertEquals("NTLM_USER", userOf(";authenticationMethod=NTLM2Java;domain=CORP", "ntlm_user", "Ntlm-Secret1"));
    }

    @Test
    void ntlmRefusesAnUnknownUserOrAWrongAnswer()
    {
        // An unknown user and a wrong password both give 18456.
        assertEquals(18456, refusal(";authenticationMethod=NTLM2Java", "CORP\\nobody", "x"));
        assertEquals(18456, refusal(";authenticationMethod=NTLMJava", "sa", "wrong"));
    }

    @Test
    void methodsThatCannotSignInHereSayWhy()
    {
        // authenticationMethod=none with no password fails with 7022.
        assertEquals(7022, refusal(";authenticationMethod=none", "sa", null));
        // No key distribution centre: the GSS-API refuses, for Kerberos and for auto without a password.
        SQLException kerberos =
            assertThrows(SQLException.class, () -> userOf(";authenticationMethod=Kerberos", null, null));
        assertEquals(1073, kerberos.getErrorCode());
        assertTrue(kerberos.getMessage().contains("Kerberos"), kerberos.getMessage());
        // With no authenticationMethod and no password, the connection fails with 1073, the same
        // code as Kerberos.
        assertEquals(1073, refusal("", "sa", null));
        // No native Windows library in the driver.
        assertEquals(1072, refusal(";authenticationMethod=type2", null, null));
    }
}
