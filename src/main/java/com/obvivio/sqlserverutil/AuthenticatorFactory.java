/*
 * Builds the Authenticator that a login uses to swap tokens with the server. Both the
 * argument-taking NTLM factory method and the native one always throw 1072 and ignore their
 * arguments. The Kerberos one returns a GSS-API authenticator that builds its context on first
 * use. createJavaNtlmAuthenticator hands its arguments to NtlmAuthenticator.
 */
package com.obvivio.sqlserverutil;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Makes the Authenticator for an authenticationMethod: NTLM in Java, or Kerberos through the
 * JDK's GSS-API. The driver has no native (Windows SSPI) library: the native methods fail with
 * message 1072, which for authenticationMethod=auto means Kerberos.
 */
public final class AuthenticatorFactory
{
    public static Authenticator createNtlmAuthenticator(String principal, Object context, char[] user,
        char[] password, String domain) throws DataException
    {
        throw new DataException(1072);
    }

    public static Authenticator createNativeAuthenticator(String principal, Object context) throws DataException
    {
        throw new DataException(1072);
    }

    public static Authenticator createKerberosAuthenticator(String principal)
    {
        return new Authenticator()
        {
            private GSSContext context;

            public byte[] generateToken(byte[] input) throws DataException
            {
                try
                {
                    // The context is made on the first token, not when the authenticator is
                    // created, so making one never touches GSS-API.
                    if (context == null)
                    {
                        GSSManager manager = GSSManager.getInstance();
                        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
                        // A null credential makes GSS-API use the default credentials of the
                        // current login.
                        context = manager.createContext(manager.createName(principal,
                            new Oid("1.2.840.113554.1.2.2.1")), krb5, null, GSSContext.DEFAULT_LIFETIME);
                        context.requestMutualAuth(true);
                    }
                    // The first call has no server token, so an empty one is passed in. Each later
                    // call feeds in the server's reply.
                    return input == null ? context.initSecContext(new byte[0], 0, 0)
                        : context.initSecContext(input, 0, input.length);
                }
                catch (GSSException e)
                {
                    // Every GSS failure becomes 1073, with the GSS message after "Kerberos: ".
                    throw new DataException(1073, "Kerberos: " + e.getMessage());
                }
            }

            public void dispose()
            {
                try
                {
                    // If generateToken never ran there is no context, and dispose does nothing.
                    if (context != null)
                    {
                        context.dispose();
                    }
                }
                catch (GSSException e)
                {
                    // released anyway
                }
            }
        };
    }

    public static Authenticator createJavaNtlmAuthenticator(char[] user, char[] password, String domain,
        boolean useNtlm2)
    {
        return new NtlmAuthenticator(user, password, domain, useNtlm2);
    }
}
