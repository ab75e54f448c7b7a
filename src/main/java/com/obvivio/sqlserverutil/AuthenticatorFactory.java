package com.obvivio.sqlserverutil;

/**
 * Makes the Authenticator for an authenticationMethod. None of the methods is implemented yet:
 * each Authenticator fails with message 1072 when it is asked for a token.
 */
public final class AuthenticatorFactory
{
    private AuthenticatorFactory()
    {
    }

    public static Authenticator createNtlmAuthenticator(String principal, Object context, char[] user,
        char[] password, String domain)
    {
        return new Unavailable("NTLM");
    }

    public static Authenticator createNativeAuthenticator(String principal, Object context) throws DataException
    {
        return new Unavailable("integrated Windows authentication");
    }

    public static Authenticator createKerberosAuthenticator(String principal)
    {
        return new Unavailable("Kerberos");
    }

    public static Authenticator createJavaNtlmAuthenticator(char[] user, char[] password, String domain,
        boolean useNtlm2)
    {
        return new Unavailable(useNtlm2 ? "NTLMv2" : "NTLM");
    }

    private static final class Unavailable implements Authenticator
    {
        private final String method;

        Unavailable(String method)
        {
            this.method = method;
        }

        public byte[] generateToken(byte[] input) throws DataException
        {
            throw new DataException(1072, method);
        }

        public void dispose()
        {
        }
    }
}
