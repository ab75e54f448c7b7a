/*
 * Generates RSA key pairs with the JDK's keytool in a temporary directory and starts two more
 * servers with them. It then builds a trust store that holds only the "trusted" certificate. Each
 * test connects with one encryptionMethod value and either expects SELECT 6 * 7 to give 42 or
 * checks the vendor error code. The fixture's own server is started with no encryption options.
 * loginOnly's certificate is trusted but required's is not, so validation fails only against
 * required unless it is switched off.
 */
package com.obvivio.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInOptions;
import stubs.StandInServer;

/**
 * encryptionMethod against stand-ins that encrypt the login only unless asked (trusted key), require
 * encryption (a key the trust store lacks), and cannot encrypt (the fixture's).
 */
class SslTest extends ServerFixture
{
    @TempDir
    static Path dir;
    /**
     * loginOnly is started with --encrypt=off and the "trusted" key; required is started with
     * --encrypt=req and the "other" key.
     */
    private static StandInServer loginOnly, required;
    private static String trust;

    private static void keytool(String... args) throws Exception
    {
        // The command is the keytool of the running JDK, found under java.home, followed by the
        // given arguments.
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        // keytool's output goes to keytool.log in the temporary directory. A non-zero exit fails
        // with the subcommand and the log's path.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(new File(dir.toFile(), "keytool.log")).start();
        assertEquals(0, p.waitFor(), () -> command[1] + ": " + dir.resolve("keytool.log"));
    }

    private static StandInServer start(String encrypt, String key) throws Exception
    {
        // The certificate's SAN, standin.test, matches hostNameInCertificate; the connections
        // themselves go to 127.0.0.1. It is valid for two days.
        keytool("-genkeypair", "-alias", key, "-keyalg", "RSA", "-dname", "CN=standin.test", "-ext",
            "SAN=dns:standin.test", "-validity", "2", "-keystore", key + ".p12", "-storepass", "secret");
        return StandInServer.start(0, StandInServer.DEFAULT_USER, StandInServer.DEFAULT_PASSWORD, StandInOptions
            .parse("--encrypt=" + encrypt, "--keystore=" + dir.resolve(key + ".p12"), "--keystore-password=secret"));
    }

    @BeforeAll
    static void startServers() throws Exception
    {
        loginOnly = start("off", "trusted");
        required = start("req", "other");
        // This must follow start("off", "trusted"), which creates trusted.p12. Only that
        // certificate is imported into trust.p12.
        keytool("-exportcert", "-alias", "trusted", "-keystore", "trusted.p12", "-storepass", "secret", "-file", "t.cer");
        keytool("-importcert", "-noprompt", "-alias", "t", "-file", "t.cer", "-keystore", "trust.p12", "-storepass", "secret");
        // trust starts with ';' so it can be appended straight after an encryptionMethod value.
        trust = ";trustStore=" + dir.resolve("trust.p12") + ";trustStorePassword=secret;hostNameInCertificate=standin.test";
    }

    @AfterAll
    static void stopServers() throws Exception
    {
        loginOnly.close();
        required.close();
    }

    private static int query(StandInServer s, String properties) throws SQLException
    {
        // The properties string follows encryptionMethod= directly, so its first part must be the
        // method name.
        try (var c = DriverManager.getConnection("jdbc:obvivio:sqlserver://127.0.0.1:" + s.getPort()
                + ";databaseName=ssl;encryptionMethod=" + properties, StandInServer.DEFAULT_USER,
                StandInServer.DEFAULT_PASSWORD);
            ResultSet rs = c.createStatement().executeQuery("SELECT 6 * 7"))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static int error(StandInServer s, String properties)
    {
        // Returns the vendor code of the SQLException the query has to throw.
        return assertThrows(SQLException.class, () -> query(s, properties)).getErrorCode();
    }

    @Test
    void queriesOverEachMethod() throws Exception
    {
        assertEquals(42, query(loginOnly, "SSL" + trust));
        assertEquals(42, query(loginOnly, "LoginSSL" + trust));
    }

    @Test
    void plainWhereServerCannotEncrypt() throws Exception
    {
        // SSL against the fixture's server fails with 7025, while RequestSSL falls back to an
        // unencrypted connection and gets 42.
        assertEquals(7025, error(server, "SSL" + trust));
        assertEquals(42, query(server, "RequestSSL" + trust));
        // required refuses NoEncryption with code 7026.
        assertEquals(7026, error(required, "NoEncryption"));
    }

    @Test
    void certificateValidation() throws Exception
    {
        // required's certificate is not in trust.p12, so SSL fails with 6001. Turning validation
        // off lets the same connection through.
        assertEquals(6001, error(required, "SSL" + trust));
        assertEquals(42, query(required, "SSL" + trust + ";validateServerCertificate=false"));
    }
}
